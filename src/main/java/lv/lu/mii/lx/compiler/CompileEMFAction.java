/*
 * Runs the EMF form of the native LX translator, which writes Java into the package folder under
 * the chosen source root. The handler is enabled only while the EMF repository bundle is present.
 */
package lv.lu.mii.lx.compiler;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class CompileEMFAction extends AbstractCompileAction {

	@Override
	protected int compile(String lxFilePath, IContainer javaOutDir,
			String javaPackageName, String outDir, String miiRepFolder) 
	throws Exception{
		//create folder for repository-specific model files
		return LxToJavaTranslator.translateEMF(lxFilePath,
				getJavaOutDir(javaOutDir, javaPackageName), javaPackageName, outDir, miiRepFolder);
	}
	
	public boolean isEnabled() {
		Bundle emfBundle = Platform.getBundle("lv.lu.mii.lx.repository.emfImpl");
		if (emfBundle != null)
			return true;
		else
			return false; 		
	}

}

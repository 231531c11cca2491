/*
 * Runs the JGralab form of the native translator, which writes Java into the package folder and a
 * .tg schema into the output folder. If that succeeds, the JGralab TgSchema2Java tool, loaded from
 * the repository bundle by reflection, generates schema classes from the .tg file under the source
 * root. The handler is enabled only while that bundle is present.
 */
package lv.lu.mii.lx.compiler;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class CompileJGralabAction extends AbstractCompileAction {

	@Override
	public boolean isEnabled() {
		Bundle jGralabBundle = Platform.getBundle("lv.lu.mii.lx.repository.jGralabImpl");
		if (jGralabBundle != null)
			return true;
		else
			return false; 
	}

	@Override
	protected int compile(String lxFilePath, IContainer javaOutDir,
			String javaPackageName, String ecoreFileOutDir, String miiRepFolder) throws Exception{
		
		//generate the .tg file
		//first, create path
		String file = Path.fromOSString(lxFilePath).lastSegment();
		// For example, prog.lx gives prog.tg, placed in the output directory.
		file = file.substring(0, file.length() - 3) + ".tg";
		String tgFile = Path.fromOSString(ecoreFileOutDir).append(file).toOSString();
		
		//TODO : Extract GrUML package from.. somewhere.
		String tgSchemaPackage = "aaa";
		
		int result = LxToJavaTranslator.translateJGralab(lxFilePath, getJavaOutDir(javaOutDir, javaPackageName), 
				javaPackageName, tgSchemaPackage, tgFile, miiRepFolder);
		// A nonzero translator code is passed back unchanged, so doExecute reports it and the
		// schema step is skipped.
		if (result != 0) 
			return result; 
		//generate JGralab java classes from TG 
		Class<?> clazz = Platform.getBundle("lv.lu.mii.lx.repository.jGralabImpl").loadClass(
				"de.uni_koblenz.jgralab.utilities.tgschema2java.TgSchema2Java");
		Method method = clazz.getMethod("main",
				new Class[] { String[].class});

		// main is static, so the receiver is null; anything it throws arrives wrapped in an
		// InvocationTargetException.
		method.invoke(null, new Object[] { new String[] {
				"-f", tgFile, 
				"-p", javaOutDir.getLocation().toOSString(),
		}});
		return result;
	}
}

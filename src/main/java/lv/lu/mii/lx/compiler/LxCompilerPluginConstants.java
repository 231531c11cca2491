/*
 * Holds the identifiers the compiler plugin shares: the plugin ID, the Java package for generated
 * code, the src_gen folder name, the classpath container entry and its ID, and the library icon,
 * which is registered when the class loads.
 */
package lv.lu.mii.lx.compiler;

import lv.lu.mii.lx.ui.ImageRegistryExt;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class LxCompilerPluginConstants {
	public static final String PLUGIN_ID = "lv.lu.mii.lx.compiler";
	public static final String TRANSFORMATION_PACKAGE = "lv.lu.mii.lx.transformation";
	public static final String MAIN_PROCEDURE = "L0_Func_main";
	/**
	 * Built from the same path string as LX_CONTAINER_ID, so changing one means changing the
	 * other.
	 */
	public static final IClasspathEntry LX_CONTAINER = JavaCore.newContainerEntry(new Path(
	"lv.lu.mii.lx.compiler.classpathContainer"));//$NON-NLS-1$
	public static final String LX_CONTAINER_ID = "lv.lu.mii.lx.compiler.classpathContainer";
	public static final String SRC_GEN_FOLDER_NAME = "src_gen";
	
	// Icon definitions
	public static final Image ICON_LX_LIBRARY = ImageRegistryExt.INSTANCE
			.registerImage("icons/addlibrary_wiz.png", PLUGIN_ID); //$NON-NLS-1$
	/**
	 * Registered under the same icon path and plugin ID as ICON_LX_LIBRARY; the container page
	 * uses this descriptor as its wizard image.
	 */
	public static final ImageDescriptor ICON_LX_LIBRARY_DESC = ImageRegistryExt.INSTANCE
			.getImageDescriptor("icons/addlibrary_wiz.png", PLUGIN_ID); //$NON-NLS-1$
	
	private LxCompilerPluginConstants() {
	}
}

/*
 * The OSGi framework starts and stops this activator. start stores the running instance in a
 * static field so the static helpers can reach its log, and stop clears that field. The helpers
 * log errors under the compiler plug-in's id, open error and information dialogs titled "Lx" over
 * the active workbench window, and find where a bundle lives on disk.
 */
package lv.lu.mii.lx.ui;

import java.io.IOException;

import lv.lu.mii.lx.compiler.LxCompilerPluginConstants;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator of the Lx compiler plug-in: logging, message dialogs and bundle locations.
 */
public class LxPlugin extends AbstractUIPlugin {

	private static LxPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// After this, getDefault returns null, so log and every other caller of getDefault need
		// the plug-in to be started.
		plugin = null;
		super.stop(context);
	}

	public static LxPlugin getDefault() {
		return plugin;
	}

	public static void log(Throwable t) {
		// String.valueOf turns a null exception message into the text "null", so the Status always
		// gets a message.
		getDefault().getLog().log(new Status(IStatus.ERROR,
				LxCompilerPluginConstants.PLUGIN_ID, String.valueOf(t.getMessage()), t));
	}

	public static void displayErrorMessage(String message) {
		displayErrorMessage(getActiveWorkbenchShell(), message);
	}

	public static void displayErrorMessage(Shell shell, String message) {
		MessageDialog.openError(shell, "Lx", message);
	}

	public static void displayInfoMessage(String message) {
		MessageDialog.openInformation(getActiveWorkbenchShell(), "Lx", message);
	}

	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// When no workbench window is active, for example off the UI thread, the shell is null and
		// the dialogs open with a null parent.
		return window == null ? null : window.getShell();
	}

	/**
	 * The file system location of an installed bundle: its jar, or its folder. Null when the
	 * bundle is not installed or has no such location.
	 */
	public static IPath getJarIPath(String bundleId) {
		Bundle bundle = Platform.getBundle(bundleId);
		if (bundle == null) {
			return null;
		}
		try {
			return Path.fromOSString(FileLocator.getBundleFile(bundle).getAbsolutePath());
		} catch (IOException e) {
			// A failure to locate the bundle file is logged and reported as null, the same answer
			// the caller gets for a bundle that is not installed.
			log(e);
			return null;
		}
	}
}

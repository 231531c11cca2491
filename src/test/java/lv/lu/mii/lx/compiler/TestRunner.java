/*
 * Runs as a workbench startup hook. asyncExec hands the work to the UI thread, which the
 * dialog-driven tests need. Each class found is loaded through the compiler bundle and run in one
 * JUnitCore call. Any throwable from discovery or running is printed rather than rethrown, so the
 * summary line and the workbench close always happen.
 */
package lv.lu.mii.lx.compiler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this fragment in the UI thread once the workbench is up, prints
 * "N passed, N failed" and closes the workbench.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			// An empty Result means that if discovery throws, the summary still prints "0 passed,
			// 0 failed".
			Result result = new Result();
			try {
				Bundle bundle = Platform.getBundle(LxCompilerPluginConstants.PLUGIN_ID);
				List<Class<?>> classes = new ArrayList<Class<?>>();
				Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
				while (entries.hasMoreElements()) {
					String path = entries.nextElement().getPath();
					// A path such as /lv/lu/mii/lx/compiler/CompileRulesTest.class loses its
					// leading slash and the six characters of ".class", and its slashes become
					// dots, giving the class name.
					classes.add(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.')));
				}
				result = new JUnitCore().run(classes.toArray(new Class<?>[0]));
				for (Failure failure : result.getFailures()) {
					System.out.println(failure.getTestHeader() + ": " + failure.getTrace());
				}
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			int failed = result.getFailureCount();
			System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
			PlatformUI.getWorkbench().close();
		});
	}
}

/*
 * UI tests for the Lx compile actions. Each test builds a project, usually through the New Lx
 * Project wizard, then runs a compile command or action and checks the dialog text, the log and
 * the files produced. answerMessage polls the display for the modal message dialog that the action
 * opens, records its text and closes it, which lets the blocking action return. run adds a log
 * listener so failures can be matched against logged messages. FixedResultAction stands in for the
 * back end with a chosen result code, so each outcome can be reached without a real compilation.
 */
package lv.lu.mii.lx.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

public class CompileActionTest {

	/** Runs the action and answers the message dialog it opens; returns the dialog's text. */
	private static String answerMessage(Runnable action) {
		// Display.getCurrent is non-null only on the UI thread, so these tests must run there.
		Display display = Display.getCurrent();
		// A one-element array lets the anonymous Runnable hand the text back, since captured
		// locals must be effectively final.
		String[] message = new String[1];
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog) {
						// The filter skips labels with empty text, such as one that only shows an
						// image, and takes the first labelled text found depth-first.
						message[0] = NewLxProjectWizardTest.find(shell, Label.class, label -> !label.getText().isEmpty()).getText();
						((MessageDialog) shell.getData()).close();
						return;
					}
				}
				// No dialog yet, so the closer checks again in 50 ms. It fires inside the modal
				// dialog's own event loop, which is what keeps action.run from blocking forever.
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, closer);
		action.run();
		// A delay of -1 cancels the closer if it is still pending, for instance when the action
		// returned without opening a dialog. message[0] is then null.
		display.timerExec(-1, closer);
		return message[0];
	}

	/** Opens the .lx file of a new wizard project in an editor and runs the command on it. */
	private static IProject compileInEditor(String name, String commandId) throws Exception {
		IProject project = NewLxProjectWizardTest.createWithWizard(name).getProject();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The file is opened so that its editor is the active one when the command runs.
		IDE.openEditor(page, project.getFile(name + ".lx"));
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		assertEquals("Compilation finished successfully", answerMessage(() -> {
			try {
				handlers.executeCommand(commandId, null);
			} catch (Exception e) {
				// The exception is wrapped because Runnable cannot throw checked exceptions; it
				// propagates out of answerMessage and fails the test.
				throw new RuntimeException(e);
			}
		}));
		// Editors are closed without saving so that later tests start with none open.
		page.closeAllEditors(false);
		return project;
	}

	private static void assertRunnableJar(IProject project, String name) throws Exception {
		String jar = project.getFile("output/" + name + ".jar").getLocation().toOSString();
		try (JarFile jarFile = new JarFile(jar)) {
			// The manifest must match exactly, including CRLF line ends and the extra
			// Main-Procedure attribute beside Main-Class.
			assertEquals("Manifest-Version: 1.0\r\nMain-Class: lv.lu.mii.lx.transformation." + name
					+ "\r\nMain-Procedure: L0_Func_main\r\n\r\n",
					new String(jarFile.getInputStream(jarFile.getEntry("META-INF/MANIFEST.MF")).readAllBytes()));
			assertNotNull(jarFile.getEntry("lv/lu/mii/lx/transformation/" + name + ".class"));
		}
		// The jar is started with the same Java the test runs on. Its trimmed standard output must
		// be the project name, for example "emf" for the emf project.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar).start();
		assertEquals(name, new String(java.getInputStream().readAllBytes()).trim());
	}

	@Test
	public void compileWithEmfExportsARunnableJar() throws Exception {
		IProject project = compileInEditor("emf", "lv.lu.mii.lx.compiler.compileEMF");
		assertRunnableJar(project, "emf");
	}

	@Test
	public void compileWithJGralabAlsoWritesTheSchemaAndItsClass() throws Exception {
		IProject project = compileInEditor("graph", "lv.lu.mii.lx.compiler.compileJGralab");
		assertRunnableJar(project, "graph");
		// Besides the jar, the JGralab back end must leave the .tg file in output and a generated
		// schema class under src_gen.
		assertTrue(project.getFile("output/graph.tg").exists());
		assertTrue(project.getFile("src_gen/aaa/graphSchema.java").exists());
	}

	/** A back end that answers a fixed result code. */
	private static class FixedResultAction extends AbstractCompileAction {
		private final int result;

		FixedResultAction(int result) {
			this.result = result;
		}

		/**
		 * All five parameters are ignored and the constant becomes the back end's answer, so only
		 * AbstractCompileAction's handling of each code is exercised.
		 */
		protected int compile(String lxFilePath, IContainer javaOutDir, String javaPackageName, String outDir,
				String miiRepFolder) {
			return result;
		}
	}

	/** Runs the action on the selected element; returns the dialog's text and the messages logged. */
	private static List<String> run(AbstractCompileAction action, Object selected) {
		List<String> messages = new ArrayList<String>();
		// The listener collects every status logged anywhere in the platform while it is
		// registered, not only those from this plug-in.
		ILogListener listener = (IStatus status, String plugin) -> messages.add(status.getMessage());
		Platform.addLogListener(listener);
		try {
			// The action takes its target from this selection; no action proxy is given, hence
			// null.
			action.selectionChanged(null, new StructuredSelection(selected));
			// The dialog text goes first, so the list reads dialog text followed by the log
			// messages in the order they were logged.
			messages.add(0, answerMessage(() -> action.run(null)));
		} finally {
			// Removing the listener in finally keeps a failed run from leaving it collecting
			// during later tests.
			Platform.removeLogListener(listener);
		}
		return messages;
	}

	@Test
	public void eachFailedResultIsLoggedWithItsMessageAndShownAsAFailedCompilation() throws Exception {
		IProject project = NewLxProjectWizardTest.createWithWizard("codes").getProject();
		IFile lx = project.getFile("codes.lx");
		// Index result - 1 maps codes 1 to 5 onto these messages. For example, result 3 must log
		// "Problems during translation".
		String[] logged = { "Could not open MIIREP", "Could not close MIIREP", "Problems during translation",
				"Some of required parameters is NULL", "Unknown problem during compilation" };
		for (int result = 1; result <= 5; result++) {
			assertEquals(List.of("Compilation failed. See log for more details.", logged[result - 1]),
					run(new FixedResultAction(result), lx));
		}

		// With only a useMM line and no transformation header, the test expects the real EMF back
		// end to report a translation failure.
		lx.setContents(new ByteArrayInputStream("useMM \"codes.mm\";\r\n".getBytes()), true, false, null);
		assertEquals(List.of("Compilation failed. See log for more details.", "Problems during translation"),
				run(new CompileEMFAction(), lx));
	}

	@Test
	public void onlyAFileIsCompiled() throws Exception {
		IProject project = NewLxProjectWizardTest.createWithWizard("folder").getProject();
		// A folder selection stops before compiling. Only the error dialog appears and nothing is
		// logged, so the list has exactly one element.
		assertEquals(List.of("Can compile only LX programs"), run(new FixedResultAction(0), project.getFolder("src")));
	}

	@Test
	public void srcGenIsEmptiedBeforeEachCompilation() throws Exception {
		IProject project = NewLxProjectWizardTest.createWithWizard("stale").getProject();
		IFile stale = project.getFile("src_gen/Stale.java");
		// This file is placed in src_gen before compiling and must be gone afterwards, even though
		// result 0 means the back end wrote nothing.
		stale.create(new ByteArrayInputStream("class Stale {}".getBytes()), true, null);

		assertEquals("Compilation finished successfully", run(new FixedResultAction(0), project.getFile("stale.lx")).get(0));
		assertFalse(stale.exists());
	}

	@Test
	public void aProjectThatIsItsOwnSourceRootGetsTheJavaCode() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("flat");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		// The project root is the only source folder and there is no src_gen, so the generated
		// Java must land in package folders directly under the root.
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath()),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) }, null);
		IFile lx = project.getFile("flat.lx");
		lx.create(new ByteArrayInputStream("transformation flat;\r\n".getBytes()), true, null);

		assertEquals("Compilation finished successfully", run(new CompileEMFAction(), lx).get(0));
		assertTrue(project.getFile("lv/lu/mii/lx/transformation/flat.java").exists());
	}
}

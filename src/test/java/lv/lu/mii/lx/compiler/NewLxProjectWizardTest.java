/*
 * Drives the New Lx Project wizard and its initializeLxProject step, then checks the resulting
 * Java project: classpath order, compiler options, the generated .lx, .mm, manifest and
 * placeholder files, and the natures. createWithWizard, find and read are shared with the other
 * test classes, which build their projects through them. Project names become identifiers in the
 * generated file names and contents: "my-proj 2" gives my_proj_2, and "3d" gives _3d.
 */
package lv.lu.mii.lx.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class NewLxProjectWizardTest {

	/** Runs the registered wizard in a dialog as the workbench does: name typed, no module-info, Finish. */
	static IJavaProject createWithWizard(String name) throws Exception {
		// The Java perspective is not offered in a dialog while the test runs.
		InstanceScope.INSTANCE.getNode("org.eclipse.ui.ide").put("SWITCH_PERSPECTIVE_ON_PROJECT_CREATION", "never");
		IWorkbench workbench = PlatformUI.getWorkbench();
		// The wizard is looked up in the registry by its id, so its registration is tested too.
		INewWizard wizard = (INewWizard) workbench.getNewWizardRegistry()
				.findWizard("lv.lu.mii.lx.compiler.newLxProjectWizard").createWizard();
		wizard.init(workbench, StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
		// A non-blocking dialog lets the test fill in the fields and press Finish itself on the
		// same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The first Text found in the dialog is taken to be the project name field.
		Text nameText = find(dialog.getShell(), Text.class, text -> true);
		nameText.setText(name);
		Button module = button(dialog.getShell(), "Create module-info.java file");
		module.setSelection(false);
		// setSelection sends no event, so Selection is fired by hand for the page to notice the
		// change. Finish is pressed the same way.
		module.notifyListeners(SWT.Selection, null);
		button(dialog.getShell(), "Finish").notifyListeners(SWT.Selection, null);
		// JavaCore.create only wraps the workspace project of that name; if the wizard did not
		// finish, the handle points at a project that does not exist.
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Control control, Class<T> type, Predicate<T> test) {
		if (type.isInstance(control) && test.test((T) control)) {
			return (T) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Button button(Control control, String text) {
		// Mnemonic ampersands are stripped, so "&Finish" matches "Finish".
		return find(control, Button.class, button -> text.equals(button.getText().replace("&", "")));
	}

	static String read(IFile file) throws Exception {
		return new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void wizardCreatesAnLxProject() throws Exception {
		IJavaProject javaProject = createWithWizard("my-proj 2");
		IProject project = javaProject.getProject();

		IClasspathEntry[] classpath = javaProject.getRawClasspath();
		// src and src_gen lead the raw classpath, and the Lx container is the last entry.
		assertEquals("src", classpath[0].getPath().lastSegment());
		assertEquals("src_gen", classpath[1].getPath().lastSegment());
		assertEquals(LxCompilerPluginConstants.LX_CONTAINER, classpath[classpath.length - 1]);
		// Passing false asks for the project's own setting rather than the workspace default, so
		// these three must have been set to ignore on the project.
		assertEquals(JavaCore.IGNORE, javaProject.getOption(JavaCore.COMPILER_PB_UNUSED_WARNING_TOKEN, false));
		assertEquals(JavaCore.IGNORE, javaProject.getOption(JavaCore.COMPILER_PB_RAW_TYPE_REFERENCE, false));
		assertEquals(JavaCore.IGNORE, javaProject.getOption(JavaCore.COMPILER_PB_UNUSED_IMPORT, false));
		assertTrue(project.getFile("src/lv/lu/mii/lx/transformation/UserCodePlaceHolder.java").exists());
		assertTrue(project.getFile("my_proj_2.mm").exists());
		String lx = read(project.getFile("my_proj_2.lx"));
		assertTrue(lx.startsWith("transformation my_proj_2;"));
		assertTrue(lx.contains("useMM \"my_proj_2.mm\";"));
		assertTrue(project.getFolder("output").exists());
		// This manifest uses LF line ends and has no trailing newline, unlike the one inside the
		// jar that CompileActionTest checks.
		assertEquals("Main-Class: lv.lu.mii.lx.transformation.my_proj_2\nMain-Procedure: L0_Func_main",
				read(project.getFile("META-INF/MANIFEST.MF")));
		// The Lx nature must come before the Java nature.
		assertArrayEquals(new String[] { "lv.lu.mii.lx.compiler.nature", JavaCore.NATURE_ID },
				project.getDescription().getNatureIds());
	}

	/**
	 * Builds a plain Java project with only the given classpath, bin as output and no Lx nature,
	 * so initializeLxProject can be run on its own.
	 */
	private static IJavaProject javaProject(String name, IClasspathEntry... classpath) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(classpath, project.getFullPath().append("bin"), null);
		return javaProject;
	}

	private static void initializeLxProject(IJavaProject javaProject) throws Exception {
		// initializeLxProject is private, so it is reached by reflection; anything it throws
		// arrives wrapped in an InvocationTargetException.
		Method method = NewLxProjectWizard.class.getDeclaredMethod("initializeLxProject",
				IJavaProject.class, IProgressMonitor.class);
		method.setAccessible(true);
		method.invoke(new NewLxProjectWizard(), javaProject, new NullProgressMonitor());
	}

	@Test
	public void withoutSrcTheSrcGenFolderGoesFirstAndNamesStartWithALetterOrUnderscore() throws Exception {
		IClasspathEntry jre = JavaRuntime.getDefaultJREContainerEntry();
		IJavaProject javaProject = javaProject("3d", jre);

		initializeLxProject(javaProject);

		IProject project = javaProject.getProject();
		// With no src folder, src_gen is put first and the placeholder goes there. The JRE entry
		// keeps its place and the container is appended.
		assertArrayEquals(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src_gen")),
				jre, LxCompilerPluginConstants.LX_CONTAINER }, javaProject.getRawClasspath());
		assertTrue(read(project.getFile("_3d.lx")).startsWith("transformation _3d;"));
		assertTrue(project.getFile("_3d.mm").exists());
		assertTrue(project.getFile("src_gen/lv/lu/mii/lx/transformation/UserCodePlaceHolder.java").exists());
	}

	@Test
	public void anExistingSrcGenFolderAndLxContainerAreNotAddedAgain() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("keep");
		// This classpath already holds src, the container and src_gen in an unusual order. It must
		// come back unchanged, so nothing is added or moved.
		IClasspathEntry[] classpath = { JavaCore.newSourceEntry(project.getFullPath().append("src")),
				LxCompilerPluginConstants.LX_CONTAINER, JavaCore.newSourceEntry(project.getFullPath().append("src_gen")),
				JavaRuntime.getDefaultJREContainerEntry() };
		IJavaProject javaProject = javaProject("keep", classpath);
		project.getFolder("src").create(true, true, null);

		initializeLxProject(javaProject);

		assertArrayEquals(classpath, javaProject.getRawClasspath());
	}
}

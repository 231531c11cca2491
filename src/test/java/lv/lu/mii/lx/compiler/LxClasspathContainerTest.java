/*
 * Tests how the Lx classpath container locates the Lx runtime and the JGralab repository bundles,
 * and what its wizard page shows. By default both bundles come from the stubs folders, and the
 * container lists their bin folders. One test installs a runtime jar and a JGralab folder that has
 * only lib jars, and expects the container to list those instead. Another uninstalls the runtime
 * to see the page report it missing, then reinstalls it.
 */
package lv.lu.mii.lx.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

public class LxClasspathContainerTest {

	/**
	 * The path is resolved against the process working directory, so the tests expect to be
	 * started from the folder that holds stubs.
	 */
	private static final IPath STUBS = Path.fromOSString(new File("stubs").getAbsolutePath());

	private static IPath[] containerPaths(IJavaProject javaProject) throws Exception {
		List<IPath> paths = new ArrayList<IPath>();
		// The container is resolved through JDT as a project would resolve it, so the initializer
		// runs; only each entry's path is kept.
		for (IClasspathEntry entry : JavaCore.getClasspathContainer(
				LxCompilerPluginConstants.LX_CONTAINER.getPath(), javaProject).getClasspathEntries()) {
			paths.add(entry.getPath());
		}
		return paths.toArray(new IPath[0]);
	}

	@Test
	public void aWizardProjectResolvesTheLxLibraryAndBuilds() throws Exception {
		IJavaProject javaProject = NewLxProjectWizardTest.createWithWizard("library");

		// With the stub bundles, each one contributes its bin folder, runtime first. The wizard
		// project must then build with no error markers against them.
		assertArrayEquals(new IPath[] { STUBS.append("lv.lu.mii.lx.runtime/bin"),
				STUBS.append("lv.lu.mii.lx.repository.jGralabImpl/bin") }, containerPaths(javaProject));
		javaProject.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
		// findMaxProblemSeverity gives -1 when there are no problem markers at all, which also
		// passes.
		assertTrue(javaProject.getProject().findMaxProblemSeverity(IMarker.PROBLEM, true,
				IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR);
	}

	/** Installs a bundle of the given name and version from a folder or jar, resolved. */
	private static Bundle install(File location, String name, String version) throws Exception {
		// For a folder, the manifest is written inside it and then moved into META-INF. For a jar,
		// it is written beside the future jar, and jar cfm builds a jar that holds only that
		// manifest.
		File manifest = new File(location.isDirectory() ? location : location.getParentFile(), "MANIFEST.MF");
		Files.writeString(manifest.toPath(), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + name + "\nBundle-Version: " + version + "\n");
		if (location.isDirectory()) {
			new File(location, "META-INF").mkdir();
			Files.move(manifest.toPath(), new File(location, "META-INF/MANIFEST.MF").toPath());
		} else {
			// waitFor makes sure the jar exists before installBundle reads it.
			new ProcessBuilder("jar", "cfm", location.getPath(), manifest.getPath()).start().waitFor();
		}
		BundleContext context = Platform.getBundle(LxCompilerPluginConstants.PLUGIN_ID).getBundleContext();
		// The reference: prefix makes the framework use the file or folder in place, so the
		// container sees the temporary location.
		Bundle bundle = context.installBundle("reference:" + location.toURI());
		// Bundle 0 is the system bundle; its FrameworkWiring resolves the new bundle at once
		// rather than waiting for a later refresh.
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(List.of(bundle));
		return bundle;
	}

	@Test
	public void aJarIsTakenAsItIsAndAFolderWithoutBinWithItsLibJars() throws Exception {
		File dir = Files.createTempDirectory("lx").toFile();
		File runtimeJar = new File(dir, "runtime.jar");
		File jGralab = new File(dir, "jGralab");
		new File(jGralab, "lib").mkdirs();
		// lib holds a jar and a non-jar file. Because the folder has no bin, the folder itself and
		// then only a.jar must be listed.
		Files.writeString(new File(jGralab, "lib/a.jar").toPath(), "");
		Files.writeString(new File(jGralab, "lib/notes.txt").toPath(), "");
		Bundle runtime = install(runtimeJar, "lv.lu.mii.lx.runtime", "2.0.0");
		Bundle repository = install(jGralab, "lv.lu.mii.lx.repository.jGralabImpl", "2.0.0");
		try {
			IJavaProject javaProject = NewLxProjectWizardTest.createWithWizard("jars");
			assertArrayEquals(new IPath[] { Path.fromOSString(runtimeJar.getPath()),
					Path.fromOSString(jGralab.getPath()), Path.fromOSString(jGralab.getPath()).append("lib/a.jar") },
					containerPaths(javaProject));
		} finally {
			runtime.uninstall();
			repository.uninstall();
		}
	}

	@Test
	public void theComparisonIdIsTheContainerIdAndTheProjectName() {
		LxClasspathContainerInitializer initializer = new LxClasspathContainerInitializer();
		IJavaProject javaProject = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject("MyProj"));
		// The container path and the project name are joined with a slash, and a null container
		// path gives null.
		assertEquals("lv.lu.mii.lx.compiler.classpathContainer/MyProj",
				initializer.getComparisonID(LxCompilerPluginConstants.LX_CONTAINER.getPath(), javaProject));
		assertNull(initializer.getComparisonID(null, javaProject));
	}

	private static String[] pageLines(LxClasspathContainerPage page, Shell shell) {
		// createControl fills the page with Labels only; each label's text becomes one line, in
		// order.
		page.createControl(shell);
		List<String> lines = new ArrayList<String>();
		for (Control control : ((Composite) page.getControl()).getChildren()) {
			lines.add(((Label) control).getText());
		}
		return lines.toArray(new String[0]);
	}

	@Test
	public void thePageShowsBothLocationsAndNotFoundAsAnError() throws Exception {
		Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
		try {
			LxClasspathContainerPage page = new LxClasspathContainerPage();
			// Each bundle gives a caption line followed by its location. For the stubs, the
			// location is the bundle folder itself, not its bin folder.
			assertArrayEquals(new String[] { "Lx runtime location:", STUBS.append("lv.lu.mii.lx.runtime").toOSString(),
					"JGralab repository implementation location:",
					STUBS.append("lv.lu.mii.lx.repository.jGralabImpl").toOSString() }, pageLines(page, shell));
			assertTrue(page.isPageComplete());
			assertTrue(page.finish());
			assertEquals(LxCompilerPluginConstants.LX_CONTAINER, page.getSelection());

			// With the runtime uninstalled, the page must show "Not found" as its location and
			// refuse to complete.
			Bundle runtime = Platform.getBundle("lv.lu.mii.lx.runtime");
			BundleContext context = Platform.getBundle(LxCompilerPluginConstants.PLUGIN_ID).getBundleContext();
			runtime.uninstall();
			try {
				page = new LxClasspathContainerPage();
				assertEquals("Not found", pageLines(page, shell)[1]);
				assertFalse(page.isPageComplete());
			} finally {
				// The stub runtime is installed again from the same folder and resolved, so later
				// tests still find it.
				Bundle bundle = context.installBundle("reference:" + STUBS.append("lv.lu.mii.lx.runtime").toFile().toURI());
				context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(List.of(bundle));
			}
		} finally {
			shell.dispose();
		}
	}
}

/*
 * Supplies the Lx Library classpath container, built from the locations of the runtime bundle and
 * the JGralab repository bundle. Each location becomes a library entry. A directory location uses
 * its bin subfolder when one exists, and the JGralab directory also adds each .jar file in its lib
 * folder. The entries are wrapped in an LxContainer and bound to the requesting project; if
 * neither location resolves, no container is set.
 */
package lv.lu.mii.lx.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lv.lu.mii.lx.ui.LxPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class LxClasspathContainerInitializer extends
		ClasspathContainerInitializer {

	public void initialize(IPath containerPath, IJavaProject javaProject)
			throws CoreException {
		IPath lxJarPath = LxPlugin.getJarIPath("lv.lu.mii.lx.runtime");
		IPath jgralabJarPath = LxPlugin.getJarIPath("lv.lu.mii.lx.repository.jGralabImpl");
		
		List<IClasspathEntry> list = new ArrayList<IClasspathEntry>();
		if (lxJarPath != null) {
			// A directory location is a bundle laid out as folders rather than a packed jar, and
			// its classes may sit in bin.
			if (lxJarPath.toFile().isDirectory()) {
				if (lxJarPath.append("bin").toFile().exists()) {
					list.add(JavaCore.newLibraryEntry(lxJarPath.append("bin"), null, null));
				} else {
					list.add(JavaCore.newLibraryEntry(lxJarPath, null, null));
				}
			} else {
				list.add(JavaCore.newLibraryEntry(lxJarPath, null, null));
			}
		}
		
		if (jgralabJarPath != null) {
			if (jgralabJarPath.toFile().isDirectory()) {
				if (jgralabJarPath.append("bin").toFile().exists()) {
					list.add(JavaCore.newLibraryEntry(jgralabJarPath.append("bin"), null, null));
				} else {
					list.add(JavaCore.newLibraryEntry(jgralabJarPath, null, null));
				}
				//need to search for jars in the lib folder
				File[] jars = jgralabJarPath.append("lib").toFile().listFiles();
				if (jars != null) {
					for (File jar : jars) {
						if (jar.toString().endsWith(".jar")) {
							list.add(JavaCore.newLibraryEntry(Path.fromOSString(jar.getAbsolutePath()), null, null));
						}
					}
				}
			} else {
				list.add(JavaCore.newLibraryEntry(jgralabJarPath, null, null));
			}
		}
		
		// Copies the list into an array because setClasspathContainer and LxContainer take arrays.
		if (list.size() > 0) {
			IClasspathEntry[] entries = new IClasspathEntry[list.size()];
			int i = 0;
			for (IClasspathEntry e : list) {
				entries[i++] = e;
			}
			IClasspathContainer container = new LxContainer(containerPath,
					entries);
			JavaCore.setClasspathContainer(containerPath,
					new IJavaProject[] { javaProject },
					new IClasspathContainer[] { container }, null);			
		} else {
			//no location given, or could not determine it otherwise. Just pass
		}
		
		
	}

	public String getDescription(IPath containerPath, IJavaProject project) {
		return "Lx Library";
	}

	public Object getComparisonID(IPath containerPath, IJavaProject project) {
		// Builds the ID from the first segment of each path: for example, container
		// lv.lu.mii.lx.compiler.classpathContainer and project /demo give
		// "lv.lu.mii.lx.compiler.classpathContainer/demo".
		if (containerPath != null && project != null) {
			return containerPath.segment(0) + "/"
					+ project.getPath().segment(0);
		}
		return null;
	}

	/**
	 * Holds a fixed entry list for one container path; getClasspathEntries hands out the array it
	 * was given, not a copy.
	 */
	private static class LxContainer implements IClasspathContainer {
		private final IClasspathEntry[] fEntries; 
		private final IPath fPath; 
		
		public LxContainer(IPath lxInternalPath, IClasspathEntry[] entries) {
			fPath = lxInternalPath;
			fEntries = entries; 
		}
		
		public IClasspathEntry[] getClasspathEntries() {
			return fEntries; 
		}

		public String getDescription() {
			return "Lx Library"; 
		}

		public int getKind() {
			// K_APPLICATION marks these as ordinary application libraries rather than system or
			// default-system libraries.
			return IClasspathContainer.K_APPLICATION;
		}

		public IPath getPath() {
			return fPath;
		}
	}

}

/*
 * Checks that getJavaOutDir turns a dotted package name into nested folders under the given
 * folder, creates them, and returns their file-system path. For example, gen with
 * lv.lu.mii.lx.transformation gives gen/lv/lu/mii/lx/transformation.
 */
package lv.lu.mii.lx.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;

public class CompileRulesTest {

	@Test
	public void getJavaOutDirCreatesThePackageFolders() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("javaOutDir");
		project.create(null);
		project.open(null);
		IFolder top = project.getFolder("gen");
		top.create(true, true, null);

		String dir = new CompileEMFAction().getJavaOutDir(top, "lv.lu.mii.lx.transformation");

		IFolder expected = top.getFolder("lv/lu/mii/lx/transformation");
		assertTrue(expected.exists());
		assertEquals(expected.getLocation().toOSString(), dir);
	}
}

/*
 * Eclipse calls setProject when the nature is attached to a project, and getProject hands that
 * project back. Because configure and deconfigure are empty, attaching or removing the nature
 * changes nothing else in the project.
 */
package lv.lu.mii.lx.compiler;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The Lx project nature, lv.lu.mii.lx.compiler.nature. It has no builder to add or remove.
 */
public class LxProjectNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}

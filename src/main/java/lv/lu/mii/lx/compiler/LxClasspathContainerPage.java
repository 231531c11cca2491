/*
 * Wizard page for adding the Lx Library container to a build path; it asks the user for nothing.
 * createControl only shows where the runtime and JGralab bundles were found, and sets an error
 * status for each one that is missing. getSelection always returns the single LX_CONTAINER entry,
 * and setSelection ignores its argument. finish passes a null container for the container path,
 * tied to a placeholder project whose name no existing project uses.
 */
package lv.lu.mii.lx.compiler;

import lv.lu.mii.lx.ui.LxPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Configuring class path entry. Acutally can always invoke finish directly as
 * no input need for library configuration. getSelection, setSelection do event
 * has anything to do with this... However, interface data cannot be configured.
 * 
 * 
 */
public class LxClasspathContainerPage extends NewElementWizardPage implements
		IClasspathContainerPage {

	public LxClasspathContainerPage() {
		super("LxClasspathContainerPage");
		super.setTitle("Lx Library");
		super.setDescription("Lx runtime libraries required for lx program compilation.");
		super.setImageDescriptor(LxCompilerPluginConstants.ICON_LX_LIBRARY_DESC);
	}

	/**
	 * Tries "####internal", then "####internal1", "####internal11" and so on, adding '1' each
	 * time, until no project of that name exists. It returns a Java handle and creates nothing in
	 * the workspace.
	 */
	public static IJavaProject getPlaceholderProject() {
		String name = "####internal"; //$NON-NLS-1$
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		while (true) {
			IProject project = root.getProject(name);
			if (!project.exists()) {
				return JavaCore.create(project);
			}
			name += '1';
		}
	}

	public boolean finish() {
		try {
			IJavaProject[] javaProjects = new IJavaProject[] { 
					// this project is not important, it's just there for the saveClasspathContainer method arguments.
					getPlaceholderProject() 
			};
			// One null container is paired with the one placeholder project; the project and
			// container arrays must have the same length.
			IClasspathContainer[] containers = new IClasspathContainer[] { null };
			JavaCore.setClasspathContainer(
					LxCompilerPluginConstants.LX_CONTAINER.getPath(),
					javaProjects, containers, null);
			return true;
		} catch (JavaModelException e) {
			LxPlugin.log(e);
			// FIXME: display error dialog
			return false;
		}
	}

	public IClasspathEntry getSelection() {
		return LxCompilerPluginConstants.LX_CONTAINER;
	}

	public void setSelection(IClasspathEntry containerEntry) {
		// only one container defined
	}

	/**
	 * Uses a two-column grid: a caption on the left and the resolved location, or "Not found", on
	 * the right.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		// Lx runtime folder
		// label 
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		label.setText("Lx runtime location:");
		// find lx runtime bundle
		label = new Label(composite, SWT.WRAP);
		IPath path = LxPlugin.getJarIPath("lv.lu.mii.lx.runtime"); //$NON-NLS-1$
		if (path == null) {
			label.setText("Not found");
			// An ERROR status marks this NewElementWizardPage as incomplete, so the user cannot
			// finish while the runtime bundle is missing.
			this.updateStatus(new Status(IStatus.ERROR,
					LxCompilerPluginConstants.PLUGIN_ID, "not found")); //$NON-NLS-1$
		} else {
			label.setText(path.toOSString());
		}
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The width hint makes a long path wrap inside the label instead of widening the dialog.
		data.widthHint = 300;
		label.setLayoutData(data);

		// jar folder
		// label 
		label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		label.setText("JGralab repository implementation location:");
		// find JGralab repository bundle
		label = new Label(composite, SWT.WRAP);
		path = LxPlugin.getJarIPath("lv.lu.mii.lx.repository.jGralabImpl"); //$NON-NLS-1$
		if (path == null) {
			label.setText("Not found");
			// A second updateStatus replaces the first, so only one error shows even when both
			// bundles are missing.
			this.updateStatus(new Status(IStatus.ERROR,
					LxCompilerPluginConstants.PLUGIN_ID, "not found")); //$NON-NLS-1$
		} else {
			label.setText(path.toOSString());
		}
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.widthHint = 300;
		label.setLayoutData(data);
		
		setControl(composite);
	}

}

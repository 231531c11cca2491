/*
 * Compiles an LX source file to Java through a compile step that each subclass supplies, then
 * builds the project and packages the result as a jar in the project's output folder. The file
 * comes either from a view selection (selectionChanged stores it and run reads it) or from the
 * active editor in execute. Both routes end in doExecute. doExecute prepares a fresh
 * .lxcompilation scratch folder, a Java source folder and the output folder, calls compile and
 * turns nonzero codes into exceptions. It then writes META-INF/MANIFEST.MF, refreshes and builds
 * the project and exports the jar. Any failure is logged and shown as one error message, and the
 * project is refreshed either way.
 */
package lv.lu.mii.lx.compiler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import lv.lu.mii.lx.ui.LxPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.jarpackager.IJarExportRunnable;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

@SuppressWarnings({ "restriction" })
public abstract class AbstractCompileAction extends AbstractHandler implements IViewActionDelegate{

	// Implementations return 0 on success, 1 to 4 for the specific failures that doExecute turns
	// into messages, and any other value for an unknown problem. javaOutDir is the source root,
	// not the package folder, so implementations resolve the package folder themselves.
	protected abstract int compile(String lxFilePath, IContainer javaOutDir,
			String javaPackageName, String outDir, String miiRepFolder) throws Exception;
	
	// Holds the last selection pushed by selectionChanged. run casts it to IStructuredSelection
	// without a check, so it must be set to one before run is called.
	private ISelection selection; 
	public void run(IAction action) {
		// Only the first element counts; the rest of a multi-selection is ignored.
		Object selected = ((IStructuredSelection)this.selection).getFirstElement();

		if (!(selected instanceof IFile)) {
			LxPlugin.displayErrorMessage("Can compile only LX programs");
			return; 
		} else {
			IFile file = (IFile) selected;
			doExecute(file);
		}
		
	}
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

	public void init(IViewPart view) {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// execute goes on only when the context exposes an IEditorPart under "activeEditor" and
		// that editor's input is a workspace file; otherwise it returns null and shows no message.
		IEditorPart editor = null;

		Object appContextObj = event.getApplicationContext();
		if (appContextObj instanceof IEvaluationContext
				&& ((IEvaluationContext) appContextObj).getVariable("activeEditor") instanceof IEditorPart) {
			IEvaluationContext appContext = (IEvaluationContext) appContextObj;
			 
			editor =  (IEditorPart) appContext.getVariable("activeEditor");
		} else {
			return null; 
		}
		
		IEditorInput inp = editor.getEditorInput(); 
		if (!(inp instanceof IFileEditorInput)) {
			return null; 
		}
		IFileEditorInput fInput = (IFileEditorInput)inp;
		doExecute(fInput.getFile());
		return null;
	}

	private void doExecute(IFile file) {
		IProject project = file.getProject();
		String javaPackageName = LxCompilerPluginConstants.TRANSFORMATION_PACKAGE;
		
		try {
			// A project without the Java nature gives null here, which makes createJavaFolders
			// fall back to a plain src_gen folder.
			IJavaProject jProject = project.getNature(JavaCore.NATURE_ID) == null
				? null : JavaCore.create(project);
			
			String lxFilePath = file.getLocation().toOSString(); 
			
			// The scratch folder is deleted and recreated on each run, so repository files from an
			// earlier compilation never carry over.
			IFolder tempRoot = createMiiRepFilesAndFolders(file); 
			String miiRepFolder = tempRoot.getLocation().toOSString();
			
			IContainer javaRoot = createJavaFolders(jProject, file, javaPackageName);
			// The translator's outDir and the jar location in createPackage both point at this
			// folder, so it must exist before either is used.
			IFolder outputFolder = project.getFolder("output");
			if (!outputFolder.exists()) {
				outputFolder.create(true, true, null);
			}
			
			String outDir = outputFolder.getLocation().toOSString(); 
			
			// perform compilation
			int result = compile(lxFilePath, javaRoot, javaPackageName,
					outDir, miiRepFolder);

			// react to flag returned
			if (result == 1)
				throw new Exception("Could not open MIIREP");
			else if (result == 2)
				throw new Exception("Could not close MIIREP");
			else if (result == 3)
				throw new Exception("Problems during translation");
			else if (result == 4)
				throw new Exception("Some of required parameters is NULL");
			else if (result != 0)
				throw new Exception("Unknown problem during compilation");
			
			// translation OK, create META-INF
			createMetaInf(project, javaPackageName, lxFilePath);
			
			// build project
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			// The refresh just before this makes files that the compile step wrote outside the
			// workspace API visible to the builder.
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			// Packaging exports the project's output folders, which only hold the compiled classes
			// once the build above has run.
			createPackage(project, file);
			
			LxPlugin.displayInfoMessage("Compilation finished successfully");
		} catch (Throwable t) {
			// Catching Throwable also catches errors such as a failed native library load in the
			// translator, so they are logged instead of escaping the handler.
			LxPlugin.log(t);
			LxPlugin.displayErrorMessage("Compilation failed. See log for more details.");
		}
		// This refresh runs after success and after failure, so partly generated files show up in
		// the workspace either way.
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Exception e) {
			LxPlugin.log(e);
		}
		
		
	}
	
	// The jar is named after the LX file without its extension: for example, prog.lx becomes
	// output/prog.jar. It holds the output folders plus the existing META-INF/MANIFEST.MF, reused
	// as written by createMetaInf.
	private void createPackage(IProject project, IFile file) throws InvocationTargetException, InterruptedException {
		JarPackageData desc = new JarPackageData();
		desc.setJarLocation(project.getFolder("output").getFile(file.getFullPath().removeFileExtension().lastSegment() +
				".jar").getLocation());
		desc.setExportClassFiles(false);
		desc.setExportJavaFiles(false);
		desc.setExportOutputFolders(true);
		desc.setGenerateManifest(false);
		desc.setManifestLocation(project.getFolder("META-INF").getFile("MANIFEST.MF").getFullPath());
		desc.setReuseManifest(true);
		desc.setSaveManifest(false);
		desc.setCompress(true);
		desc.setOverwrite(true);
		desc.setElements(new Object[]{project.getFolder("META-INF").getFile("MANIFEST.MF")});
		IJarExportRunnable runnable = desc.createJarExportRunnable(LxPlugin.getActiveWorkbenchShell());
		runnable.run(null);
	    IStatus status= runnable.getStatus(); 
	    // IStatus.ERROR and IStatus.CANCEL are above WARNING, so only these abort; a warning
	    // status still counts as success.
	    if (status.getSeverity() > IStatus.WARNING)
	    	throw new InvocationTargetException(new Exception("Packaging error: " + status.getMessage(), status.getException()));
	}

	// Rewrites the manifest so that Manifest-Version and Main-Class come first and every other
	// line of an existing manifest follows.
	private void createMetaInf(IProject project, String javaPackageName, String lxFilePath) throws Exception {
		IFolder metaFolder = project.getFolder("META-INF");
		if (!metaFolder.exists()) {
			metaFolder.create(true, true, null);
		}
		IFile manifestFile = metaFolder.getFile("MANIFEST.MF");
		String file = Path.fromOSString(lxFilePath).lastSegment();
		// The last three characters are cut off as the extension: for example, prog.lx with
		// package lv.lu.mii.lx.transformation gives "Main-Class:
		// lv.lu.mii.lx.transformation.prog". A name shorter than three characters throws here.
		file = "Main-Class: " + javaPackageName + "." + file.substring(0, file.length() - 3) + "\r\n";
		String version = "Manifest-Version: 1.0\r\n";
		String contents = version + file;
		
		if (manifestFile.exists() ){
			InputStream isContents = manifestFile.getContents();
			BufferedReader reader = new BufferedReader(new InputStreamReader(isContents));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// The old Main-Class and Manifest-Version lines are dropped so the new pair
				// written at the top is not repeated.
				if (line.indexOf("Main-Class") < 0 && line.indexOf("Manifest-Version") < 0) { 
					contents += line + "\r\n";
				}
			}
			
			isContents.close();
			// IFile.create fails on an existing file, so the old manifest is deleted once its
			// other lines have been read.
			manifestFile.delete(true, null);
		}
		manifestFile.create(new ByteArrayInputStream(contents.getBytes()), true, null);
	}

	// Chooses where generated Java goes. For a Java project, the scan keeps the last source root
	// in classpath order but stops at the first one named src_gen. With no source root, the
	// project itself is used. For a non-Java project, project/src_gen is used.
	private IContainer createJavaFolders(IJavaProject project, IFile lxFile,
			String javaPackageName) throws CoreException {
		IPackageFragmentRoot initRoot = null;
		if (project != null) {
			for (IPackageFragmentRoot root : project.getPackageFragmentRoots()) {
				if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
					initRoot = root; 
					if (LxCompilerPluginConstants.SRC_GEN_FOLDER_NAME.equals(root.getPath().
							lastSegment())) {
						break; 
					}
				}
			}
			if (initRoot == null) {
				// This root is the project itself; its path has a single segment, which the check
				// below turns into the project container.
				initRoot = project.getPackageFragmentRoot(project.getResource()); 
			}
		}
		
		IContainer folder = null;
		if (initRoot != null) {
			// Drops the project-name segment to turn the workspace path into a project-relative
			// one. A root that is the project itself leaves no segment, so the project is used.
			folder = initRoot.getPath().segmentCount() == 1 ? project.getProject()
					: project.getProject().getFolder(initRoot.getPath().removeFirstSegments(1)); 
		} else {
			folder = lxFile.getProject().getFolder(LxCompilerPluginConstants.SRC_GEN_FOLDER_NAME);
		}
		if (!folder.exists()) {
			//we do want to create new folder as sub-folders mapped correspondingly
			((IFolder) folder).create(true, true, null);
		}
		
		// Only a folder named src_gen is emptied before each compile; any other source root keeps
		// its existing files.
		if (LxCompilerPluginConstants.SRC_GEN_FOLDER_NAME.equals(
				folder.getProjectRelativePath().lastSegment())) {
			//we are working with the default source folder. remove all content from it on each compilation
			for (IResource res : folder.members()) {
				res.delete(true, null);
			}
		}
		return folder; 
	}

	/**
	 * Retrieves java output directory. Top level folder must exist. 
	 * Sub-folders will be created as necessary.
	 * @param top
	 * @param javaPackageName
	 * @return
	 */
	protected String getJavaOutDir(IContainer top, String javaPackageName) throws CoreException {
		// Walks or creates one folder per package segment: for example,
		// lv.lu.mii.lx.transformation gives top/lv/lu/mii/lx/transformation, and its OS path is
		// returned.
		IContainer folder = top;
		for (String pck : javaPackageName.split("\\.")) {
			folder = folder.getFolder(new Path(pck));
			if (!folder.exists()) {
				((IFolder) folder).create(true, true, null);
			}
		}
		return folder.getLocation().toOSString();
	}

	// Gives the translator a clean repository folder, seeded with data.xml and metamodel.xml, each
	// holding only an empty root element.
	private IFolder createMiiRepFilesAndFolders(IFile selected) throws CoreException {
		
		IFolder root = selected.getProject().getFolder(".lxcompilation");
		if (root.exists()) {
			root.delete(true, null);
		}
		root.create(true, true, null);
		
		
		IFile data = root.getFile("data.xml");
		data.create(new ByteArrayInputStream(
				("<?xml version=\"1.0\"?>\r\n" + 
				"<ECT_Project_Data Time=\"2007.01.30 12:10:50 U\">" +
				"</ECT_Project_Data>").getBytes()), true, null);
		
		IFile metamodel = root.getFile("metamodel.xml");
		metamodel.create(new ByteArrayInputStream(
				("<?xml version=\"1.0\"?>\r\n" + 
				"<ECT_Metamodel Time=\"2006.11.01 12:37:41 U\">" +
				"</ECT_Metamodel>").getBytes()), true, null);
		
		return root; 
	}

}

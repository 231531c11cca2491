/*
 * Builds an Eclipse new-project wizard that creates a Java project through the JDT wizard pages
 * and then turns it into an Lx project. addPages builds a first page with a locked layout pane and
 * a second page bound to it. performFinish runs doPerformFinish, which lets the second page create
 * the Java project and then passes it to initializeLxProject. That method edits the raw classpath
 * in two passes, sets three compiler problem options to ignore, writes skeleton folders and files
 * where they are absent, and prepends the Lx nature. After a successful finish the project joins
 * the chosen working sets, the perspective is updated from the element saved by
 * setInitializationData, and the project is selected in the workbench.
 */
package lv.lu.mii.lx.compiler;

import java.io.ByteArrayInputStream;

import lv.lu.mii.lx.ui.LxPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageTwo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * New project wizard.
 * 
 * <p>Uses the Java project wizard pages with the project layout pane locked, and adds Lx-specific classpath entries,
 * compiler options, skeleton files and the Lx project nature to the created project.</p>
 */
public class NewLxProjectWizard extends BasicNewProjectResourceWizard {

    /**
     * The first wizard page in the main wizard page group.
     */
    private NewJavaProjectWizardPageOne fFirstPage;
    
    /**
     * The second wizard page in the main wizard page group.
     */
    private NewJavaProjectWizardPageTwo fSecondPage;
    
    /**
     * The wizard page that defines the Lx project layout for a project.
     */
    private final class NewLxProjectFirstPage extends NewJavaProjectWizardPageOne {
        /**
         * {@inheritDoc} The methods adjusts standard Java project layout
         * selection options to reflect Lx requirements.
         * 
         * <p>Disables the Java project layout panel and selects its second option.</p>
         */
        @Override
        protected Control createProjectLayoutControl(final Composite composite) {
            // The cast assumes the superclass returns a Group; any other control type would throw
            // a ClassCastException here.
            final Group layoutControl = (Group) super
                    .createProjectLayoutControl(composite);
            layoutControl.setEnabled(false);
            // position counts children from 1, so position 2 is the second child. Every child is
            // disabled, and if the second child is a Button it is selected, which fixes the layout
            // choice while the user cannot change it.
            int position = 1;
            for (final Control choice : layoutControl.getChildren()) {
                choice.setEnabled(false);
                if (position == 2 && choice instanceof Button) {
                    ((Button) choice).setSelection(true);
                }
                ++position;
            }
            return layoutControl;
        }
    }

    /**
     * The wizard page that defines the Lx project build path for a project.
     */
    private final class NewLxProjectSecondPage extends
            NewJavaProjectWizardPageTwo {

        /**
         * Binding this page to the first page lets it build its project from the settings chosen
         * there, which performFinish then reads back through fSecondPage.
         */
        public NewLxProjectSecondPage(final NewJavaProjectWizardPageOne mainPage) {
            super(mainPage);
        }

    }

    
    /* (non-Javadoc)
     * @see org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard#addPages()
     */
    @Override
    public void addPages() {
        // The null checks keep repeated calls from replacing pages already built, so both fields
        // keep pointing at the instances that performFinish later uses.
        if (fFirstPage == null) {
            fFirstPage = new NewLxProjectFirstPage();
        }
        addPage(fFirstPage);
        if (fSecondPage == null) {
            fSecondPage = new NewLxProjectSecondPage(fFirstPage);
        }
    }

    /** The wizard's configuration element. */
    private IConfigurationElement fConfigElement;    
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
     */
    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
        // Kept only so performFinish can pass it to updatePerspective.
        fConfigElement= config;
    }
    

    /* (non-Javadoc)
     * @see org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        // Working sets, perspective and selection are handled only when doPerformFinish returned
        // true, so a failed creation leaves the workbench as it was.
        final boolean res = doPerformFinish(); 
        if (res) {
            final IJavaProject javaProject= fSecondPage.getJavaProject();
            
            IWorkingSet[] workingSets= fFirstPage.getWorkingSets();
            if (workingSets.length > 0) {
                PlatformUI.getWorkbench().getWorkingSetManager().addToWorkingSets(javaProject, workingSets);
            }
                
            BasicNewProjectResourceWizard.updatePerspective(fConfigElement);
            
            selectAndReveal(fSecondPage.getJavaProject().getProject());
        }
        return res;
    }
    

    private void initializeLxProject(final IJavaProject javaProject, final IProgressMonitor monitor) throws CoreException {
        final IProject project = javaProject.getProject();
        
        // ADDING CLASSPATH ENTRIES
        // =============================================================================================================
        // =============================================================================================================
        // classpath entry 1: generated source code
        // check for existing source gen
        boolean containsSrcGen = false;
        // src-gen counts as present when any raw entry's last path segment equals the folder name;
        // in that case this first pass leaves the classpath unchanged.
        IClasspathEntry[] classpathEntries = javaProject.getRawClasspath();
        for (final IClasspathEntry classpathEntry : classpathEntries) {
            
            if (LxCompilerPluginConstants.SRC_GEN_FOLDER_NAME.equals(classpathEntry.getPath().lastSegment())) {
                containsSrcGen = true;
                break;
            }
        }
        
        if (!containsSrcGen) {
            // Entries are copied one slot to the right, leaving slot 0 free for the new entry.
            // Example: raw [JRE, src] becomes [null, JRE, src].
            final IClasspathEntry[] cpEntries = new IClasspathEntry[classpathEntries.length + 1];
            System.arraycopy(classpathEntries, 0, cpEntries, 1, classpathEntries.length);
            
            // This JDT puts the JRE container ahead of src, so src is first brought to slot 1.
            for (int i = 2; i < cpEntries.length; i++) {
                // The search starts at 2 because slot 1 already holds the original first entry. A
                // src found later moves into slot 1 and the entries before it shift right, so
                // [null, JRE, src] becomes [null, src, JRE].
                if ("src".equals(cpEntries[i].getPath().lastSegment())) {
                    final IClasspathEntry src = cpEntries[i];
                    System.arraycopy(cpEntries, 1, cpEntries, 2, i - 1);
                    cpEntries[1] = src;
                    break;
                }
            }
            
            // When slot 1 is src, src is copied to slot 0 and src-gen takes slot 1, giving [src,
            // src-gen, JRE]. Otherwise src-gen fills the free slot 0 and comes first.
            int index = 0;
            if ("src".equals(cpEntries[1].getPath().lastSegment())) {
                cpEntries[0] = cpEntries[1];
                index = 1;
            }
            final IFolder srcGenFolder = project.getFolder(LxCompilerPluginConstants.SRC_GEN_FOLDER_NAME);
            if (!srcGenFolder.exists()) {
                srcGenFolder.create(true, true, monitor);
            }
            // The entry path is workspace-absolute: the project's full path with the folder name
            // appended.
            final IClasspathEntry entry = JavaCore.newSourceEntry(project.getFullPath().append(LxCompilerPluginConstants.SRC_GEN_FOLDER_NAME));
            cpEntries[index] = entry;
            
            javaProject.setRawClasspath(cpEntries, monitor);
        }
        
        // classpath entry 2: Lx dynamic library container
        // check for existing Lx container entry
        boolean containsLxLib = false;
        // The classpath is reread because the first pass may have replaced it. The container is
        // matched by its exact path and, when missing, appended after all existing entries.
        classpathEntries = javaProject.getRawClasspath();
        for (final IClasspathEntry classpathEntry : classpathEntries) {
            if (LxCompilerPluginConstants.LX_CONTAINER.getPath().equals(classpathEntry.getPath())) {
                containsLxLib = true;
                break;
            }
        }
        
        if (!containsLxLib) {
            final IClasspathEntry[] cpEntries = new IClasspathEntry[classpathEntries.length + 1];
            System.arraycopy(classpathEntries, 0, cpEntries, 0, classpathEntries.length);
            cpEntries[classpathEntries.length] = LxCompilerPluginConstants.LX_CONTAINER;
            javaProject.setRawClasspath(cpEntries, monitor);
        }
        
        // =============================================================================================================
        // =============================================================================================================
        // SET COMPILER ERROR OPTIONS
        javaProject.setOption(JavaCore.COMPILER_PB_UNUSED_WARNING_TOKEN, JavaCore.IGNORE);
        // These options are set on this project only, making raw type references, unused imports
        // and unused @SuppressWarnings tokens ignored.
        javaProject.setOption(JavaCore.COMPILER_PB_RAW_TYPE_REFERENCE, JavaCore.IGNORE);
        javaProject.setOption(JavaCore.COMPILER_PB_UNUSED_IMPORT, JavaCore.IGNORE);
        
        // =============================================================================================================
        // =============================================================================================================
        // CREATE SKELETON
        // main source folder
        IClasspathEntry srcEntry = null;
        // classpathEntries still holds the array read for the container check, so it includes
        // src-gen but not the container. srcEntry ends as the first source entry other than
        // src-gen. If every source entry is src-gen, the continue leaves it holding the last one,
        // and with no source entry it stays null and the placeholder is skipped.
        for (final IClasspathEntry classpathEntry : classpathEntries) {
            if (classpathEntry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                srcEntry = classpathEntry;
                if (LxCompilerPluginConstants.SRC_GEN_FOLDER_NAME.equals(classpathEntry.getPath().lastSegment())) {
                    continue;
                }
                break;
            }
        }
        
        if (srcEntry != null) {
            // removeFirstSegments(1) drops the project name from the workspace path, giving a
            // folder relative to the project. Each dot-separated part of TRANSFORMATION_PACKAGE
            // then becomes one nested folder, created if missing.
            IFolder root = project.getFolder(srcEntry.getPath().removeFirstSegments(1));
            for (final String packageName : LxCompilerPluginConstants.TRANSFORMATION_PACKAGE.split("\\.")) {
                root = root.getFolder(packageName);
                if (!root.exists()) {
                    root.create(true, true, null);
                }
            }
            final IFile file = root.getFile("UserCodePlaceHolder.java");
            if (!file.exists()) {
                // getBytes uses the platform default charset; an existing file of this name is
                // left as it is.
                file.create(new ByteArrayInputStream(getPlaceholderText().getBytes()), true, monitor);
            }
        }
        
        // meta-model
        String metamodelName = project.getName();
        // Characters other than ASCII letters, digits and underscore become underscores, and a
        // name starting with a digit gets a leading underscore. Example: project 2nd-demo gives
        // _2nd_demo, so the file is _2nd_demo.mm.
        metamodelName = metamodelName.replaceAll("[^a-zA-Z0-9_]", "_");
        if (!metamodelName.substring(0, 1).matches("[a-zA-Z_]")) {
            metamodelName = "_" + metamodelName;
        }
        metamodelName += ".mm";
        final IFile metamodel = project.getFile(metamodelName);
        if (!metamodel.exists()) {
            final String contents = "MMDefStart;\r\n" + 
                                    "\r\n" + 
                                    "MMDefEnd;\r\n";
            metamodel.create(new ByteArrayInputStream(contents.getBytes()), true, monitor);
        }
        
        // main transformation
        String transformationName = project.getName();
        // This applies the same sanitising as the meta-model name, without the .mm suffix. For
        // 2nd-demo the file is _2nd_demo.lx, it declares transformation _2nd_demo, and its useMM
        // line names _2nd_demo.mm.
        transformationName = transformationName.replaceAll("[^a-zA-Z0-9_]", "_");
        if (!transformationName.substring(0, 1).matches("[a-zA-Z_]")) {
            transformationName = "_" + transformationName;
        }
        final IFile transformation = project.getFile(transformationName + ".lx");
        if (!transformation.exists()) {
            final String contents = "transformation " + transformationName + ";\r\n" +
                                    "\r\n" + 
                                    "useMM \"" + metamodelName + "\";\r\n" + 
                                    "\r\n" + 
                                    "main procedure main();\r\n" + 
                                    "begin;\r\n" + 
                                    "\r\n" + 
                                    "end;\r\n" + 
                                    "\r\n" + 
                                    "endTransformation;\r\n";
            transformation.create(new ByteArrayInputStream(contents.getBytes()), true, monitor);
        }
        
        // output folder
        final IFolder outputFolder = project.getFolder("output");
        if (!outputFolder.exists()) {
            outputFolder.create(true, true, monitor);
        }
        
        // META-INF folder for manifest file
        final IFolder metaFolder = project.getFolder("META-INF");
        if (!metaFolder.exists()) {
            metaFolder.create(true, true, null);
        }
        
        // manifest file
        final IFile manifestFile = metaFolder.getFile("MANIFEST.MF");
        if (!manifestFile.exists()) {
            // Main-Class joins the package with the sanitised transformation name, for example
            // TRANSFORMATION_PACKAGE followed by ._2nd_demo. The Main-Procedure line has no
            // trailing newline.
            final String contents = "Main-Class: " + LxCompilerPluginConstants.TRANSFORMATION_PACKAGE + "." + transformationName + "\n" + 
                                    "Main-Procedure: " + LxCompilerPluginConstants.MAIN_PROCEDURE;
            manifestFile.create(new ByteArrayInputStream(contents.getBytes()), true, monitor);
        }
        
        // =============================================================================================================
        // =============================================================================================================
        // ASSIGN NATURE
        
        final IProjectDescription desc = project.getDescription();
        // Existing natures are shifted one slot so the Lx nature id sits first, and setDescription
        // writes the new list back to the project.
        final String[] natureIDs = desc.getNatureIds();
        final String[] newNatureIDs = new String[natureIDs.length + 1];
        System.arraycopy(natureIDs, 0, newNatureIDs, 1, natureIDs.length);
        newNatureIDs[0] = "lv.lu.mii.lx.compiler.nature";
        desc.setNatureIds(newNatureIDs);
        project.setDescription(desc, monitor);
    }
    
    /**
     * Returns the fixed source of the Java class written into the transformation package folder.
     * Its package line is hard-coded rather than built from TRANSFORMATION_PACKAGE.
     */
    private String getPlaceholderText() {
        final StringBuilder sb = new StringBuilder();
        
        sb.append("package lv.lu.mii.lx.transformation;\r\n"
                + "\r\n"
                + "import lv.lu.mii.lx.repository.ILxModelRepository;\r\n"
                + "\r\n"
                + "/**\r\n"
                + " * This is a place-holder for external (Java) function definitions\r\n"
                + " * that can be called from Lx programs.\r\n"
                + " */\r\n"
                + "public class UserCodePlaceHolder {\r\n"
                + "\r\n"
                + "    @SuppressWarnings(\"unused\")\r\n"
                + "    private final ILxModelRepository<?, ?, ?> repo;\r\n"
                + "\r\n"
                + "    public UserCodePlaceHolder(final ILxModelRepository<?, ?, ?> repo) {\r\n"
                + "        this.repo = repo;\r\n"
                + "    }\r\n"
                + "\r\n"
                + "}\r\n");
        
        return sb.toString();
    }
    
    /**
     * Creates the Java project and initializes its Lx-specific contents.
     * @return Operation execution status (true if successful, false otherwise).
     */
    public boolean doPerformFinish() {
        try { 
            // A NullProgressMonitor is used for every step, so no progress or cancellation reaches
            // the wizard dialog.
            final IProgressMonitor monitor = new NullProgressMonitor();
            
            // The second page must create the Java project first, because initializeLxProject
            // reads that project and its raw classpath.
            this.fSecondPage.performFinish(monitor);
            
            this.initializeLxProject(this.fSecondPage.getJavaProject(), monitor);
            
            return true;
        } catch (final CoreException e) {
            // A CoreException from either step is logged and shown to the user. Returning false
            // makes performFinish skip the working set, perspective and selection steps. An
            // InterruptedException also returns false, but without any message.
            LxPlugin.log(e);
            LxPlugin.displayErrorMessage(this.getShell(), "Problems occured while creating the project. See log for details.");
            return false;
        } catch (final InterruptedException e) {
            return false;
        }
    }
    
}

/*
 * Sets up a workspace Java project named "i4jdev" with two working copies, Completion.java and
 * CompletionStatic.java, in package "code". The working copies report problems through one shared
 * ProblemRequestor. A caller runs createWorkingCopies first, then configureClasspath, which sets
 * the JRE container, the libraries and the source level and runs a full build; writeUnits and
 * applySource then move unit source to disk. The object also holds the import and snippet lists
 * that the completion code reads. Each of these methods relies on createWorkingCopies having set
 * javaProject and the two units.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.Snippet;
import com.welneria.codeeditor.completion2.LibraryEntry;
import com.welneria.framework.util.Platform;
import com.install4j.api.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;

public class CompilerProject {
    /**
     * Every unit created through workingCopyOwner reports to this single instance, so problems
     * from both working copies arrive here.
     */
    private ProblemRequestor problemRequestor = new ProblemRequestor();

    /**
     * Working copy of code/Completion.java; null until createWorkingCopies has run.
     */
    private ICompilationUnit completionUnit;

    /**
     * Working copy of code/CompletionStatic.java; applySource replaces its content and commits it.
     */
    private ICompilationUnit staticUnit;

    private IJavaProject javaProject;

    /**
     * Canonical JVM directory from the last resolution, compared in configureClasspath so an
     * unchanged JVM keeps its existing container entry.
     */
    private File lastJvmLocation;

    /**
     * Starts at 8 and is replaced only when resolveJreEntry finds an AbstractVMInstall, so a
     * reused container keeps the previously parsed version.
     */
    private int javaVersion = 8;

    private WorkingCopyOwner workingCopyOwner = new WorkingCopyOwner() {

        @Override
        public IProblemRequestor getProblemRequestor(ICompilationUnit unit) {
            return problemRequestor;
        }
    };

    private List<String> imports;

    private List<Snippet> templates;


    public ICompilationUnit getCompletionUnit() {
        return completionUnit;
    }

    public ProblemRequestor getProblemRequestor2() {
        return problemRequestor;
    }

    /**
     * Opens the project lazily, but createWorkingCopies throws IllegalStateException once
     * javaProject is set, so calling this first rules out createWorkingCopies.
     */
    public IJavaProject getJavaProject() throws Exception {
        if (javaProject == null) {
            javaProject = openJavaProject();
        }
        return javaProject;
    }

    public int getJavaVersion() {
        return javaVersion;
    }

    public WorkingCopyOwner getWorkingCopyOwner() {
        return workingCopyOwner;
    }

    /**
     * Reuses the workspace project if it exists, otherwise creates it, and adds the Java nature
     * only when it is absent, so repeated calls just reopen the same project.
     */
    private IJavaProject openJavaProject() throws CoreException, IOException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("i4jdev");
        if (!project.exists()) project.create(null);
        project.open(null);
        if (!project.hasNature(JavaCore.NATURE_ID)) {
            addNature(project, JavaCore.NATURE_ID, null);
        }
        IJavaProject javaProj = JavaCore.create(project);
        javaProj.open(null);
        return javaProj;
    }

    /**
     * Appends the nature after the existing ones, e.g. ["a"] becomes ["a", nature]; it does not
     * check for duplicates, which the caller guards with hasNature. A failure in setDescription is
     * printed and the method returns normally.
     */
    private void addNature(IProject project, String nature, IProgressMonitor monitor) throws CoreException {
        final IProjectDescription description = project.getDescription();
        final String[] natureIds = description.getNatureIds();
        final String[] newNatureIds = new String[natureIds.length + 1];
        System.arraycopy(natureIds, 0, newNatureIds, 0, natureIds.length);
        newNatureIds[natureIds.length] = nature;
        description.setNatureIds(newNatureIds);
        try {
            project.setDescription(description, IResource.FORCE, monitor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createWorkingCopies() {
        try {
            if (javaProject != null) throw new IllegalStateException();
            javaProject = openJavaProject();
            // Takes the first package fragment root and creates package "code" there with force
            // set; an empty root array throws ArrayIndexOutOfBoundsException here.
            IPackageFragment fragment = javaProject.getAllPackageFragmentRoots()[0].createPackageFragment("code", true, null);
            staticUnit = fragment.getCompilationUnit("CompletionStatic.java").getWorkingCopy(workingCopyOwner, null);
            completionUnit = fragment.getCompilationUnit("Completion.java").getWorkingCopy(workingCopyOwner, null);
        } catch (CoreException | IOException e) {
            // Checked Eclipse and I/O failures surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public void configureClasspath(List<LibraryEntry> list, File jvmLocation, String javaVersion) throws Exception {
        // The classpath is laid out as index 0 source folder, index 1 JRE container, then one
        // library entry per list item in order; three libraries give an array of five.
        IClasspathEntry[] newEntries = new IClasspathEntry[2 + list.size()];
        newEntries[0] = javaProject.getRawClasspath()[0];  // default source location
        // Canonicalizing lets two spellings of the same directory, such as one through a symlink,
        // compare equal to lastJvmLocation.
        jvmLocation = jvmLocation.getCanonicalFile();
        // The first call, with lastJvmLocation null, always resolves; later calls reuse entry 1
        // only for the same JVM and when the raw classpath already has that slot.
        if (jvmLocation.equals(lastJvmLocation) && javaProject.getRawClasspath().length > 1) {
            newEntries[1] = javaProject.getRawClasspath()[1];  // java container
        } else {
            lastJvmLocation = jvmLocation;
            newEntries[1] = resolveJreEntry(jvmLocation);
        }
        for (int i = 0; i < list.size(); i++) {
            File source = list.get(i).getSourceFile();
            // Library and source attachment use absolute paths; a null source file gives an entry
            // without an attachment.
            newEntries[i + 2] = JavaCore.newLibraryEntry(new Path(list.get(i).getLibrary().getAbsoluteFile().toString()),
                    source == null ? null : new Path(source.getAbsoluteFile().toString()), null);
        }
        // The parameter javaVersion shadows the field, so the string argument sets the compiler
        // source and compliance levels while the field comes from the resolved VM.
        javaProject.setOption(JavaCore.COMPILER_SOURCE, javaVersion);
        javaProject.setOption(JavaCore.COMPILER_COMPLIANCE, javaVersion);

        // Replaces the whole raw classpath, then forces a full build so the new JRE and libraries
        // take effect for the units.
        javaProject.setRawClasspath(newEntries, null);
        //force complete build
        javaProject.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
    }

    private IClasspathEntry resolveJreEntry(File jvmLocation) throws IOException {
        // On macOS a directory not already named Home gets Home appended, e.g. /x/jdk/Contents
        // becomes /x/jdk/Contents/Home.
        if (Util.isMacOS() && !jvmLocation.getName().equals("Home")) {
            jvmLocation = new File(jvmLocation, "Home");
        }
        IPath candidatePath = new Path(jvmLocation.getAbsolutePath());
        // A one-segment path switches to its jre subdirectory.
        if (candidatePath.segmentCount() == 1) {
            candidatePath = new Path(new File(jvmLocation, "jre").getAbsolutePath());
        }
        // Looks up an already registered VM by install location; only when none matches is a new
        // one registered below.
        IVMInstall vmInstall = JavaRuntime.getVMInstall(candidatePath);
        if (vmInstall == null) {
            // Falls back to the first install type but takes the last type whose class name ends
            // with StandardVMType.
            IVMInstallType[] vmInstallTypes = JavaRuntime.getVMInstallTypes();
            IVMInstallType vmInstallType = vmInstallTypes[0];
            for (IVMInstallType type : vmInstallTypes) {
                if (type.getClass().getName().endsWith("StandardVMType")) {
                    vmInstallType = type;
                }
            }
            // The id comes from uniqueVmName, while the display name is "i4j " plus the directory
            // name, with a counter added until free, e.g. "i4j jdk" taken gives "i4j jdk 1", then
            // "i4j jdk 2".
            VMStandin vm = new VMStandin(vmInstallType, uniqueVmName(vmInstallType));
            jvmLocation = jvmLocation.getCanonicalFile();
            String name = "i4j " + jvmLocation.getName();
            String appendix = name;
            int j = 1;
            while (vmInstallType.findVMInstallByName(appendix) != null) {
                appendix = name + " " + (j++);
            }
            name = appendix;
            vm.setName(name);
            vm.setInstallLocation(jvmLocation);
            vmInstall = vm.convertToRealVM();
        }
        // Only AbstractVMInstall exposes a version string; it is parsed into the int field, which
        // is otherwise left unchanged.
        if (vmInstall instanceof AbstractVMInstall vi) {
            String jv = vi.getJavaVersion();
            javaVersion = Platform.parseJavaVersion(jv);
        }
        return JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(vmInstall));
    }

    /**
     * Uses the current time in milliseconds as the id; if an install already has it, the loop
     * reads the clock again until a free value appears.
     */
    private String uniqueVmName(IVMInstallType vmInstallType) {
        String name;
        do {
            name = String.valueOf(System.currentTimeMillis());
        } while (vmInstallType.findVMInstall(name) != null);
        return name;
    }

    public void writeUnits() throws Exception {
        // write the source to the "code" package and store the units
        writeUnit(completionUnit, "code.Completion");
        writeUnit(staticUnit, "code.CompletionStatic");
    }

    private void writeUnit(ICompilationUnit unit, String qualifiedName) throws CoreException, IOException {
        // The qualified name maps onto a path under the project location, e.g. "code.Completion"
        // becomes <project>/code/Completion.java, and mkdirs creates the package directory.
        File file = javaProject.getProject().getLocation().append(qualifiedName.replace(".", "/") + ".java").toFile();
        file.getParentFile().mkdirs();
        // Saves the working copy's current buffer, which may differ from the committed file, and
        // writes it as UTF-8.
        String source = unit.getSource();
        Files.writeString(file.toPath(), source);
        // A refresh is needed so the workspace notices files changed directly on disk.
        javaProject.getProject().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
    }

    public void applySource(String source) throws Exception {
        // UnitUtil puts the source into the static working copy, and the forced commit then writes
        // it to the underlying file even if that file changed.
        UnitUtil.applyTo(staticUnit, source, this);
        staticUnit.commitWorkingCopy(true, null);
    }

    /**
     * Stored by reference; ProposalRequestor turns it into favorite references, so it must be set
     * before completion runs.
     */
    public void setImports(List<String> imports) {
        this.imports = imports;
    }

    public List<String> getImports() {
        return imports;
    }

    /**
     * collectProposals iterates this list at statement starts, so it must be non-null by then.
     */
    public void setTemplates(List<Snippet> templates) {
        this.templates = templates;
    }

    public List<Snippet> getTemplates() {
        return templates;
    }
}

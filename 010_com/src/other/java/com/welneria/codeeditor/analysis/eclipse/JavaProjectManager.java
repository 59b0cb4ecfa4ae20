/*
 * Owns one Eclipse workspace Java project and two working-copy compilation units used for code
 * completion. initialize opens or creates the project, adds the Java nature and creates the
 * package code with the units Completion and CompletionStatic, both owned by a WorkingCopyOwner
 * that reports problems to the shared ProblemCollector. configureClasspath then sets the JRE
 * container, library entries and compiler level and runs a full build. applySource writes new
 * content into the static unit and commits it, while writeSources saves both units to the project
 * folder. initialize must run before the other methods, since they use the project and units
 * without null checks.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.AnalysisItem;
import com.welneria.codeeditor.editor.LibraryEntry;
import com.welneria.framework.util.JavaVersions;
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

public class JavaProjectManager {
  private ICompilationUnit completionUnit;
  private ICompilationUnit staticCompletionUnit;
  /**
   * The same collector is returned by the working-copy owner below, so problems from both units
   * collect here.
   */
  private ProblemCollector problemRequestor = new ProblemCollector();
  private IJavaProject javaProject;
  private File jvmHome;
  /**
   * Stays 8 until resolveJreEntry reads a version from an AbstractVMInstall.
   */
  private int javaVersion = 8;
  private WorkingCopyOwner workingCopyOwner = new WorkingCopyOwner() {
    @Override
    public IProblemRequestor getProblemRequestor(ICompilationUnit unit) {
      return problemRequestor;
    }
  };

  private List<String> importNames;
  private List<AnalysisItem> results;

  public ICompilationUnit getCompletionUnit() {
    return completionUnit;
  }

  public ProblemCollector getProblemRequestor2() {
    return problemRequestor;
  }

  /**
   * Opens the project lazily when initialize has not run; the units stay null in that case.
   */
  public IJavaProject getJavaProject() throws Exception {
    if (javaProject == null) {
      this.javaProject = openWorkspaceProject();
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
   * Reuses the named workspace project if it exists, otherwise creates it, then ensures the Java
   * nature before opening it as a Java project.
   */
  private IJavaProject openWorkspaceProject() throws CoreException, IOException {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("i4jdev");
    if (!project.exists()) {
      project.create(null);
    }
    project.open(null);

    if (!project.hasNature(JavaCore.NATURE_ID)) {
      addNature(project, JavaCore.NATURE_ID, null);
    }

    IJavaProject javaProject = JavaCore.create(project);
    javaProject.open(null);
    
    return javaProject;
  }
  
  /**
   * Appends the nature to the existing list, so earlier natures are kept. A failure from
   * setDescription is printed and not rethrown, so the caller continues without the nature.
   */
  private void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
    IProjectDescription description = project.getDescription();
    String[] prevNatures = description.getNatureIds();

    String[] newNatures = new String[prevNatures.length + 1];
    System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
    newNatures[prevNatures.length] = natureId;

    description.setNatureIds(newNatures);
    try {
      project.setDescription(description, IResource.FORCE, monitor);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Throws IllegalStateException if the project was already opened, including lazily through
   * getJavaProject, so it can run only once.
   */
  public void initialize() {
    try {
      if (javaProject != null) {
        throw new IllegalStateException();
      }
      this.javaProject = openWorkspaceProject();
      
      // Uses the first package fragment root of the project; the working copies are created under
      // the owner so their problems reach problemRequestor.
      IPackageFragment packageFragment = javaProject.getAllPackageFragmentRoots()[0].createPackageFragment("code", true, null);
      staticCompletionUnit = packageFragment.getCompilationUnit("CompletionStatic.java").getWorkingCopy(workingCopyOwner, null);
      completionUnit = packageFragment.getCompilationUnit("Completion.java").getWorkingCopy(workingCopyOwner, null);
    } catch (CoreException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void configureClasspath(List<LibraryEntry> libraryEntries, File javaHome, String version) throws Exception {
    // Slot 0 keeps the current first raw entry, slot 1 holds the JRE container and the libraries
    // follow from slot 2.
    IClasspathEntry[] entries = new IClasspathEntry[2 + libraryEntries.size()];
    entries[0] = javaProject.getRawClasspath()[0];
    
    javaHome = javaHome.getCanonicalFile();
    // The JRE entry is reused only when the canonical home is unchanged and the classpath already
    // has a second entry; otherwise a new entry is resolved and jvmHome is updated.
    if (javaHome.equals(jvmHome) && javaProject.getRawClasspath().length > 1) {
      entries[1] = javaProject.getRawClasspath()[1];
    } else {
      jvmHome = javaHome;
      entries[1] = resolveJreEntry(javaHome);
    }

    for (int i = 0; i < libraryEntries.size(); i++) {
      File path = libraryEntries.get(i).getSourceFile();
      // A library without a source file gets no source attachment.
      entries[i + 2] = JavaCore.newLibraryEntry(
          new Path(libraryEntries.get(i).getFile().getAbsoluteFile().toString()),
          path == null ? null : new Path(path.getAbsoluteFile().toString()),
          null
      );
    }

    // Source and compliance levels are both set from the same version string.
    javaProject.setOption(JavaCore.COMPILER_SOURCE, version);
    javaProject.setOption(JavaCore.COMPILER_COMPLIANCE, version);

    javaProject.setRawClasspath(entries, null);

    // A full build runs after every classpath change.
    javaProject.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
  }

  private IClasspathEntry resolveJreEntry(File jvmHome) throws IOException {
    // On macOS a home that is not already named Home gets Home appended, e.g. a path ending in
    // jdk.jdk/Contents becomes jdk.jdk/Contents/Home.
    if (Util.isMacOS()) {
      if (!jvmHome.getName().equals("Home")) {
        jvmHome = new File(jvmHome, "Home");
      }
    }

    Path path = new Path(jvmHome.getAbsolutePath());
    // A path of one segment, such as /opt, is replaced by its jre subfolder, giving /opt/jre.
    if (path.segmentCount() == 1) {
      path = new Path(new File(jvmHome, "jre").getAbsolutePath());
    }

    // When no VM is registered at the path, a new one is registered below.
    IVMInstall vm = JavaRuntime.getVMInstall(path);
    if (vm == null) {
      IVMInstallType[] vmInstallTypes = JavaRuntime.getVMInstallTypes();
      IVMInstallType vmInstall = vmInstallTypes[0];
      // The last install type whose class name ends with StandardVMType wins; without one, the
      // first type is used.
      for (IVMInstallType vmInstallType : vmInstallTypes) {
        if (vmInstallType.getClass().getName().endsWith("StandardVMType")) {
          vmInstall = vmInstallType;
        }
      }

      VMStandin vmStandin = new VMStandin(vmInstall, uniqueVmName(vmInstall));

      File canonical = jvmHome.getCanonicalFile();
      String name = "i4j " +  canonical.getName();
      int counter = 1;
      // Finds a free display name by adding a counter, e.g. a home named jdk17 gives "i4j jdk17",
      // then "i4j jdk17 1", "i4j jdk17 2".
      while (vmInstall.findVMInstallByName(name) != null) {
        name = "i4j " + canonical.getName() + " " + (counter++);
      }
      vmStandin.setName(name);

      vmStandin.setInstallLocation(canonical);
      vm = vmStandin.convertToRealVM();
    }

    // The stored major version changes only for this VM class; other VMs leave javaVersion
    // unchanged.
    if (vm instanceof AbstractVMInstall) {
      javaVersion = JavaVersions.toMajorVersion(((AbstractVMInstall) vm).getJavaVersion());
    }

    return JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(vm));
  }

  /**
   * Uses the current time in milliseconds as the id and reads the clock again until no VM of this
   * type has that id.
   */
  private String uniqueVmName(IVMInstallType vmInstall) {
    String name;
    do {
      name = String.valueOf(System.currentTimeMillis());
    } while (vmInstall.findVMInstall(name) != null);
    return name;
  }

  public void writeSources() throws Exception {
    writeUnitToDisk(completionUnit, "code.Completion");
    writeUnitToDisk(staticCompletionUnit, "code.CompletionStatic");
  }

  private void writeUnitToDisk(ICompilationUnit computeUnit, String className) throws CoreException, IOException {
    // Dots in the class name become folders under the project location, so code.Completion is
    // written to code/Completion.java.
    File file = javaProject.getProject().getLocation().append(className.replace(".", "/") + ".java").toFile();
    file.getParentFile().mkdirs();

    String source = computeUnit.getSource();
    Files.writeString(file.toPath(), source);

    // The refresh lets the workspace see the files written outside it.
    javaProject.getProject().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
  }

  public void applySource(String content) throws Exception {
    CompletionApplier.updateSource(staticCompletionUnit, content, this);
    // The commit makes the new content of the static unit part of the project, not only of the
    // working copy.
    staticCompletionUnit.commitWorkingCopy(true, null);
  }

  public void setImportNames(List<String> importNames) {
    // The list is stored as given, without a copy; the same holds for setResults.
    this.importNames = importNames;
  }

  public List<String> getImportNames() {
    return importNames;
  }

  public void setResults(List<AnalysisItem> results) {
    this.results = results;
  }

  public List<AnalysisItem> getResults() {
    return results;
  }
}

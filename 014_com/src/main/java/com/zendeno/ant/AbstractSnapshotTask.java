package com.zendeno.ant;

import com.zendeno.buildtools.InvalidConfigException;
import com.zendeno.buildtools.ExecutableTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.types.FileSet;

/**
 * The abstract {@link Task} for tasks which operate on snapshots: "analyze",
 * "export", "compare".
 *
 */
public abstract class AbstractSnapshotTask extends Task {

  private String obfuscator;

  private File mappingFile;

  @Override
  public void init() throws BuildException {
    super.init();

    AntSupport.checkAntVersion();
  }

  public void setObfuscator(final String obfuscator) {
    this.obfuscator = obfuscator;
  }

  public void setMappingFile(final File mappingFile) {
    this.mappingFile = mappingFile;
  }

  @Override
  public void execute() throws BuildException {
    super.execute();
    try {
      final ExecutableTask config = createConfig(AntSupport.getDistDir(), obfuscator, mappingFile);
      Execute.runCommand(this, config.buildCommandLine());
    } catch (final InvalidConfigException e) {
      // The config exception is kept as the cause, so its stack trace shows in the build output.
      throw new BuildException(e);
    }
  }

  protected abstract ExecutableTask createConfig(File libDir,
      String obfuscator, File mappingFile);

  protected List<File> getSnapshotFiles(final List<FileSet> filesets) {
    List<File> snapshotFiles = new ArrayList<File>();
    for (FileSet fs : filesets) {
      // getIncludedFiles returns paths relative to the fileset's base directory, which is why the
      // next step resolves each one against fs.getDir.
      String[] filenames = fs.getDirectoryScanner(getProject()).getIncludedFiles();
      for (String filename : filenames) {
        File snapshotFile = new File(fs.getDir(getProject()), filename);
        // A missing file stops the build with its full path; an empty filesets list just yields an
        // empty result.
        if (!snapshotFile.exists()) {
          throw new BuildException("snapshot file " + snapshotFile + " does not exist");
        }
        snapshotFiles.add(snapshotFile);
      }
    }
    return snapshotFiles;
  }

}

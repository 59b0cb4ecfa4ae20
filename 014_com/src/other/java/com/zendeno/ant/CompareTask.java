/*
 * Ant task that compares snapshots named by nested filesets. Each nested comparison element
 * becomes an export part, and sortByTime is an extra switch. All of these, with the inherited
 * export settings, go into an e configuration at execution.
 */
package com.zendeno.ant;

import com.zendeno.buildtools.e;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.FileSet;

public class CompareTask extends AbstractExportTask {

  private boolean sortByTime;

  private List<FileSet> filesets;

  public CompareTask() {
    sortByTime = false;
    filesets = new ArrayList<FileSet>();
  }

  public void addFileset(final FileSet fileset) {
    filesets.add(fileset);
  }

  public void setSortByTime(final boolean sortByTime) {
    this.sortByTime = sortByTime;
  }

  public void addConfiguredComparison(final ExportPart exportPart) {
    getExportParts().add(exportPart);
  }

  @Override
  protected e createConfig(final File libDir,
      final String obfuscator, final File mappingFile, final boolean ignoreErrors,
      final String csvSeparator, final List<com.zendeno.buildtools.a.a_2> parts) {
    // Snapshot files resolve only here, at execution, so a missing file fails the build then.
    return new e(libDir, obfuscator, mappingFile, ignoreErrors, csvSeparator, parts,
        sortByTime, getSnapshotFiles(filesets));
  }

}

/*
 * Ant task that exports a single snapshot file. It takes an optional session id and one export
 * part per nested view element, and passes them with the inherited export settings into an f
 * configuration.
 */
package com.zendeno.ant;

import com.zendeno.buildtools.f;

import java.io.File;
import java.util.List;

/**
 * The ant {@link org.apache.tools.ant.Task} which allows the user to export snapshots.
 *
 */
public class ExportTask extends AbstractExportTask {

  private String sessionId;

  private File snapshotFile;

  public ExportTask() {
    // Both sessionId and snapshotFile stay null unless set and are passed on without any check
    // here.
    sessionId = null;
  }

  public void setSnapshotFile(final File snapshotFile) {
    this.snapshotFile = snapshotFile;
  }

  public void setSessionId(final String sessionId) {
    this.sessionId = sessionId;
  }

  public void addConfiguredView(final ExportPart exportPart) {
    getExportParts().add(exportPart);
  }

  @Override
  protected f createConfig(final File libDir,
      final String obfuscator, final File mappingFile, final boolean ignoreErrors,
      final String csvSeparator, final List<com.zendeno.buildtools.a.a_2> parts) {
    return new f(libDir, obfuscator, mappingFile, ignoreErrors, csvSeparator, parts,
        sessionId, snapshotFile);
  }

}

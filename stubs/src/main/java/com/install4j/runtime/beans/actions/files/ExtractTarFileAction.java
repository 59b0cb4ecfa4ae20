// Stand-in for the installer runtime's com.install4j.runtime.beans.actions.files.ExtractTarFileAction (not the real product): only the members this project calls.
package com.install4j.runtime.beans.actions.files;

import java.io.File;
import java.io.IOException;

/**
 * The project only uses the symbolic link callback of the installer's archive extraction.
 */
public class ExtractTarFileAction {

    private ExtractTarFileAction() {
    }

    /**
     * Creates a symbolic link found in an archive.
     */
    public interface SymlinkHandler {
        void handle(String linkTarget, File linkFile) throws IOException;
    }
}

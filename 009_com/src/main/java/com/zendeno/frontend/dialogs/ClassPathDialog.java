/*
 * Specializes a path list editor for class path entries. The root directory used for relative
 * paths is one static value shared by every instance; in screencast mode it is filled in lazily
 * with the canonical working directory. Pasting from the clipboard asks for a suppressible
 * confirmation first, and reports when nothing was added. Each chosen file passes through the base
 * conversion and then AgentSupport normalization.
 */
package com.zendeno.frontend.dialogs;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.MessageOption;
import com.welneria.framework.gui.paths.editor.PathListEditor;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.attach.AgentSupport;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Resources;
import com.zendeno.model.settings.AlertKind;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JDialog;

public abstract class ClassPathDialog extends PathListEditor {
  /**
   * Static, so a root chosen in one editor is seen by all others; it stays null until it is set or
   * lazily computed.
   */
  private static File rootDirectory = null;

  protected ClassPathDialog(JDialog jDialog) {
    super(jDialog);
  }

  protected ClassPathDialog(JDialog jDialog, List<String> list) {
    super(jDialog, list);
  }

  @Override
  protected File getRootDirectory() {
    // in screencast mode, relative paths start from the working directory
    if (rootDirectory == null && FrontendApplication.isScreencast()) {
      // If canonicalizing fails, the stack trace is printed and the root stays null, so the next
      // call tries again.
      try {
        rootDirectory = new File(".").getCanonicalFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return rootDirectory;
  }

  @Override
  protected void setRootDirectory(File file) {
    rootDirectory = file;
  }

  @Override
  public boolean pasteFromClipboard() {
    boolean pasted = false;
    // Declining, or a suppressed "no" answer, skips the paste entirely and returns false.
    if (Resources.showSuppressibleConfirm(getDialogParent(), FrontendMessages.getMessage("parse.clipboard.alert"), FrontendMessages.getMessage("parse.clipboard.message"), MessageOption.YES, MessageOption.NO, 3,
        AlertKind.PARSE_PATH_WARNING).isConfirmed()) {
      pasted = super.pasteFromClipboard();
      // A false result from the base paste means no usable new path was found, as the fallback
      // text explains.
      if (!pasted) {
        Resources.showMessage(getDialogParent(), FrontendMessages.getMessage("no.class.path.entries.alert"),
                            FrontendMessages.getText("no.class.path.entries.message", "No valid path that is not already contained in the list\ncould be found on the system clipboard."), 0);
      }
    }
    return pasted;
  }

  @Override
  protected File chooseRootDirectory() {
    DirectoryChooser directoryChooser = DirectoryChooser.create().parent(getDialogParent());
    directoryChooser.title(FrontendMessages.getMessage("choose.root.for.relative.paths.title"));
    // A cancelled chooser or a null selection falls back to the base class's choice.
    if (directoryChooser.select()) {
      File dir = directoryChooser.getSelectedDirectory();
      if (dir != null)
        return dir;
    }
    return super.chooseRootDirectory();
  }

  @Override
  protected File convertFile(File file) {
    return AgentSupport.normalizeFile(super.convertFile(file));
  }
}

package com.zendeno.frontend.settings;

import com.welneria.framework.gui.DialogButtons;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.gui.list.file.FileListEditor;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.attach.AgentJar;
import com.zendeno.settings3.Feature;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JDialog;

/**
 * List editor for paths.
 */
public abstract class PathListEditor extends FileListEditor
{
  /** cached root for relative paths */
  private static File cachedDirectory = null;


  /**
   * Creates a new instance.
   * @param parent the parent
   */
  protected PathListEditor(JDialog parent)
  {
    super(parent);
  }


  /**
   * Creates a new instance.
   * @param parent the parent
   * @param listData the initial list data
   */
  protected PathListEditor(JDialog parent, List<String> listData)
  {
    super(parent, listData);
  }


  /**
   * Overwritten to return the cached root for relative paths.
   * @return the root directory, or <code>null</code>
   */
  @Override
  protected File getRelativeRoot()
  {
    // This is static, so one root is shared by all path editors, and a root chosen in one applies
    // to all. It is filled lazily only while unset and only when the working directory is used. On
    // IOException it stays null and is retried on the next call.
    if (cachedDirectory == null && FrontendApplication.useWorkingDirectory()) {
      try {
        cachedDirectory = new File(".").getCanonicalFile();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    return cachedDirectory;
  }


  /**
   * Overwritten to cache the root directory for relative paths.
   */
  @Override
  protected void setRelativeRoot(File directory)
  {
    // Passing null clears the shared root, so the next getRelativeRoot may fall back to the
    // working directory again.
    cachedDirectory = directory;
  }


  /**
   * Parses paths from the clipboard after the user has confirmed it.
   * @return whether paths were added
   */
  @Override
  public boolean pasteFromClipboard()
  {
    boolean handled = false;
    // The clipboard is parsed only after an affirmative answer. Declining returns false without
    // any further message.
    if (DialogUtil.confirm(getParentComponent(), FrontendMessages.getMessage("parse.clipboard.alert"), FrontendMessages.getMessage("parse.clipboard.message"), DialogButtons.YES, DialogButtons.NO, 3, Feature.PARSE_PATH_WARNING).isAffirmative()) {
      handled = super.pasteFromClipboard();
      // The message is shown only when the user agreed but nothing new could be added.
      if (!handled)
        DialogUtil.showMessage(getParentComponent(), FrontendMessages.getMessage("no.class.path.entries.alert"), FrontendMessages.getText("no.class.path.entries.message", "No valid path that is not already contained in the list\ncould be found on the system clipboard."),
                               0);
    }
    return handled;
  }


  /**
   * Overwritten to let the user choose the root directory for relative paths.
   * @return the root directory
   * @see #getRelativeRoot()
   */
  @Override
  protected File selectRelativeRoot()
  {
    DirectoryChooser chooser = DirectoryChooser.create().parent(getParentComponent()).title(FrontendMessages.getMessage("choose.root.for.relative.paths.title"));
    if (chooser.select()) {
      File directory = chooser.getSelectedDirectory();
      // A cancelled chooser or a null selection falls back to the superclass behaviour.
      if (directory != null)
        return directory;
    }
    return super.selectRelativeRoot();
  }


  /**
   * Returns the resolved file for <code>file</code>.
   * @param file the file to get the corresponding file for
   * @return the corresponding file
   */
  @Override
  protected File resolveFile(File file)
  {
    // The superclass resolution runs first, and AgentJar maps its result.
    return AgentJar.resolveFile(super.resolveFile(file));
  }

}

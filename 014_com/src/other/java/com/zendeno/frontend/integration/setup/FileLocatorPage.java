/*
 * Abstract page that asks the user for one file or directory. In the GUI it uses a text field with
 * path hints and a Browse chooser; on the console it uses a prompt loop. Subclasses supply the
 * wording, the chooser filter and whether the file must exist, and can hook in acceptFile,
 * prepareConsole and confirmInput. An optional FileValidator may replace or reject the picked file
 * in both paths; an accepted path is written into pathField, which getSelectedFile reads.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.AbstractFileSystemChooser;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MessageUtils;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class FileLocatorPage extends WizardPage {
  private static final String LOCATE_PREFIX = "Please locate ";
  private static final String LOCATE_SUFFIX = " below.";
  public static final String FILE_COMPONENT_NAME = "file";

  private JTextField pathField;
  private JButton browseButton;
  /**
   * Optional; when set it may swap the picked file for another or return null to reject it.
   */
  private FileValidator validator;

  public FileLocatorPage(WizardContext context, String id) {
    super(context, id);
  }

  public void setValidator(FileValidator validator) {
    this.validator = validator;
  }

  /**
   * Built from the trimmed field text. An empty field gives a File with an empty path, which does
   * not exist, so Next is refused.
   */
  public File getSelectedFile() {
    return new File(pathField.getText().trim());
  }

  public void clearPath() {
    pathField.setText("");
  }

  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    // Next is let through only when the file exists, whatever mustExist returns; otherwise an
    // error names the kind and focus returns to the field. Browse opens the chooser, and any other
    // source goes to the base handler.
    if (src == browseButton) {
      openChooser();
    }
    else if (src == nextButton) {
      if (getSelectedFile().exists()) {
        super.actionPerformed(e);
      }
      else {
        MessageUtils.showMessage(getContext(), "Please select a valid " + getKindName(false) + ".", null, JOptionPane.ERROR_MESSAGE);
        pathField.requestFocus();
      }
    }
    else {
      super.actionPerformed(e);
    }
  }

  protected String getTitle() {
    return "Locate " + getKindName(true);
  }

  protected abstract String getKindName(boolean withArticle);

  protected void createComponents() {
    super.createComponents();
    pathField = new JTextField("");
    pathField.setName(FILE_COMPONENT_NAME);
    SelectAllUtils.install(pathField);
    // Attaches path completion hints to the field.
    new FileIntelliHints(pathField);
    browseButton = StyledListCellRendererBase.createBrowseButton();
    // The Browse button takes the field's preferred height so both line up in the split cell.
    Dimension prefSize = browseButton.getPreferredSize();
    prefSize.height = pathField.getPreferredSize().height;
    browseButton.setPreferredSize(prefSize);
  }

  protected void addListeners() {
    super.addListeners();
    browseButton.addActionListener(this);
  }

  /**
   * Returns the description of the file to locate, used in the page text, the console prompt and the chooser title.
   */
  protected abstract String getPromptName(boolean withArticle);

  public JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));
    panel.add(new PlainTextArea(LOCATE_PREFIX + getPromptName(true) + LOCATE_SUFFIX), "growx");
    panel.add(pathField, "growx, split");
    panel.add(browseButton, "gapleft 0, wrap");
    return panel;
  }

  /** Returns the filter for the file chooser. */
  protected abstract MultiFileFilter getFileFilter();

  protected abstract boolean mustExist();

  protected FileSystemChooserType getChooserType() {
    return FileSystemChooserType.FILES;
  }

  /**
   * Static, so the last browsed directory is shared by every locator page, across all subclasses.
   */
  private static File lastDirectory = null;

  private void openChooser() {
    // Only the first chooser call seeds lastDirectory: from the canonical working directory when
    // the field is empty in screencast mode, otherwise from the field text even if empty. Later
    // calls ignore the field.
    if (lastDirectory == null) {
      if (pathField.getText().trim().length() == 0 && FrontendApplication.isScreencast()) {
        try {
          lastDirectory = new File(".").getCanonicalFile();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      else {
        lastDirectory = new File(pathField.getText());
      }
    }
    AbstractFileSystemChooser chooser;
    // Directory choosers get no file filter; file choosers use the subclass filter.
    if (getChooserType() == FileSystemChooserType.DIRECTORIES) {
      chooser = DirectoryChooser.create();
    }
    else {
      chooser = FileChooser.create().addFileFilter(getFileFilter());
    }
    // Hidden files are shown in the chooser.
    chooser.parent(getContext()).currentDirectory(lastDirectory).approveButtonText("Choose").fileHidingEnabled(false);
    if (mustExist()) {
      chooser.title("Locate " + getPromptName(false));
    }
    else {
      chooser.title("Choose " + getPromptName(false));
    }
    // Only the first selected file is used. A file rejected by acceptFile changes nothing.
    // lastDirectory is updated before the validator runs, so a file the validator rejects still
    // moves the start directory but leaves the field as is.
    if (chooser.select()) {
      File file = (File)chooser.iterator().next();
      if (!acceptFile(file, null)) return;
      lastDirectory = file.isDirectory() ? file : file.getParentFile();
      if (validator != null) file = validator.validateFile(file, null);
      if (file != null) pathField.setText(file.toString());
    }
  }

  protected boolean acceptFile(File file, Console console) {
    return true;
  }

  public boolean runConsole(Console console) throws UserCanceledException {
    prepareConsole(console);
    File result = null;
    do {
      console.println();
      // Blank input asks again, as does a path the validator rejects or one that does not exist;
      // an existing path is written into pathField. Whatever confirmInput returns becomes the page
      // result.
      String pathStr = console.askString("Please enter " + getPromptName(true), null);
      if (pathStr.length() > 0) {
        result = new File(pathStr);
        if (acceptFile(result, console)) {
          if (validator != null) result = validator.validateFile(result, console);
          if (result != null) {
            if (!result.exists()) {
              console.println("Please select a valid " + getKindName(false));
              result = null;
            }
            else {
              pathField.setText(result.toString());
            }
          }
        }
      }
    } while (result == null);

    return confirmInput(console);
  }

  /**
   * Hook run before the first console prompt; empty by default.
   */
  protected void prepareConsole(Console console) {
  }

  /**
   * Hook run after a path is entered; runConsole returns its result, true by default.
   */
  protected boolean confirmInput(Console console) throws UserCanceledException {
    return true;
  }

  public interface FileValidator {
    /**
     * Validate the given file.
     * @param console a console instance for console communication, or null if this method is called from a GUI wizard
     * @return the file if it is a valid file or null if it is an invalid file
     */
    File validateFile(File file, Console console);
  }
}

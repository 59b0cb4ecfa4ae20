/*
 * Defines the attach dialog: an image, a label and a checkbox laid out by hand in a four-by-two
 * grid inside a DialogWrapper. The label and checkbox texts come from a resource bundle and may
 * carry '&' mnemonic markers, which setLabelText and setButtonText strip and apply. show waits for
 * OK and hands control to AttachDialogCallback. That callback can read the project, the checkbox
 * and converted class path files through the static accessors at the end. initPanel must run
 * before init, because init asks createCenterPanel for the panel field.
 */
package com.zendeno.integrations.idea.attach;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.PathsList;
import com.zendeno.integrations.idea.runner.AbstractProfilingRunner;
import com.zendeno.integrations.idea.util.MessageBundle;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class AttachDialog extends DialogWrapper {
  private final Project project;
  private JPanel panel;
  private JCheckBox checkBox;

  AttachDialog(Project project) {
    // The false is DialogWrapper's canBeParent argument.
    super(project, false);
    int counter = AbstractProfilingRunner.counter;
    this.project = project;
    String titleKey = strings[4];
    Object[] titleArgs = new Object[0];
    // Order matters: DialogWrapper.init calls createCenterPanel, which returns this.panel.
    // Building the panel after init would leave the center empty.
    this.initPanel();
    // The title is the message for the key in slot 4, with no format arguments.
    this.setTitle(MessageBundle.message(titleKey, titleArgs));
    this.init();
    if (MessageBundle.tickCount != 0) {
      counter++;
      AbstractProfilingRunner.counter = counter;
    }
  }

  protected JComponent createCenterPanel () {
    return this.panel;
  }

  @Override
  public void show () {
    // AttachDialogCallback is attached to the async result of showAndGetOk and runs when that
    // result is done.
    this.showAndGetOk().doWhenDone(new AttachDialogCallback(this));
  }

  /**
   * Converts each path string, in order, to a File. An empty list gives an empty array.
   */
  private File[] toFiles (PathsList pathsList) {
    int counter = AbstractProfilingRunner.counter;
    List<File> fileList = new ArrayList<>();
    Iterator<String> iterator = pathsList.getPathList().iterator();

    while (iterator.hasNext()) {
      String path = iterator.next();
      if (counter != 0) {
        break;
      }
      fileList.add(new File(path));
    }

    return fileList.toArray(new File[fileList.size()]);
  }

  private void initPanel () {
    JPanel panel = new JPanel();
    this.panel = panel;
    // The grid has four rows and two columns with no insets; -1 gaps select the layout's default
    // spacing.
    panel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    Spacer spacer1 = new Spacer();
    // The GridConstraints arguments are row, column, row span, column span, anchor, fill,
    // horizontal and vertical size policy. This spacer sits in row 3 of column 1, fills
    // horizontally and can grow and wants to grow in width, so it absorbs extra width.
    panel.add(spacer1, new GridConstraints(3, 1, 1, 1, 0, 1, 6, 1, (Dimension)null, (Dimension)null, (Dimension)null));
    JLabel projectNameLabel = new JLabel();
    // The bundle base name is in slot 2 and the key in slot 3. ResourceBundle.getString throws
    // MissingResourceException when the key is absent.
    String labelText = ResourceBundle.getBundle(strings[2]).getString(strings[3]);
    this.setLabelText(projectNameLabel, labelText);
    // Row 0 of column 1, anchored west (8), with fixed size.
    panel.add(projectNameLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null));
    Spacer spacer2 = new Spacer();
    // The vertical counterpart of the first spacer: it sits in row 2, fills vertically and takes
    // the extra height, pushing the label and checkbox to the top.
    panel.add(spacer2, new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, (Dimension)null, (Dimension)null, (Dimension)null));
    JLabel image = new JLabel();
    image.setIcon(new ImageIcon(this.getClass().getResource(strings[1])));
    image.setText("");
    // The image spans all four rows of column 0, to the left of the texts.
    panel.add(image, new GridConstraints(0, 0, 4, 1, 8, 0, 0, 0, (Dimension)null, (Dimension)null, (Dimension)null));
    JCheckBox local = new JCheckBox();
    // Kept in a field so the callback can read its selection through checkBoxOf.
    this.checkBox = local;
    String checkBoxText = ResourceBundle.getBundle(strings[2]).getString(strings[0]);
    this.setButtonText(local, checkBoxText);
    // Row 1 of column 1; horizontal policy 3 lets it shrink and grow.
    panel.add(local, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, (Dimension)null, (Dimension)null, (Dimension)null));
  }

  public JComponent getPanel () {
    return this.panel;
  }

  // strips '&' markers from the text and uses the first marked char as mnemonic
  private void setLabelText (JLabel label, String text) {
    int counter = AbstractProfilingRunner.counter;
    // For "&Attach" the text becomes "Attach" with mnemonic 'A' at index 0. For "a&&b" the doubled
    // marker keeps one literal '&', giving "a&b" with no mnemonic.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = 0;
    int mnemonicIndex = -1;
    int i = 0;
    boolean applyMnemonic;

    scan:
    {
      while (i < text.length()) {
        char c = text.charAt(i);
        if (counter != 0) {
          applyMnemonic = c != 0;
          break scan;
        }
        if (c == '&') {
          ++i;
          if (i == text.length()) {
            // A lone trailing '&' is dropped. This break leaves only the while loop, so the text
            // is still set below.
            break;
          }
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            // The index is measured in the stripped text: it is the output length before the
            // marked char is appended.
            mnemonicIndex = result.length();
          }
        }

        result.append(text.charAt(i));
        ++i;
      }

      label.setText(result.toString());
      applyMnemonic = haveMnemonic;
    }

    // When no marker was found, the label keeps its default mnemonic settings.
    if (applyMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }

  }

  // strips '&' markers from the text and uses the first marked char as mnemonic
  private void setButtonText (AbstractButton button, String text) {
    int counter = AbstractProfilingRunner.counter;
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = 0;
    int mnemonicIndex = -1;
    int i = 0;
    boolean applyMnemonic;

    scan:
    {
      while (i < text.length()) {
        char c = text.charAt(i);
        if (counter != 0) {
          applyMnemonic = c != 0;
          break scan;
        }
        if (c == '&') {
          ++i;
          if (i == text.length()) {
            break;
          }
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }

        result.append(text.charAt(i));
        ++i;
      }

      button.setText(result.toString());
      applyMnemonic = haveMnemonic;
    }

    if (applyMnemonic) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }

  }

  /**
   * The three static accessors expose private state to other classes in the package.
   */
  static Project projectOf (AttachDialog dialog) {
    return dialog.project;
  }

  static File[] filesOf (AttachDialog dialog, PathsList pathsList) {
    return dialog.toFiles(pathsList);
  }

  static JCheckBox checkBoxOf (AttachDialog dialog) {
    return dialog.checkBox;
  }

  /**
   * Five slots: the default branch fills index 0, steps 0 to 2 fill indices 1 to 3, and step 3
   * fills index 4 and publishes the table.
   */
  private static final String[] strings;
  // decodes the string table
  static {
    String[] table = new String[5];
    String[] target = table;
    int index = 0;
    String encoded = "";
    int step = -1;

    outer:
    while (true) {
      int current = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      // strings of at most one char are decoded before the length is checked
      boolean decodeNext = length <= 1;

      while (true) {
        if (decodeNext) {
          int key;
          // The same five-position XOR cycle as in AttachAction, but with its own keys.
          switch (pos % 5) {
            case 0:
              key = 119;
              break;
            case 1:
              key = 107;
              break;
            case 2:
              key = 5;
              break;
            case 3:
              key = 50;
              break;
            default:
              key = 111;
              break;
          }
          chars[pos] = (char)(chars[pos] ^ key);
          pos++;
          decodeNext = false;
          continue;
        }

        if (length <= pos) {
          String decoded = (new String(chars)).intern();
          switch (current) {
            case 0:
              target[index] = decoded;
              target = table;
              index = 2;
              encoded = "";
              step = 1;
              continue outer;
            case 1:
              target[index] = decoded;
              target = table;
              index = 3;
              encoded = "";
              step = 2;
              continue outer;
            case 2:
              target[index] = decoded;
              target = table;
              index = 4;
              encoded = "";
              step = 3;
              continue outer;
            case 3:
              target[index] = decoded;
              strings = table;
              break outer;
            default:
              target[index] = decoded;
              target = table;
              index = 1;
              encoded = "";
              step = 0;
              continue outer;
          }
        }
        decodeNext = true;
      }
    }
  }
}

/*
 * Static helpers for dialogs and small form controls. They cover file and directory selection
 * through the install4j chooser API, a "..." browse button sized like a text field, label bolding,
 * and converting colors to and from "r,g,b" text. Each chooseFile overload fills in one default
 * and delegates to the next. The chain ends in chooseFileWithOptions with no custom chooser, no
 * approve text and open mode.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class StyledListCellRendererBase {
   /**
    * Measured once, when the class loads, from a fresh text field under the look and feel active
    * at that moment.
    */
   public static final Dimension defaultFieldSize = new JTextField().getPreferredSize();

   static {
      // Runs on first use of the class and changes the file name label for every Swing file
      // chooser in the application.
      UIManager.put("FileChooser.fileNameLabelText", "File name:");
   }

   private StyledListCellRendererBase() {
   }

   public static File chooseFile(Component parent, File directory, String title, String[] extensions, String description) {
      return StyledListCellRendererBase.chooseFileWithChooser(parent, directory, title, extensions, description, null);
   }

   public static File chooseFileWithChooser(Component parent, File directory, String title, String[] extensions, String description, FileChooser chooser) {
      return StyledListCellRendererBase.chooseFileWithButtonText(parent, directory, title, extensions, description, chooser, null);
   }

   public static File chooseFileWithButtonText(Component parent, File directory, String title, String[] extensions, String description, FileChooser chooser, String approveButtonText) {
      return StyledListCellRendererBase.chooseFileWithOptions(parent, directory, title, extensions, description, chooser, approveButtonText, false);
   }

   public static File chooseFileWithOptions(Component parent, File directory, String title, String[] extensions, String description, FileChooser chooser, String approveButtonText, boolean save) {
      if (chooser == null) {
         chooser = FileChooser.create();
      }

      chooser.parent(parent);
      chooser.currentDirectory(directory);
      // Filters are cleared and the selected filter is reset first, so a chooser passed in again
      // does not keep filters from an earlier call. At most one filter is then added, covering all
      // the given extensions.
      chooser.fileFilters(new ArrayList());
      chooser.selectedFileFilter(null);
      if (extensions != null) {
         chooser.addFileFilter(new MultiFileFilter(extensions, description));
      }

      chooser.title(title);
      // A null approve text leaves the chooser's existing button text in place.
      if (approveButtonText != null) {
         chooser.approveButtonText(approveButtonText);
      }

      if (save) {
         chooser.fileAccessMode(FileAccessMode.SAVE);
      } else {
         chooser.fileAccessMode(FileAccessMode.OPEN);
      }

      // A null result means the user cancelled.
      if (chooser.select()) {
         return chooser.getSelectedFile();
      } else {
         return null;
      }
   }

   public static File chooseDirectory(Component parent, File directory, String title) {
      return StyledListCellRendererBase.chooseDirectoryWithChooser(parent, directory, title, null);
   }

   public static File chooseDirectoryWithChooser(Component parent, File directory, String title, DirectoryChooser chooser) {
      if (chooser == null) {
         chooser = DirectoryChooser.create();
      }

      chooser.parent(parent);
      chooser.currentDirectory(directory);
      chooser.title(title);
      // As with files, null means cancel; no filters are involved for directories.
      if (chooser.select()) {
         return chooser.getSelectedDirectory();
      } else {
         return null;
      }
   }

   public static JButton createBrowseButton() {
      JButton button = new JButton("...");
      if (Util.isMacOS()) {
         button.putClientProperty("JButton.buttonType", "square");
         button.putClientProperty("JComponent.sizeVariant", "regular");
      }

      // Only the height is forced, to the text field's height, so the button lines up with a
      // neighbouring field while keeping its own width.
      Dimension preferredSize = button.getPreferredSize();
      preferredSize.height = defaultFieldSize.height;
      button.setPreferredSize(preferredSize);
      SwingLafUtils.fixSize(button);
      return button;
   }

   public static JPanel pairWithButton(JComponent component, JButton button) {
      return ButtonFactory.createButtonPanel(component, button);
   }

   public static JLabel boldLabel(JLabel label) {
      // Style value 1 is Font.BOLD. The int overload of deriveFont changes the style and keeps the
      // size.
      label.setFont(label.getFont().deriveFont(1));
      return label;
   }

   // Parses "r,g,b"; falls back to black when the text is malformed
   public static Color parseColor(String text) {
      // "255,128,0" gives that color, and any extra tokens are ignored. "10,20" runs out of
      // tokens, " 10,20,30" fails to parse the leading space, and "300,0,0" is rejected by Color
      // as out of range; each of these returns black.
      StringTokenizer tokenizer = new StringTokenizer(text, ",");

      try {
         int red = Integer.parseInt(tokenizer.nextToken());
         int green = Integer.parseInt(tokenizer.nextToken());
         int blue = Integer.parseInt(tokenizer.nextToken());
         return new Color(red, green, blue);
      } catch (Exception e) {
         return Color.BLACK;
      }
   }

   /**
    * Writes the inverse of parseColor. Alpha is dropped, so a translucent color reads back as
    * opaque.
    */
   public static String formatColor(Color color) {
      StringBuilder builder = new StringBuilder();
      builder.append(color.getRed());
      builder.append(',');
      builder.append(color.getGreen());
      builder.append(',');
      builder.append(color.getBlue());
      return builder.toString();
   }

}

package com.welneria.framework.gui;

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
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Contains utility methods and preferred values for dialog handling.
 *
 */
public class Dialogs
{
  /**
   * A static initializer to set the file chooser's file name label text.
   */
  static
  {
    // Runs once when the class loads and changes the label for all file choosers created
    // afterwards.
    UIManager.put("FileChooser.fileNameLabelText", "File name:");
  }
  
  /**
   * The preferred size of a default text field.
   */
  public static final Dimension DEFAULT_FIELD_SIZE;
  
  static
  {
    // Measured once at class load from a default text field under the look and feel active at that
    // time.
    DEFAULT_FIELD_SIZE = new JTextField().getPreferredSize();
  }
  
  /**
   * Private constructor, this is a utility class.
   */
  private Dialogs()
  {
  }

  /**
   * Convenience method for {@link #chooseFile(Component, File, String, String[], String, FileChooser)}
   * with a {@code null} {@link FileChooser}.
   */
  public static File chooseFile(Component parent, File currentDirectory, String title,
      String[] fileExtensions, String filterDescription)
  {
    return chooseFile(parent, currentDirectory, title, fileExtensions, filterDescription,
        null);
  }
  
  /**
   * Convenience method for {@link #chooseFile(Component, File, String, String[], String, FileChooser, String)}
   * with a {@code null} approve button text.
   */
  public static File chooseFile(Component parent, File currentDirectory, String title,
      String[] fileExtensions, String filterDescription, FileChooser reuse)
  {
    return chooseFile(parent, currentDirectory, title, fileExtensions, filterDescription,
        reuse, null);
  }
  
  /**
   * Convenience method for {@link #chooseFile(Component, File, String, String[], String, FileChooser, String, boolean)}
   * with {@code saveDialog == false}.
   */
  public static File chooseFile(Component parent, File currentDirectory, String title,
      String[] fileExtensions, String filterDescription, FileChooser reuse, String approveText)
  {
    return chooseFile(parent, currentDirectory, title, fileExtensions, filterDescription, reuse, approveText, false);
  }
  
  /**
   * Choose a file to open or save.  If a file is selected, it is returned, otherwise null is returned
   * (the dialog was canceled).
   * <p>
   * 
   * If {@code reuse} is provided, it is configured and used, otherwise a {@link FileChooser} is created.
   * 
   * @param parent A parent component, used for positioning.
   * @param currentDirectory A current directory.
   * @param title The title for the file chooser.
   * @param fileExtensions A list of file extensions the chooser will be filtered to.
   * @param filterDescription A description for what the {@code fileExtensions} represent, that
   *    is shown to the user.
   * @param reuse A {@link FileChooser} to reuse, or {@code null} to use a new {@link FileChooser}.
   * @param approveText Text for the approve button (see {@link FileChooser#approveButtonText}), or {@code null}
   *    to use whatever default should be used.
   * @param saveDialog True for a save dialog, otherwise an open dialog.
   * @return A selected {@link File}, or {@code null} if no file was selected.
   */
  public static File chooseFile(Component parent, File currentDirectory, String title,
      String[] fileExtensions, String filterDescription, FileChooser reuse, String approveText,
      boolean saveDialog)
  {
    // Stays null when the user cancels.
    File selectedFile = null;

    // Make a file chooser
    FileChooser fileChooser = reuse;
    if (fileChooser == null)
    {
      fileChooser = FileChooser.create();
    }
    
    // Set the current directory
    fileChooser.parent(parent);
    fileChooser.currentDirectory(currentDirectory);
    // Filters and the selected filter are reset first so a reused chooser keeps nothing from its
    // previous use.
    fileChooser.fileFilters(new ArrayList<>());
    fileChooser.selectedFileFilter(null);
    
    // Set data on the file chooser
    if (fileExtensions != null)
    {
      // With null extensions no filter is added and all files are shown.
      fileChooser.addFileFilter(new MultiFileFilter(fileExtensions, filterDescription));
    }
    fileChooser.title(title);
    // A reused chooser keeps any approve text set earlier when null is passed here.
    if (approveText != null)
    {
      fileChooser.approveButtonText(approveText);
    }
    // The access mode is always set, so a reused chooser cannot keep the save or open mode of its
    // last use.
    if (saveDialog)
    {
      fileChooser.fileAccessMode(FileAccessMode.SAVE);
    }
    else
    {
      fileChooser.fileAccessMode(FileAccessMode.OPEN);
    }
    
    // Determine if a file was selected
    if (fileChooser.select())
    {
      selectedFile = fileChooser.getSelectedFile();
    }
    
    return selectedFile;
  }
  
  /**
   * Convenience method for {@link #chooseDirectory(Component, File, String, DirectoryChooser)}
   * with a {@code null} {@link DirectoryChooser}.
   */
  public static File chooseDirectory(Component parent, File currentDirectory, String title)
  {
    return chooseDirectory(parent, currentDirectory, title, null);
  }
  
  
  /**
   * Choose a directory.  If a directory is selected, it is returned, otherwise null is
   * returned (the dialog was canceled).
   * <p>
   * 
   * If {@code reuse} is provided, it is configured and used, otherwise a {@link DirectoryChooser} is created.
   * 
   * @param parent A parent component, used for positioning.
   * @param currentDirectory A current directory.
   * @param title The title for the directory chooser.
   * @param reuse A {@link DirectoryChooser} to reuse, or {@code null} to use a new {@link DirectoryChooser}.
   * @return A selected {@link File} representing a directory, or {@code null} if no directory was selected.
   */
  public static File chooseDirectory(Component parent, File currentDirectory, String title, DirectoryChooser reuse)
  {
    // Stays null when the user cancels.
    File selectedFile = null;

    // Make a directory chooser
    DirectoryChooser directoryChooser = reuse;
    if (directoryChooser == null)
    {
      directoryChooser = DirectoryChooser.create();
    }
    
    // Set the current directory
    directoryChooser.parent(parent);
    directoryChooser.currentDirectory(currentDirectory);

    // Set data on the directory chooser
    directoryChooser.title(title);
    
    // Determine if a directory was selected
    if (directoryChooser.select())
    {
      selectedFile = directoryChooser.getSelectedDirectory();
    }
    
    return selectedFile;
  }
  
  /**
   * Create a {@link SquareButton}.
   */
  public static JButton createSquareButton()
  {
    return new SquareButton();
  }
  
  /**
   * Create a panel with a component and a button side by side.
   */
  public static JPanel createButtonPanel(JComponent textField, JButton reuse)
  {
    // The button is placed as given; despite the name it is not copied or reused elsewhere.
    PairedComponentPanel panel = new PairedComponentPanel(textField, reuse);

    return panel;
  }
  
  /**
   * Parse a color represented as "red,green,blue".  On failure, return black.
   */
  public static Color parseColor(String color)
  {
    // The color must be given as plain integers, e.g. "255,128,0"; values past the third are
    // ignored.
    StringTokenizer tokenizer = new StringTokenizer(color, ",");
    
    try
    {
      int red = Integer.parseInt(tokenizer.nextToken());
      int green = Integer.parseInt(tokenizer.nextToken());
      int blue = Integer.parseInt(tokenizer.nextToken());

      // Components outside 0 to 255 make the Color constructor throw, which also falls back to
      // black.
      return new Color(red, green, blue);
    }
    catch (Exception e)
    {
      return Color.BLACK;
    }
  }
  
  /**
   * Format a color as "red,green,blue".
   */
  public static String formatColor(Color color)
  {
    StringBuilder buf = new StringBuilder();
    
    buf.append(color.getRed());
    buf.append(',');
    buf.append(color.getGreen());
    buf.append(',');
    buf.append(color.getBlue());
    
    return buf.toString();
  }
  
}

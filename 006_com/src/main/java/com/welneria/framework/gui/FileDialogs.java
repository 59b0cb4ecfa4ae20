package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * This class provides a central location for file dialog code.
 */
public class FileDialogs {
  static {
    // Runs once when the class loads and sets the file chooser label for the whole UI.
    UIManager.put( "FileChooser.fileNameLabelText", "File name:" );
  }

  /**
   * Measured once, at class load, from a default text field. Browse buttons take this height.
   */
  public static final Dimension BUTTON_SIZE = new JTextField().getPreferredSize();

  // No instance.
  private FileDialogs() {
  }

  // A simple file chooser.
  public static File chooseFile( Component parent, File currentDirectory,
                                 String dialogTitle, String[] allowedExtensions, String description ) {
    return chooseFileWithChooser( parent, currentDirectory, dialogTitle, allowedExtensions, description, null );
  }

  /**
   * Displays a file chooser with the option to pass in the file chooser.
   *
   * @param parent Parent for dialog.
   * @param currentDirectory Directory for files chooser.
   * @param dialogTitle Title for dialog.
   * @param allowedExtensions Allowed extensions for file chooser.
   * @param description Description for extension filter.
   * @param fileChooser Optional reusable file chooser.
   * @return Selected file. Null if no selection.
   */
  public static File chooseFileWithChooser( Component parent, File currentDirectory, String dialogTitle,
                                            String[] allowedExtensions, String description, JFileChooser fileChooser ) {
    return chooseFileWithOptions( parent, currentDirectory, dialogTitle, allowedExtensions, description, fileChooser,
                                  JFileChooser.FILES_ONLY, null );
  }

  public static File chooseFileWithOptions( Component parent, File currentDirectory, String dialogTitle,
                                            String[] allowedExtensions, String description, JFileChooser fileChooser,
                                            int selectionMode, String approveText ) {
    return chooseFileFull( parent, currentDirectory, dialogTitle, allowedExtensions, description, fileChooser,
                                  selectionMode, approveText, false );
  }

  /**
   * With no chooser passed, a new AppFileChooser is created each call. A passed chooser keeps its
   * settings between calls: a filter or approve text set earlier stays when the new argument is
   * null. forSave chooses the save dialog over the open dialog. Returns null on cancel or error.
   */
  public static File chooseFileFull( Component parent, File currentDirectory, String dialogTitle,
                                    String[] allowedExtensions, String description, JFileChooser fileChooser,
                                    int selectionMode, String approveText, boolean forSave ) {
    if(fileChooser == null) {
      fileChooser = new AppFileChooser();
    }

    // Set before the dialog is shown; the chooser opens in this directory.
    fileChooser.setCurrentDirectory( currentDirectory );

    if( allowedExtensions != null ) {
      fileChooser.setFileFilter( new ExtensionFileFilter( allowedExtensions, description ) );
    }

    fileChooser.setFileSelectionMode( selectionMode );
    fileChooser.setDialogTitle( dialogTitle );

    if( approveText != null ) {
      fileChooser.setApproveButtonText( approveText );
    }

    int result;

    if( forSave ) {
      result = fileChooser.showSaveDialog( parent );
    }
    else {
      result = fileChooser.showOpenDialog( parent );
    }

    File result1;

    if( result == JFileChooser.APPROVE_OPTION ) {
      result1 = fileChooser.getSelectedFile();
    }
    else {
      result1 = null;
    }

    return result1;
  }

  /**
   * Uses a fresh chooser each time.
   */
  public static File chooseDirectory( Component parent, File currentDirectory, String title ) {
    return chooseDirectoryWithChooser( parent, currentDirectory, title, null );
  }

  /**
   * Displays a directory chooser with the option to pass in the file chooser.
   *
   * @param parent Parent for dialog.
   * @param currentDirectory Directory for files chooser.
   * @param title Title for dialog.
   * @param fileChooser Optional reusable file chooser.
   * @return Selected directory. Null if no selection.
   */
  public static File chooseDirectoryWithChooser( Component parent, File currentDirectory, String title,
                                                 JFileChooser fileChooser ) {
    // The selection mode is forced to directories only, and a passed chooser keeps that mode
    // afterwards.
    if(fileChooser == null) {
      fileChooser = new AppFileChooser();
    }

    fileChooser.setCurrentDirectory( currentDirectory );
    fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
    fileChooser.setDialogTitle( title );
    File result;

    if( fileChooser.showOpenDialog( parent ) == JFileChooser.APPROVE_OPTION ) {
      result = fileChooser.getSelectedFile();
    }
    else {
      result = null;
    }

    return result;
  }

  /**
   * Adds a "..." button that by default matches a text field in height.
   *
   * @return Button ready for attachment of listener.
   */
  public static JButton createBrowseButton() {
    JButton browseButton = new JButton( "..." );

    // On macOS the square button type and regular size variant let the button match the field
    // height.
    if( Util.isMacOS() ) {
      // Mac: for the JButton.buttonType use square
      browseButton.putClientProperty( "JButton.buttonType", "square" );
      browseButton.putClientProperty( "JComponent.sizeVariant", "regular" );
    }

    // Match the height of a text field.
    Dimension size = browseButton.getPreferredSize();
    // Only the height is changed; the width stays whatever the "..." text needs.
    size.height = BUTTON_SIZE.height;
    browseButton.setPreferredSize( size );
    // Pins min and max to this size so layouts keep the button from growing.
    SwingUtils.fixSize( browseButton );
    return browseButton;
  }

  /**
   * Creates a component plus a button on its right side.  Button plus component
   * are packed together tight.
   *
   * @param component Component to place in panel.
   * @param button Button to stick on the right side.
   * @return Component ready to plug into a layout.
   */
  public static JPanel createComponentRow( JComponent component, JButton button ) {
    return new SideComponentPanel( component, button );
  }

  /**
   * Changes a label to bold.
   *
   * @param label Label to change. For convenience.
   *
   * @return Returned for convenience.
   */
  public static JLabel boldLabel( JLabel label ) {
    Font f = label.getFont().deriveFont( Font.BOLD );
    label.setFont( f );
    return label;
  }

  /**
   * Parses a color from a string of the form r,g,b.
   *
   * @param sz String containing the color.
   * @return Color representation of sz.
   */
  public static Color parseColor( String sz ) {
    // Expects three comma-separated integers such as "12,200,7". Any failure gives black: too few
    // tokens, a non-number, or a value outside 0-255. Tokens after the third are ignored.
    StringTokenizer st = new StringTokenizer( sz, "," );
    Color c;

    try {
      int r = Integer.parseInt( st.nextToken() );
      int g = Integer.parseInt( st.nextToken() );
      int b = Integer.parseInt( st.nextToken() );
      c = new Color( r, g, b );
    }
    catch( Exception e ) {
      c = Color.BLACK;
    }

    return c;
  }

  /**
   * Formats a java.awt.Color as r,g,b.
   *
   * @param color Color to encode.
   * @return Encoded color as string.
   */
  public static String formatColor( Color color ) {
    // Encode color as string.
    StringBuilder result = new StringBuilder();

    // Alpha is dropped; the output is the r,g,b form parseColor reads back.
    result.append( color.getRed() );
    result.append( ',' );
    result.append( color.getGreen() );
    result.append( ',' );
    result.append( color.getBlue() );
    return result.toString();
  }
}

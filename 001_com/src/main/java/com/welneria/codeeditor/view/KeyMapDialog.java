/*
 * OK/cancel dialog with a 600x800 preferred size that shows a ShortcutKeyEditor over the schema
 * manager of the KeymapManager singleton. The dialog is fully built inside the constructor.
 * Pressing OK saves that schema manager before the normal close. Nothing here saves on cancel.
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.config.ShortcutSchemaManager2;
import com.welneria.framework.gui.OkCancelBaseDialog;
import com.jidesoft.shortcut.ShortcutEditor;

import java.awt.Window;

import javax.swing.JComponent;

public class KeyMapDialog extends OkCancelBaseDialog {
  private static final int DEFAULT_WIDTH = 600;
  private static final int DEFAULT_HEIGHT = 800;


  private ShortcutEditor shortcutEditor;

  public KeyMapDialog(Window owner) {
    super(owner);
    // Builds the dialog now, so createMainComponent runs inside the constructor.
    initDialog();
  }

  @Override
  protected String getDialogTitle() {
    return EditorMessages.getString("edit.key.map.title");
  }

  @Override
  protected JComponent createMainComponent() {
    // The editor works directly on the singleton's schema manager, and okPressed fetches that same
    // manager again to save it.
    ShortcutSchemaManager2 shortcutSchemaManager = KeymapManager.getInstance().getSchemaManager();
    shortcutEditor = new ShortcutKeyEditor(shortcutSchemaManager);
    return shortcutEditor;
  }

  @Override
  protected void okPressed() {
    // Saving happens before super.okPressed, so the schema is written before the dialog closes.
    KeymapManager.getInstance().getSchemaManager().save();
    super.okPressed();
  }

  @Override
  protected int getPreferredWidth() {
    return DEFAULT_WIDTH;
  }

  @Override
  protected int getPreferredHeight() {
    return DEFAULT_HEIGHT;
  }


}

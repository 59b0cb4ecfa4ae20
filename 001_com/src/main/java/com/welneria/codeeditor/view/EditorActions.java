/*
 * Holds one instance each of the undo, redo, copy, cut, paste and help actions, all built on the
 * same ScriptModel, plus a toolbar icon size menu handler bound to that model's editor context.
 * The add methods append these same instances to a caller's MenuBuilder in fixed groups, so the
 * popup, edit menu and tool bar all reuse one object per action instead of creating copies.
 * Callers pick the method matching the menu they are building, and each call appends again, so
 * calling one twice on the same builder duplicates its entries.
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.action.CopyAction;
import com.welneria.codeeditor.action.CutAction;
import com.welneria.codeeditor.action.HelpAction;
import com.welneria.codeeditor.action.PasteAction;
import com.welneria.codeeditor.action.RedoAction;
import com.welneria.codeeditor.action.UndoAction;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarSizeMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;

import javax.swing.JMenu;

public class EditorActions {
  private UndoAction undoAction;
  private RedoAction redoAction;
  private CopyAction copyAction;
  private CutAction cutAction;
  private PasteAction pasteAction;
  private HelpAction helpAction;
  private ToolbarSizeMenu iconMenu;

  /**
   * Every action receives the same model and performs its work through it. The icon size handler
   * reads and writes the model's EditorSettingsSource.
   */
  protected EditorActions(ScriptModel model) {
    undoAction = new UndoAction(model);
    redoAction = new RedoAction(model);
    copyAction = new CopyAction(model);
    cutAction = new CutAction(model);
    pasteAction = new PasteAction(model);
    helpAction = new HelpAction(model);
    iconMenu = new EditorSettingsHandler(model.getEditorContext());
  }

  public UndoAction getUndoAction() {
    return undoAction;
  }

  public RedoAction getRedoAction() {
    return redoAction;
  }

  public CopyAction getCopyAction() {
    return copyAction;
  }

  public CutAction getCutAction() {
    return cutAction;
  }

  public PasteAction getPasteAction() {
    return pasteAction;
  }

  public HelpAction getHelpAction() {
    return helpAction;
  }

  /**
   * Adds only the clipboard trio, with no undo or redo. ScriptPane uses this for its right-click
   * popup.
   */
  public void addClipboardItems(MenuBuilder items) {
    items.addAction(copyAction, MenuBuilder.GROUP_EDIT);
    items.addAction(cutAction, MenuBuilder.GROUP_EDIT);
    items.addAction(pasteAction, MenuBuilder.GROUP_EDIT);
  }

  /**
   * Undo, redo and the clipboard actions, for the tool bar.
   */
  public void addToolbar(MenuBuilder items) {
    items.addAction(undoAction, MenuBuilder.GROUP_EDIT);
    items.addAction(redoAction, MenuBuilder.GROUP_EDIT);
    items.addSeparator(MenuBuilder.GROUP_EDIT);
    items.addAction(copyAction, MenuBuilder.GROUP_EDIT);
    items.addAction(cutAction, MenuBuilder.GROUP_EDIT);
    items.addAction(pasteAction, MenuBuilder.GROUP_EDIT);
  }

  /**
   * A new ShortcutMenu is built on each call, and the single iconMenu handler is attached to it.
   * The settings group gets a separator followed by that submenu.
   */
  public void addIconsMenu(MenuBuilder items) {
    JMenu iconsMenu = new ShortcutMenu(EditorMessages.getString("tool.bar.icons.menu"));
    iconsMenu.setIcon(CommonIcons.TOOL_BAR_ICONS);
    iconMenu.attachToMenu(iconsMenu);
    items.addSeparator(MenuBuilder.GROUP_SETTINGS);
    items.addItem(iconsMenu, MenuBuilder.GROUP_SETTINGS);
  }

  /**
   * Adds the same items in the same order as addToolbar: undo and redo, a separator, then the
   * clipboard actions.
   */
  public void addEditItems(MenuBuilder items) {
    items.addAction(undoAction, MenuBuilder.GROUP_EDIT);
    items.addAction(redoAction, MenuBuilder.GROUP_EDIT);
    items.addSeparator(MenuBuilder.GROUP_EDIT);
    items.addAction(copyAction, MenuBuilder.GROUP_EDIT);
    items.addAction(cutAction, MenuBuilder.GROUP_EDIT);
    items.addAction(pasteAction, MenuBuilder.GROUP_EDIT);
  }

  /**
   * EditorPanel calls this only when the dialog has a help id.
   */
  public void addHelpItems(MenuBuilder items) {
    items.addAction(helpAction, MenuBuilder.GROUP_DEFAULT);
  }

}

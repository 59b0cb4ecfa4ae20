package com.welneria.codeeditor.view;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.action.CopyAction;
import com.welneria.codeeditor.action.CutAction;
import com.welneria.codeeditor.action.HelpAction;
import com.welneria.codeeditor.action.PasteAction;
import com.welneria.codeeditor.action.RedoAction;
import com.welneria.codeeditor.action.UndoAction;
import com.welneria.framework.gui.AppMenu;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.IconSettingsHandler;
import com.welneria.framework.gui.model.MenuModel;

import javax.swing.JMenu;

/**
 * One instance of each action per model, so the tool bar, menu bar and popup share the same
 * objects and enabled state.
 */
public class EditorActions {
  private UndoAction undoAction;
  private RedoAction redoAction;
  private CopyAction copyAction;
  private CutAction cutAction;
  private PasteAction pasteAction;
  private HelpAction helpAction;
  private IconSettingsHandler iconMenu;

  protected EditorActions(ScriptModel model) {
    undoAction = new UndoAction(model);
    redoAction = new RedoAction(model);
    copyAction = new CopyAction(model);
    cutAction = new CutAction(model);
    pasteAction = new PasteAction(model);
    helpAction = new HelpAction(model);
    // Icon settings read and write the model's editor context.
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
   * Clipboard actions only; ScriptPane builds its context popup from these.
   */
  public void addClipboardItems(MenuModel items) {
    items.addAction(copyAction, MenuModel.GROUP_EDIT);
    items.addAction(cutAction, MenuModel.GROUP_EDIT);
    items.addAction(pasteAction, MenuModel.GROUP_EDIT);
  }

  public void addIconsMenu(MenuModel items) {
    JMenu iconsMenu = new AppMenu(EditorMessages.getString("tool.bar.icons.menu"));
    iconsMenu.setIcon(CommonIcons.TOOL_BAR_ICONS);
    iconMenu.install(iconsMenu);
    // The separator goes ahead of the icons submenu inside the settings group.
    items.addSeparator(MenuModel.GROUP_SETTINGS);
    items.addMenu(iconsMenu, MenuModel.GROUP_SETTINGS);
  }

  public void addEditItems(MenuModel items) {
    // Undo and redo come first, then a separator, then the same clipboard actions the popup uses.
    items.addAction(undoAction, MenuModel.GROUP_EDIT);
    items.addAction(redoAction, MenuModel.GROUP_EDIT);
    items.addSeparator(MenuModel.GROUP_EDIT);
    items.addAction(copyAction, MenuModel.GROUP_EDIT);
    items.addAction(cutAction, MenuModel.GROUP_EDIT);
    items.addAction(pasteAction, MenuModel.GROUP_EDIT);
  }

  public void addHelpItems(MenuModel items) {
    items.addAction(helpAction, MenuModel.GROUP_DEFAULT);
  }

}

/*
 * Abstract dialog that hosts a ScriptModel editor together with a hidden-by-default status label,
 * a tool bar and a menu bar. Subclasses supply the editor through createEditor and the settings
 * source for the tool bar through createEditorContext. createComponents creates both the editor
 * and the status label, and fillToolBar, fillMenuBar and createContentPanel dereference them, so
 * these must run after it. setEditorText records the starting text, and cancel compares the
 * current text against it to decide whether to ask before discarding. setActionEnabled switches
 * both the OK button and that discard prompt together.
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.FramedDialog;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Skeletal dialog that hosts a script editor.
 */
public abstract class EditorPanel<E extends ScriptModel> extends FramedDialog {

  /**
   * A tool bar priority ten above PRIORITY_NORMAL, available to subclasses for their own items.
   */
  protected static final Integer CUSTOM_GROUP = ToolBarBuilder.PRIORITY_NORMAL.intValue() + 10;
  /**
   * Default preferred editor size, returned by getEditorSize unless a subclass overrides it.
   */
  protected static final Dimension DEFAULT_SIZE = new Dimension(800, 400);

  /**
   * Holds the text last passed to setEditorText and stays null until that first call. cancel uses
   * it as the unchanged baseline.
   */
  private String originalText;
  private MenuPopupListener menuListener;
  private E editor;
  private JLabel statusLabel;

  /**
   * When true, cancel asks before discarding changed text. setActionEnabled switches it.
   */
  private boolean confirmDiscard = true;


  protected EditorPanel(Window owner) {
    super(owner);
  }


  @Override
  protected void setupButtons() {
    super.setupButtons();
    // The tooltip shows Enter combined with the platform's menu shortcut modifier.
    getOkButton().setToolTipText(KeyBindings.keyStrokeToText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, ShortcutMenu.menuShortcutMask)));
    getCancelButton().setToolTipText(KeyBindings.keyStrokeToText(getCancelKeyStroke()));
  }

  protected abstract E createEditor();

  protected abstract EditorSettingsSource createEditorContext();


  /**
   * Text made only of whitespace is returned as "". For example, " \n" becomes "", while any other
   * text comes back untrimmed.
   */
  public String getEditorText() {
    String text = editor.getText();
    if (text.trim().isEmpty()) {
      return "";
    }
    return text;
  }

  public void setEditorText(String text) {
    // If the dialog is not yet displayable, addNotify is called first so it has its native
    // resources before the text is set.
    if (!isDisplayable()) {
      addNotify();
    }
    // The baseline is stored before the editor is filled, so cancel treats this text as unchanged.
    this.originalText = text;
    editor.setText(text);
    // Moves the caret to offset 0 so the view starts at the top of the new text.
    editor.setCaretPosition(0);
  }


  public void refresh() {
    getEditor().onShow();
  }


  public void setStatusMessage(String text) {
    statusLabel.setText(text);
    // A null message hides the label. Any non-null message shows it, including an empty one.
    statusLabel.setVisible(text != null);
  }

  @Override
  protected String getTitleText() {
    return EditorMessages.getString("edit.title");
  }


  @Override
  protected void createComponents() {
    super.createComponents();
    statusLabel = new JLabel();
    statusLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    // The label stays hidden until setStatusMessage receives non-null text.
    statusLabel.setVisible(false);
    editor = createEditor();
    // createEditor must return a JComponent, or this cast throws ClassCastException.
    JComponent editorComponent = (JComponent) editor;
    editorComponent.setPreferredSize(getEditorSize());
    JButton helpButton = getHelpButton();
    if (helpButton != null) {
      helpButton.putClientProperty("hideHelpButton", true);
    }
  }


  @Override
  protected void registerKeys() {
    super.registerKeys();
    // Alt+O and Alt+C trigger the OK and cancel buttons while focus is anywhere inside the content
    // pane.
    KeyBindings.bindKeyCode(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, getOkButton(), (JComponent) getContentPane(), this, KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK);
    KeyBindings.bindKeyCode(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, getCancelButton(), (JComponent) getContentPane(), this, KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK);
  }


  @Override
  protected void fillToolBar(ToolBarBuilder toolBar) {
    // Adds the same action instances the editor uses elsewhere, so their enabled state matches.
    EditorActions actions = editor.getMenus();
    toolBar.addAction(actions.getUndoAction(), ToolBarBuilder.PRIORITY_NORMAL);
    toolBar.addAction(actions.getRedoAction(), ToolBarBuilder.PRIORITY_NORMAL);
    toolBar.addSeparator(ToolBarBuilder.PRIORITY_NORMAL);
    toolBar.addAction(actions.getCopyAction(), ToolBarBuilder.PRIORITY_NORMAL);
    toolBar.addAction(actions.getCutAction(), ToolBarBuilder.PRIORITY_NORMAL);
    toolBar.addAction(actions.getPasteAction(), ToolBarBuilder.PRIORITY_NORMAL);
    // The help separator and action are added only when a help id exists, at PRIORITY_LOW + 100.
    if (getHelpId() != null) {
      toolBar.addSeparator(ToolBarBuilder.PRIORITY_LOW + 100);
      toolBar.addAction(actions.getHelpAction(), ToolBarBuilder.PRIORITY_LOW + 100);
    }
  }


  protected Dimension getEditorSize() {
    return DEFAULT_SIZE;
  }

  public E getEditor() {
    return editor;
  }


  @Override
  protected void setupToolBar() {
    super.setupToolBar();
    // createMenu attaches this listener to each menu popup it builds.
    menuListener = new MenuPopupListener();
    // This handler is built on a context from createEditorContext(), not on the editor's
    // getEditorContext().
    EditorSettingsHandler settingsHandler = new EditorSettingsHandler(createEditorContext());
    settingsHandler.attachToToolBar(getToolBar());
  }


  protected JComponent getEditorComponent() {
    return editor.asComponent();
  }

  @Override
  protected boolean hasMenuBar() {
    return true;
  }


  /**
   * Builds a settings menu holding the icons submenu, then an edit menu. A help menu is added only
   * when getHelpId() is non-null.
   */
  @Override
  protected void fillMenuBar(MenuBuilder items) {
    MenuBuilder submenuItems = new MenuBuilder();
    EditorActions actions = editor.getMenus();
    actions.addIconsMenu(submenuItems);
    JMenu editorSettings = createMenu(EditorMessages.getString("settings.menu"), submenuItems);
    items.addItem(editorSettings, MenuBuilder.GROUP_DEFAULT);
    MenuBuilder editItems = new MenuBuilder();
    actions.addEditItems(editItems);
    JMenu editMenu = createMenu(EditorMessages.getString("edit.menu"), editItems);
    items.addItem(editMenu, MenuBuilder.GROUP_DEFAULT);
    if (getHelpId() != null) {
      MenuBuilder helpItems = new MenuBuilder();
      actions.addHelpItems(helpItems);
      JMenu helpMenu = createMenu(EditorMessages.getString("help.menu"), helpItems);
      items.addItem(helpMenu, MenuBuilder.GROUP_HELP);
    }
  }


  @Override
  protected FramedDialog.BarStyle getBarStyle() {
    return FramedDialog.BarStyle.TOOL_BAR;
  }


  protected JMenu createMenu(String text, MenuBuilder items) {
    JMenu menu = new ShortcutMenu(text);
    items.populateMenu(menu);
    // Every menu created here shares the single menuListener.
    menu.getPopupMenu().addPopupMenuListener(menuListener);
    return menu;
  }


  @Override
  protected JComponent createContentPanel() {
    // With no insets and one growing column, hidemode 3 makes the hidden status label take no
    // space.
    JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
    // Components added by customizePanel come before the status label and the editor in the single
    // column.
    customizePanel(panel);
    statusLabel.setBorder(createStatusBorder());
    panel.add(statusLabel);
    // "pushy, grow" lets the editor take all remaining height.
    panel.add(toComponent(editor), "pushy, grow");
    return panel;
  }


  protected Border createStatusBorder() {
    // An untitled titled border with 3 pixels of vertical and 8 of horizontal padding.
    return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(3, 8, 3, 8));
  }


  protected Border createPanelBorder() {
    // Same frame as the status border, with 8 pixels of padding on every side.
    return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(8, 8, 8, 8));
  }


  protected JComponent toComponent(E model) {
    // Assumes the model is itself a JComponent.
    return (JComponent) model;
  }


  protected void customizePanel(JPanel panel) {
  }


  @Override
  protected int getDialogWidth() {
    return -1;
  }


  @Override
  protected int getDialogHeight() {
    return -1;
  }


  @Override
  protected void cancel() {
    // Text counts as changed only if it differs from the baseline and is either non-blank or there
    // was a baseline. With baseline null and blank text, getEditorText gives "", which differs
    // from null, but both remaining tests fail, so there is no prompt. With baseline "abc" and
    // text " ", the text differs and the baseline is non-null, so the user is asked.
    boolean changed = !getEditorText().equals(originalText) &&
        (!getEditorText().trim().isEmpty() || originalText != null);
    if (changed && confirmDiscard) {
      AppContext appContext = AppContext.getInstance();
      // If the user does not confirm, the method returns and the dialog stays open.
      if (!appContext.showChoiceAlert(this, EditorMessages.getString("discard.changes.alert"),
          null, DialogOption.CANCEL, DialogOption.CANCEL, 3).isConfirmed())
        return;
    }
    super.cancel();
  }

  public void setActionEnabled(boolean enabled) {
    // Disabling also suppresses the discard prompt, so cancel then closes without asking.
    this.confirmDiscard = enabled;
    getOkButton().setEnabled(enabled);
  }

  @Override
  protected Component getInitialFocusComponent() {
    // Focus starts in the editor.
    return getEditorComponent();
  }


}

/*
 * Abstract code editor that implements ScriptModel on top of SourceEditor. It owns an undo
 * manager, the action set, a right-click popup and an ordered set of key handlers. The constructor
 * does not build the actions: subclasses must call initEditor, which creates them, configures the
 * editor and builds the popup. Until then, setText, updateUndoState and resetUndoState dereference
 * a null actions field. The undo manager is created in initializeDefaultSettings and installed on
 * every document passed to setDocument, so undo state follows edits in whichever document is
 * current.
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.action.EditorUndoManager;
import com.welneria.editor.KeyEventHandler;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.caret.CaretPosition;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.LinkedHashSet;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;

/**
 * Implementation of a script editor.
 */
public abstract class ScriptPane<A extends EditorActions>
    extends SourceEditor implements ScriptModel {
  /**
   * Tab width that configureEditor applies.
   */
  public static final int TAB_SIZE = 4;
  private Window owner;
  private KeyMapDialog keyMapDialog;
  private EditorUndoManager undoManager;
  private A actions;
  private JPopupMenu popupMenu;
  /**
   * Key handlers are consulted in insertion order, and adding the same handler twice has no
   * effect.
   */
  private LinkedHashSet<KeyEventHandler> listeners;
  private EditorSettingsSource editorContext;
  private String helpTopic;

  protected ScriptPane(Window owner, EditorSettingsSource context, String helpTopic) {
    this.owner = owner;
    this.editorContext = context;
    this.helpTopic = helpTopic;
    listeners = new LinkedHashSet<KeyEventHandler>();
    // Every construction initializes the KeymapManager with this pane's context.
    KeymapManager.initialize(context);
  }

  /**
   * Creates the editor actions.
   * @return the editor action implementation
   */
  protected abstract A createActions();

  /**
   * Initializes the editor.
   */
  protected void initEditor() {
    // The actions must exist before createPopupMenu, which asks them for the clipboard items.
    actions = createActions();
    configureEditor();
    createPopupMenu();
  }

  public EditorSettingsSource getEditorContext() {
    return editorContext;
  }

  public A getActions() {
    return actions;
  }

  public void setText(String text) {
    super.setText(text);
    // Resyncs the undo and redo enabled state with the undo manager after the text is replaced.
    updateUndoState();
  }


  public void addListener(KeyEventHandler listener) {
    listeners.add(listener);
  }


  public Window getOwner() {
    return owner;
  }

  // Hook for subclasses
  protected void onInitialize() {
  }


  @Override
  public void initializeDefaultSettings(DefaultSettings defaultSettings) {
    // Created before delegating to the superclass, so undoManager is already non-null if
    // setDocument runs during that setup.
    undoManager = new EditorUndoManager(this);
    super.initializeDefaultSettings(defaultSettings);
  }


  /**
   * Configures the code editor and installs the mouse handlers.
   */
  protected void configureEditor() {

    setFocusable(true);
    setTabSize(TAB_SIZE);
    setVirtualSpaceAllowed(false);

    // Turns off code folding and virtual space, and sets both scroll bar policies to 0.
    getFoldingModel().setEnabled(false);
    setHorizontalScrollBarPolicy(0);
    setVerticalScrollBarPolicy(0);

    // Both press and release are routed, because Swing reports the popup trigger on press on some
    // platforms and on release on others.
    getPainter().addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        handleMouseClick(e);
      }

      public void mouseReleased(MouseEvent e) {
        handleMouseClick(e);
      }
    });

    getPainter().addMouseMotionListener(new MouseMotionListener() {

      public void mouseDragged(MouseEvent e) {
        // A right-button drag clears the selection instead of extending it.
        if (isRightButton(e)) {
          getSelectionModel().clearSelection();
        }
      }

      public void mouseMoved(MouseEvent e) {
      }
    });

  }

  public void setDocument(SyntaxDocument document) {
    super.setDocument(document);
    // Each new document gets this pane's shared undo manager.
    document.setUndoManager(undoManager);
  }

  public int getDefaultLineBreakStyle() {
    return 1;
  }

  public void processKeyEvent(KeyEvent e) {
    try {
      switch (e.getID()) {
        case KeyEvent.KEY_PRESSED:
          // On key press, handlers run in order, and the first that returns true consumes the
          // event so the superclass never sees it. Other event types go straight to the
          // superclass.
          for (KeyEventHandler handler : listeners) {
            if (handler.handleKeyEvent(e)) {
              return;
            }
          }
      }
    }
    catch (BadLocationException ble) {
      // A BadLocationException is printed, and the event still reaches the superclass.
      ble.printStackTrace();
    }

    super.processKeyEvent(e);
  }


  private boolean isRightButton(MouseEvent e) {
    return (e.getButton() == MouseEvent.BUTTON3);
  }


  private void handleMouseClick(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    if (isRightButton(e)) {
      // A right-click moves the caret to the clicked point. y maps to a line, x to a column, and
      // that view position becomes a model offset.
      int line = yToLine(y);
      int column = xToColumn(line, x);
      CaretPosition pos = new CaretPosition(line, column);
      setCaretPosition(modelPositionToOffset(viewToModelPosition(pos)));
    }
    // The popup opens on any button the platform reports as a popup trigger.
    if (e.isPopupTrigger()) {
      popupMenu.show(getPainter(), x, y);
    }
  }


  private void createPopupMenu() {
    MenuBuilder items = new MenuBuilder();

    // The popup holds only copy, cut and paste.
    actions.addClipboardItems(items);
    popupMenu = new ToolTipFreePopupMenu();
    items.populatePopup(popupMenu);
    popupMenu.addPopupMenuListener(new MenuPopupListener());
  }


  public void showKeyMap() {
    // The dialog is created on first use and then reused.
    if (keyMapDialog == null) {
      keyMapDialog = new KeyMapDialog(owner);
    }
    keyMapDialog.setVisible(true);
  }


  public void editAdded() {
    updateUndoState();
  }

  public void updateUndoState() {
    // Each button is enabled exactly when the undo manager can undo or redo.
    actions.getUndoAction().setEnabled(undoManager.canUndo());
    actions.getRedoAction().setEnabled(undoManager.canRedo());
  }

  public void resetUndoState() {
    actions.getUndoAction().setEnabled(true);
    actions.getRedoAction().setEnabled(false);
  }

  public void focusEditor() {
    requestFocus();
  }

  public JComponent asComponent() {
    return this;
  }

  public void showHelp() {
    AppContext.getInstance().showHelp(helpTopic);
  }

  public void onShow() {

  }

  public String getCurrentLineText() {
    // Converts the caret offset to a line and returns that line's text.
    CaretPosition pos = offsetToModelPosition(getCaretPosition());
    return getLineText(pos.line);
  }

  public boolean hasSelection2() {
    return getSelectionModel().hasSelection();
  }

  public ShortcutSchemaManager getShortcutSchemaManager2() {
    // Assumes the input handler is a DefaultInputHandler, or the cast throws ClassCastException.
    return ((DefaultInputHandler) getInputHandler()).getShortcutSchemaManager();
  }


  /** The same actions instance, as the edit and search panels and BaseCodeEditor use it. */
  public EditorActions getEditorActions() {
    return actions;
  }

  /**
   * Returns the same instance as getEditorActions.
   */
  public EditorActions getEditorPanel() {
    return actions;
  }

  public EditorActions getMenus() {
    // getMenus, getEditorActions and getEditorPanel all return the one actions instance.
    return getActions();
  }
}

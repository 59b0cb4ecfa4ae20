/*
 * Abstract CodeEditor that joins a key map, an EditorActionSet, an undo manager, a context menu
 * and pluggable key handlers. The constructor stores owner, key map and help topic and passes the
 * key map to ShortcutManager.initialize; setupEditor, which the constructor does not call, then
 * builds the action set, configures undo and mouse listeners, and builds the popup menu in that
 * order. Key presses go through registered KeyEventHandlers before default handling, and the key
 * map dialog is created once and reused.
 */
package com.welneria.editor.keymap;

import com.welneria.editor.action.EditorUndoManager;
import com.welneria.keymap.ShortcutHost;
import com.welneria.keymap.ShortcutManager;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.caret.CaretPosition;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedHashSet;

import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;

/**
 * Text Editor
 *
 */
public abstract class KeyMapEditor extends CodeEditor {
    public static final int TAB_SIZE = 4;

    private Window              owner;
    private KeyMapDialog         keyMapDialog;
    private EditorUndoManager      undoManager;
    private EditorActionSet         actions;
    private JPopupMenu             contextMenu;
    /**
     * LinkedHashSet keeps handlers in the order added and ignores a handler object added twice.
     */
    private LinkedHashSet<KeyEventHandler> keyHandlers;
    private ShortcutHost            keyMap;
    private String                  helpTopic;

    /**
     * Create key map editor 
     * @param owner - parent dialog
     * @param keyMap - key map for dialog
     * @param helpTopic - help topic for dialog
     */
    protected KeyMapEditor(Window owner, ShortcutHost keyMap, String helpTopic) {
        this.owner = owner;
        this.keyMap = keyMap;
        this.helpTopic = helpTopic;
        this.keyHandlers = new LinkedHashSet<KeyEventHandler>();
        ShortcutManager.initialize(keyMap);
        setName("textEditor"); // NON-NLS
    }
    
    /**
     * Create editor actions
     * @return action set for editor
     */
    protected abstract EditorActionSet createActionSet();
    
    /**
     * Set up editor after creation
     */
    protected void setupEditor() {
        // Order matters: createPopupMenu reads actions, and setText and updateUndoState need both
        // actions and the undo manager, so none of them work before this runs.
        this.actions = createActionSet();
        configureEditor();
        createPopupMenu();
    }

    /**
     * Get key map
     * @return key map
     */
    public ShortcutHost getKeyMap() {
        return keyMap;
    }
    
    /**
     * Get editor action set
     * @return editor action set
     */
    public EditorActionSet getActions() {
        return actions;
    }
    
    @Override
    public void setText(String s) {
        super.setText(s);
        updateUndoState();
    }
    
    /**
     * Add a key event handler
     * @param keyHandler - editor key handler
     */
    public void addKeyHandler(KeyEventHandler keyHandler) {
        keyHandlers.add(keyHandler);
    }
    
    /**
     * Get parent window for editor
     * @return owner window
     */
    public Window getOwner() {
        return owner;
    }
    
    /**
     * Hook for subclasses
     */
    protected void onSetup() {
        
    }
    
    protected void configureEditor() {
        setTabSize(TAB_SIZE);
        setVirtualSpaceAllowed(false);
        getFoldingModel().setEnabled(false);
        setHorizontalScrollBarPolicy(0);
        setVerticalScrollBarPolicy(0);

        // The undo manager is installed on the document so updateUndoState can read canUndo and
        // canRedo from it.
        undoManager = new EditorUndoManager(this);
        getDocument().setUndoManager(undoManager);
        
        getPainter().addMouseListener(new EditorMouseAdapter(this));
        getPainter().addMouseMotionListener(new EditorMouseMotionListener(this));
    }
    
    public int getDefaultLineBreakStyle() {
        return 1;
    }
    
    @Override
    public void processKeyEvent(KeyEvent e) {
        try {
            // Only KEY_PRESSED events are offered to handlers; typed and released events go
            // straight to the default processing.
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                for (KeyEventHandler keyHandler : keyHandlers) {
                    // The first handler returning true ends processing, skipping later handlers
                    // and the base class.
                    if (keyHandler.handleKeyEvent(e)) {
                        // Processed
                        return;
                    }
                }
            }
        } catch (BadLocationException ex) {
            // A BadLocationException from a handler is printed and the event still reaches the
            // base class.
            ex.printStackTrace();
        }
        
        super.processKeyEvent(e);
    }

    boolean isRightButtonDown(MouseEvent event) {
        int modifiers = event.getModifiersEx();
        boolean rightButton = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0;
        return rightButton;
    }

    void handleMousePress(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();

        // A right-button press first moves the caret to the clicked line and column, converted
        // from view to model position, so context-menu actions apply where the user clicked.
        if (isRightButtonDown(event)) {
            int line = yToLine(y);
            int column = xToColumn(line, x);
            CaretPosition rightPosition = new CaretPosition(line, column);
            setCaretPosition(modelPositionToOffset(viewToModelPosition(rightPosition)));
        }

        // Checked on both press and release because platforms differ in which one is the popup
        // trigger.
        if (event.isPopupTrigger()) {
            contextMenu.show(getPainter(), x, y);
        }
    }

    private void createPopupMenu() {
        MenuBuilder mb = new MenuBuilder();
        actions.populateContextMenu(mb);

        contextMenu = new ToolTipFreePopupMenu();

        mb.addTo(contextMenu);
        contextMenu.addPopupMenuListener(new PopupMenuRefresher());
    }

    /**
     * Show key map dialog
     */
    public void showKeyMapDialog() {
        // Created on the first call with the owner window and the action set's key map name, then
        // reused for later calls.
        if (keyMapDialog == null) {
            keyMapDialog = KeyMapDialog.create(owner, actions.getKeyMapName());
        }
        
        keyMapDialog.setVisible(true);
    }
    
    /**
     * Update state of undo/redo actions
     */
    public void updateUndoState() {
        // Because the actions are shared, every menu item and toolbar button bound to them is
        // enabled or disabled together.
        actions.getUndoAction().setEnabled(undoManager.canUndo());
        actions.getRedoAction().setEnabled(undoManager.canRedo());
    }

    /**
     * Show help topic
     */
    public void showHelp() {
        AppContext.getInstance().showHelp(helpTopic);
    }
    
    /**
     * Code to execute on refresh
     */
    public void refresh() {
        
    }
}

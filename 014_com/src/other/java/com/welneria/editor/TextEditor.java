/*
 * Base code editor that adds a typed action model, an undo manager, a right-click context menu and
 * a chain of KeyHandlers consulted before normal key processing. Subclasses supply the model
 * through createModel and must call initEditor, which builds the model, configures the editor and
 * then builds the context menu; setText, updateUndoState and the popup all rely on what it
 * creates. A right-click moves the caret to the clicked spot before the menu opens, and the
 * key-map dialog is created once and reused.
 */
package com.welneria.editor;

import com.welneria.editor.shortcuts.EditorHost;
import com.welneria.editor.shortcuts.ShortcutManager;
import com.welneria.editor.action.EditorUndoManager;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.ActionPopupMenu;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.caret.CaretPosition;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.LinkedHashSet;

import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;

public abstract class TextEditor<A extends EditorActions> extends CodeEditor {

	public static final int TAB_SIZE = 4;

	private A model;
	private String schemeName;
	private Window owner;
	private EditorHost settings;
	private EditorUndoManager undoManager;
	private JPopupMenu contextMenu;
	private ShortcutEditorDialog keyMapDialog;
	/**
	 * Handlers run in insertion order, and a handler added twice is kept once.
	 */
	private LinkedHashSet<KeyHandler> keyListeners;
	
	protected TextEditor(Window owner, EditorHost settings, String schemeName) {
		this.owner = owner;
		this.settings = settings;
		this.schemeName = schemeName;
		keyListeners = new LinkedHashSet<KeyHandler>();
		// Shortcut setup is rerun with this editor's host on every construction.
		ShortcutManager.initialize(settings);
		setName("textEditor");
	}

	protected abstract A createModel();

	protected void initEditor() {
		// The model must exist before createPopupMenu, which fills the menu from it, and before
		// setText, whose undo-state update reads its actions.
		model = createModel();
		configureEditor();
		createPopupMenu();
	}
	
	public EditorHost getSettings() {
		return settings;
	}

	public A getModel() {
		return model;
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
		updateUndoState();
	}

	/**
	 * Overloads Component.addKeyListener with a KeyHandler parameter, so these handlers are kept
	 * here and consulted only by processKeyEvent.
	 */
	public void addKeyListener(KeyHandler keyListener) {
		keyListeners.add(keyListener);
	}

	public Window getOwner() {
		return owner;
	}

	protected void onInitialized() {
	}

	protected void configureEditor() {
        setTabSize(TAB_SIZE);
        setVirtualSpaceAllowed(false);
        getFoldingModel().setEnabled(false);
        setHorizontalScrollBarPolicy(0);
        setVerticalScrollBarPolicy(0);
        // The undo manager is attached to the document so edits are recorded there;
        // updateUndoState reads canUndo and canRedo from it.
        undoManager = new EditorUndoManager(this);
        getDocument().setUndoManager(undoManager);
        // Both press and release are forwarded because isPopupTrigger is true on press on some
        // platforms and on release on others.
        getPainter().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouseClick(e);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouseClick(e);
            }
        });
        getPainter().addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Dragging with the right button clears any selection.
                if(isRightButtonDown(e)) {
                    getSelectionModel().clearSelection();
                }
            }
            @Override
            public void mouseMoved(MouseEvent e) {
            }
        });
    }
	
    public int getDefaultLineBreakStyle() {
        return 1;
    }

	@Override
	public void processKeyEvent(KeyEvent e) {
        boolean isKeyPressEvent = true;
        try {
            // Only KEY_PRESSED events reach the handlers; the first one that returns true stops
            // the loop, and the event then skips super.processKeyEvent. If a handler throws
            // BadLocationException, the trace is printed and the event still goes to default
            // processing.
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                for (KeyHandler keyHandler : keyListeners) {
                    if (keyHandler.handleKeyEvent(e)) {
                        isKeyPressEvent = false;
                        break;
                    }
                }
            }
        } catch (BadLocationException ex) {
        	ex.printStackTrace();
        }
        if (isKeyPressEvent) {
            super.processKeyEvent(e);
        }
	}

    private boolean isRightButtonDown(MouseEvent e) {
        return (e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0;
    }

    private void handleMouseClick(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        // The click point becomes a row and column, then a model position, then an offset, so the
        // caret sits where the user right-clicked before the menu shows.
        if(isRightButtonDown(e)) {
            int row = yToLine(y);
            int column = xToColumn(row, x);
            CaretPosition caretPosition = viewToModelPosition(new CaretPosition(row, column));
            setCaretPosition(modelPositionToOffset(caretPosition));
        }
        if (e.isPopupTrigger()) {
            contextMenu.show(getPainter(), x, y);
        }
    }

    /**
     * Creates the context menu from the clipboard items of the model.
     */
    private void createPopupMenu() {
        MenuBuilder builder = new MenuBuilder();
        model.addClipboardItems(builder);
        contextMenu = new ActionPopupMenu();
        builder.populatePopup(contextMenu);
        // The updater refreshes the clipboard actions each time the menu is about to show.
        contextMenu.addPopupMenuListener(new MenuStateUpdater());
    }

    public void showKeyMapEditor() {
    		// Created on first use, with the model's editor title as the scheme name, then reused
    		// on later calls.
    		if (keyMapDialog == null)
    			keyMapDialog = new ShortcutEditorDialog(owner, model.getEditorTitle());
        keyMapDialog.setVisible(true);
    }

    public void updateUndoState() {
        model.getUndoAction().setEnabled(undoManager.canUndo());
        model.getRedoAction().setEnabled(undoManager.canRedo());
    }
    
    public void openHelp() {
    		FrameworkApplication.getInstance().showError(schemeName);
    }
    
    public void reset() {
    }

	public String getCurrentLine() {
		// The caret offset is converted to a model position, whose line index selects the text
		// returned.
		int offset = getCaretPosition();
		CaretPosition caretPosition = offsetToModelPosition(offset);
		return getLineText(caretPosition.line);
	}
}

/*
 * Base for text editors that adds to StyledCodeEditor key handlers, a right-click context menu,
 * undo tracking and shortcut registration. The constructor registers the shortcut provider and
 * creates the handler set. Settings, undo manager and context menu exist only after a subclass
 * calls initEditor, which creates the settings first because createContextMenu reads them. Key
 * presses pass through the added handlers in insertion order before the base editor sees them, and
 * replacing the text re-enables the settings' undo and redo actions from the undo manager.
 */
package com.welneria.editor.ui;

import com.welneria.editor.shortcut.ShortcutRegistry;
import com.welneria.editor.shortcut.ShortcutSchemaProvider;
import com.welneria.editor.ui.action.EditorUndoManager;
import com.welneria.framework.AppServices;
import com.welneria.framework.gui.ContextPopupMenu;
import com.jidesoft.editor.caret.CaretPosition;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.LinkedHashSet;

import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;

public abstract class BaseTextEditor<A extends EditorSettings> extends StyledCodeEditor {
	
	public final static int TAB_SIZE = 4;
	
	private Window owner;
	private KeyMapDialog keyMapDialog;
	private EditorUndoManager undoManager;
	private A settings;
	private JPopupMenu contextMenu;
	/**
	 * Keeps handlers in the order they were added; adding the same handler twice has no effect.
	 */
	private LinkedHashSet<KeyEventHandler> keyHandlers;
	private ShortcutSchemaProvider shortcutProvider;
	private String schemaName;
	
	protected BaseTextEditor(Window owner, ShortcutSchemaProvider shortcutProvider, String schemaName) {
		super();
		this.owner = owner;
		this.shortcutProvider = shortcutProvider;
		this.schemaName = schemaName;
		keyHandlers = new LinkedHashSet<KeyEventHandler>();
		ShortcutRegistry.register(shortcutProvider);
		setName("textEditor");
	}
	
	protected abstract A createSettings();
	
	/**
	 * Must run before setText, updateUndoRedoState or a popup click, since those read the
	 * settings, undo manager or context menu created here.
	 */
	protected void initEditor() {
		settings = createSettings();
		configureEditor();
		createContextMenu();
	}
	
	public ShortcutSchemaProvider getShortcutProvider() {
		return(shortcutProvider);
	}
	
	public A getSettings() {
		return(settings);
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
		updateUndoRedoState();
	}
	
	public void addKeyHandler(KeyEventHandler keyHandler) {
		keyHandlers.add(keyHandler);
	}
	
	public Window getOwnerWindow() {
		return(owner);
	}
	
	protected void onAfterInit() {
		// subclasses can override me
	}
	
	protected void configureEditor() {
		setTabSize(TAB_SIZE);
		setVirtualSpaceAllowed(false);
		getFoldingModel().setEnabled(false);
        
		setHorizontalScrollBarPolicy(0);
        setVerticalScrollBarPolicy(0);
        
        undoManager = new EditorUndoManager(this);
        // Installing the manager on the document makes edits record into it, and
        // updateUndoRedoState reads its state.
        getDocument().setUndoManager(undoManager);
        
        // Both press and release are handled because which of them is the popup trigger depends on
        // the platform.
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
				// Dragging with the right button held clears any selection.
				if (isButton3Down(e)) {
					getSelectionModel().clearSelection();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
			}
        });
	}
	
	public int getDefaultLineBreakStyle() {
		return(1);
	}
    
	@Override
    public void processKeyEvent(KeyEvent e) {	
		try {
			// Only KEY_PRESSED events reach the handlers; the first handler returning true ends
			// the loop, and the base editor never receives the event.
			if (e.getID() == KeyEvent.KEY_PRESSED) {
		    	for (KeyEventHandler handler : keyHandlers) {
		    		if (handler.handleKeyEvent(e)) {
		    			return;
		    		} 
		    	}
			}
		} catch (BadLocationException e2) {
			// A BadLocationException from a handler is printed, and the event still goes to the
			// base editor.
			e2.printStackTrace();
		}
        
    	super.processKeyEvent(e);
    }
	
	private boolean isButton3Down(MouseEvent e) {
        return (e.getModifiersEx() & (InputEvent.BUTTON3_DOWN_MASK)) != 0;
	}
	
	private void handleMouseClick(MouseEvent e) {
		int clickX = e.getX();
		int clickY = e.getY();
        if (isButton3Down(e)) {
        	// move the caret to the clicked position
            int clickLine = yToLine(clickY);
            int clickColumn = xToColumn(clickLine, clickX);
            // The clicked line and column are view positions, so they are mapped to the model
            // before becoming a document offset.
            CaretPosition modelPosition = viewToModelPosition(new CaretPosition(clickLine, clickColumn));
            setCaretPosition(modelPositionToOffset(modelPosition));
        }
        if (e.isPopupTrigger()) {
            contextMenu.show(getPainter(), clickX, clickY);
        }
    }
	
    private void createContextMenu() {
        MenuBuilder contextMenuBuilder = new MenuBuilder();
        settings.fillContextMenu(contextMenuBuilder);
        contextMenu = new ContextPopupMenu();
        contextMenuBuilder.populatePopup(contextMenu);
        contextMenu.addPopupMenuListener(new PopupMenuCheckListener());
    }
    
    public void showKeyMapDialog() {
        // The dialog is created on first use, and the same instance is shown afterwards.
        if(keyMapDialog == null) {
            keyMapDialog = new KeyMapDialog(owner);
        }
        
        keyMapDialog.setVisible(true);
    }
    
    public void updateUndoRedoState() {
    	settings.getUndoAction().setEnabled(undoManager.canUndo());
    	settings.getRedoAction().setEnabled(undoManager.canRedo());
    }
    
    public void selectShortcutSchema() {
        AppServices.getInstance().getHelpManager().showTopic(schemaName);
    }
    
    public void onReset() {
    }
    
    public String getCurrentLineText() {
        // The variable holds the caret's model line number, not an offset.
        int offset = offsetToModelPosition(getCaretPosition()).line;
        return(getLineText(offset));
    }
    
}

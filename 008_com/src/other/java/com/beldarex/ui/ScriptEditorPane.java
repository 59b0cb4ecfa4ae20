/*
 * Abstract code editor that wires settings, actions, undo tracking, mouse handling and pluggable
 * key handlers onto the jidesoft CodeEditor. The constructor only stores the owner window,
 * settings and help topic and registers the settings; a subclass must then call initialize(),
 * which creates its actions, configures the editor and its undo manager, and builds the popup menu
 * from the edit-menu actions. Key presses pass through the added KeyEventHandlers in insertion
 * order before the base editor sees them.
 */
package com.beldarex.ui;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.caret.CaretPosition;
import com.studio.common.AppContext;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.beldarex.ui.actions.EditorUndoManager;
import com.studio.scripting.settings.EditorRegistry;
import com.studio.scripting.settings.EditorSettings;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.LinkedHashSet;

import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;

public abstract class ScriptEditorPane<Actions extends EditorActions> extends CodeEditor {
	
	/**
	 * Applied in configureEditor as the editor's tab size.
	 */
	public static final int TAB_SIZE = 4;
	
	private EditorSettings context;

	// hosting window
	private Window owner;

	// dialog for editing shortcuts if any
	private ShortcutEditorDialog shortcutDialog;

	// help topic shown by showHelp()
	private String helpTopic;

	/**
	 * Keeps handlers in the order they were added and ignores adding the same handler twice;
	 * processKeyEvent relies on that order.
	 */
	private LinkedHashSet<KeyEventHandler> keyHandlers;

	private JPopupMenu popupMenu;
	
	private EditorUndoManager undoManager;
	
	// editor actions
	private Actions actions;
	
	/**
	 * Does not call initialize(); until the subclass does, actions, undoManager and popupMenu are
	 * null.
	 */
	protected ScriptEditorPane(Window owner, EditorSettings context, String helpTopic) {
		
		this.owner = owner;
		this.context = context;
		this.helpTopic = helpTopic;
		
		keyHandlers = new LinkedHashSet<>();
		
		// register the settings of this editor
		EditorRegistry.register(context);
		
		setName("textEditor");
	}
	
	protected abstract Actions createActions();

	/**
	 * Order matters: createPopupMenu reads actions, and updateUndoRedoState needs both actions and
	 * the undo manager that configureEditor sets.
	 */
	protected void initialize() {
		
		actions = createActions();
		
		configureEditor();

		// build popup menu for the editor
		createPopupMenu();
	}

	public EditorSettings getContext() {
		return context;
	}

	public Actions getActions() {
		return actions;
	}

	/**
	 * Refreshes undo/redo enablement after replacing the text; calling this before initialize()
	 * throws a NullPointerException because actions is still null.
	 */
	@Override
	public void setText(String text) {
		
		super.setText(text);
		
		updateUndoRedoState();
		
	}
	
	public void addKeyHandler(KeyEventHandler keyHandler) {
		
		keyHandlers.add(keyHandler);
	}
	
	public Window getWindow() {
		
		return owner;
	}
	
	protected void onInitialized() {
		
	}

	protected void configureEditor() {

		this.setTabSize(TAB_SIZE);
		this.setVirtualSpaceAllowed(false);

		getFoldingModel().setEnabled(false);

		setHorizontalScrollBarPolicy(0);
		setVerticalScrollBarPolicy(0);

		// updateUndoRedoState queries this manager, so it has to remain the document's undo
		// manager.
		undoManager = new EditorUndoManager(this);
		getDocument().setUndoManager(undoManager);
		
		// handle mouse events
		getPainter().addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {

				// Both press and release are routed here because isPopupTrigger is true on press
				// on some platforms and on release on others.
				handleMouse(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				handleMouse(e);
			}
		});
		
		
		// dragging with the left button moves the caret instead of selecting
		getPainter().addMouseMotionListener(new MouseMotionListener() {
			
			@Override
			public void mouseMoved(MouseEvent e) {
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				if(isLeftButtonDown(e)) {
					// clear any selections when user drags
					getSelectionModel().clearSelection();
				}
			}
		});
	}
	
	public int getDefaultLineBreakStyle() {
		
		return 1;
	}

	/**
	 * Only KEY_PRESSED events reach the handlers; the first that returns true ends processing, so
	 * later handlers and the base editor never see the event. Example: with handlers A, B and C
	 * where B returns true, C is skipped and super is not called. A BadLocationException is
	 * printed and the event then goes on to the base editor as usual.
	 */
	@Override
	public void processKeyEvent(KeyEvent e) {
		
		try {
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				for (KeyEventHandler h : keyHandlers) {
					if (h.handleKeyEvent(e)) {
						return;
					}
				}
			}
		}
		catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		super.processKeyEvent(e);
	}
	
	private boolean isLeftButtonDown(MouseEvent e) {
		// Checks the extended modifier mask, which reports which buttons are held at the time of
		// the event.
		return (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0;
	}
	
	private void handleMouse(MouseEvent e) {
		
		int x = e.getX();
		int y = e.getY();
		if(isLeftButtonDown(e)) {

			// Maps the click point to a line and column, then through view-to-model conversion to
			// a document offset for the caret.
			int line = yToLine(y);
			int column = xToColumn(line, x);
			
			setCaretPosition(modelPositionToOffset(viewToModelPosition(new CaretPosition(line, column))));
		}
		
		if(e.isPopupTrigger()) {
			// Shows the popup at the click point in the painter's coordinates.
			popupMenu.show(getPainter(), x, y);
		}
	}
	
	private void createPopupMenu() {
		
		MenuBuilder menu = new MenuBuilder();
		actions.populateEditMenu(menu);
		
		popupMenu = new DefaultPopupMenu();
		menu.populatePopup(popupMenu);
		
		popupMenu.addPopupMenuListener(new PopupMenuStateListener());
	}

	/**
	 * The dialog is created on first use and reused afterwards; getEditorId supplies the key map
	 * name it shows as its title.
	 */
	public void showShortcutEditor() {
		
		if(shortcutDialog == null) {
			shortcutDialog = ShortcutEditorDialog.open(owner, actions.getEditorId());
		}
		
		shortcutDialog.setVisible(true);
	}
	
	public void updateUndoRedoState() {
		
		// The UndoAction follows canUndo() and the RedoAction follows canRedo().
		actions.getClipboardEditAction().setEnabled(undoManager.canUndo());
		actions.getCaretAction().setEnabled(undoManager.canRedo());
	}

	public void showHelp() {
		
		AppContext.getInstance().showHelp(helpTopic);
	}
	
	public void onClose() {
		
	}
	
}

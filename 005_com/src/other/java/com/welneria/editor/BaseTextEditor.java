/*
 * Code-editor base that implements EditorView. Subclasses supply an action set and must call
 * initEditor, which creates the actions, configures the pane with an undo manager and mouse
 * handling, and builds a right-click popup. Key presses go first to the registered
 * KeyEventHandlers in the order they were added, then to the default handling. The undo manager
 * and the action set are shared: each setText call refreshes the enabled state of the undo and
 * redo actions from the manager.
 */
package com.welneria.editor;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.manifest.config.DocumentModel;
import com.welneria.manifest.config.KeyMapManager;
import com.welneria.editor.action2.EditorUndoManager;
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

public abstract class BaseTextEditor<A extends ActionSet> extends CodeEditorPane implements EditorView
{
	public static final int TAB_SIZE = 4;
	private Window window;
	private ShortcutEditorDialog findDialog;
	private EditorUndoManager undoManager;
	private A actions;
	private JPopupMenu popupMenu;
	/**
	 * Keeps insertion order and holds no duplicates; adding the same handler twice leaves it in
	 * its first position.
	 */
	private LinkedHashSet<KeyEventHandler> keyHandlers;
	private DocumentModel context;
	private String contextName;
	
	protected BaseTextEditor(Window window, DocumentModel context, String contextName)
	{
		this.window = window;
		this.context = context;
		this.contextName = contextName;
		keyHandlers = new LinkedHashSet<KeyEventHandler>();
		KeyMapManager.attach(context);
		setName("textEditor"); 
	}

	protected abstract A createActions();

	protected void initEditor()
	{
		// The actions must exist before createPopupMenu reads them, and setText and updateUndoRedo
		// need both the actions and the undo manager, so they work only after initEditor.
		actions = createActions();
		configureEditor();
		createPopupMenu();
	}

	@Override
	public DocumentModel getEditorContext()
	{
		return context;
	}
	
	public A getActions()
	{
		return actions;
	}

	@Override
	public void setText(String s)
	{
		super.setText(s);
		updateUndoRedo();
	}
	
	public void addKeyHandler(KeyEventHandler handler)
	{
		keyHandlers.add(handler);
	}
	
	public Window getWindow()
	{
		return window;
	}

	protected void onInit()
	{
	}

	protected void configureEditor()
	{
		setFocusable(true);
		setTabSize(TAB_SIZE);
		setVirtualSpaceAllowed(false);
		getFoldingModel().setEnabled(false);
		setHorizontalScrollBarPolicy(0);
		setVerticalScrollBarPolicy(0);
		undoManager = new EditorUndoManager(this);
		// updateUndoRedo queries this manager, so it is installed here.
		getDocument().setUndoManager(undoManager);
		getPainter().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				handleMouseButton(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				handleMouseButton(e);
			}
		});
		getPainter().addMouseMotionListener(new MouseMotionListener()
		{
			public void mouseMoved(MouseEvent e)
			{
			}
			public void mouseDragged(MouseEvent e)
			{
				if(isRightButton(e))
				{
					getSelectionModel().clearSelection();
				}
			}
		});
	}

	public int getDefaultLineBreakStyle()
	{
		return 1;
	}

	@Override
	public void processKeyEvent(KeyEvent e)
	{
		try
		{
			// Only KEY_PRESSED events reach the handlers; the first one that returns true consumes
			// the event, and default handling is skipped.
			if(e.getID() == KeyEvent.KEY_PRESSED)
			{
				for(KeyEventHandler handler : keyHandlers)
				{
					if(handler.handleKeyEvent(e))
					{
						return;
					}
				}
			}
		}
		catch(BadLocationException ex)
		{
			// A failing handler is reported, and the event still falls through to default
			// handling.
			ex.printStackTrace();
		}
		super.processKeyEvent(e);
	}
	
	private boolean isRightButton(MouseEvent event)
	{
		return event.getButton() == MouseEvent.BUTTON3;
	}

	private void handleMouseButton(MouseEvent event)
	{
		int x = event.getX();
		int y = event.getY();
		// A right click first moves the caret to the clicked character, so popup actions work at
		// that point.
		if(isRightButton(event))
		{
			int line = yToLine(y);
			int col = xToColumn(line, x);
			setCaretPosition(modelPositionToOffset(viewToModelPosition(new CaretPosition(line, col))));
		}
		// This is checked on both press and release because which of them triggers a popup depends
		// on the platform.
		if(event.isPopupTrigger())
		{
			popupMenu.show(getPainter(), x, y);
		}
	}

	private void createPopupMenu()
	{
		MenuBuilder popupBuilder = new MenuBuilder();
		// The popup holds the action set's file-menu actions, and its updater refreshes their
		// enabled state each time it opens.
		actions.populateFileMenu(popupBuilder);
		popupMenu = new DefaultPopupMenu();
		popupBuilder.populatePopupMenu(popupMenu);
		popupMenu.addPopupMenuListener(new PopupMenuUpdater());
	}

	public void showFindDialog()
	{
		// Created once on first request and reused afterwards.
		if(findDialog == null)
		{
			findDialog = new ShortcutEditorDialog(window);
		}
		findDialog.setVisible(true);
	}
	
	@Override
	public void updateUndoRedo()
	{
		// toolBarActions holds the undo action and viewActions the redo action; they are enabled
		// from the manager's canUndo and canRedo.
		actions.getToolBarActions().setEnabled(undoManager.canUndo());
		actions.getViewActions().setEnabled(undoManager.canRedo());
	}

	@Override
	public void focusEditor()
	{
		requestFocus();
	}
	
	@Override
	public JComponent asComponent()
	{
		return this;
	}
	
	@Override
	public void registerEditor()
	{
		Dialogs.getInstance().getEditorRegistry().register(this.contextName);
	}

	@Override
	public void onClose() {}
	
	public String getCurrentLineText()
	{
		return getLineText(offsetToModelPosition(getCaretPosition()).line);
	}

	@Override
	public boolean hasSelection2()
	{
		return getSelectionModel().hasSelection();
	}

	@Override
	public ShortcutSchemaManager getShortcutManager()
	{
		return ((DefaultInputHandler)getInputHandler()).getShortcutSchemaManager();
	}

	@Override
	public EditorMenuBuilder getMenuBuilder()
	{
		return getActions();
	}
}

package com.welneria.codeeditor.view;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.editor.KeyEventHandler;
import com.welneria.framework.gui.ModifierMasks;
import com.welneria.framework.gui.builder.ActionList;
import com.welneria.framework.gui.menu.ToolBarBuilder;
import com.jidesoft.editor.highlight.Highlighter;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.KeyStroke;

public abstract class SearchPanelBase extends EditorPanel<ScriptPane> {

	public SearchPanelBase(Window owner) {
		super(owner);
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		// Installed after super.initComponents so the pane already exists.
		getPane().addKeyHandler(new SearchKeyHandler());
	}
	
	@Override
	protected void addToolbar(ToolBarBuilder builder) {
		EditorPanelBase actions = (EditorPanelBase) ((ScriptPane)getPane()).getEditorActions();
		
		super.addToolbar(builder);
		builder.addSeparator(toolbarGroup);
		builder.addAction(actions.getSearchActions(), toolbarGroup);
		builder.addAction(actions.getFileActions(), toolbarGroup);
	}

	@Override
	protected void addMenu(ActionList builder) {
		super.addMenu(builder);
		
		ActionList searchMenu = new ActionList();
		((EditorPanelBase) ((ScriptPane)getPane()).getEditorActions()).addSearchMenu(searchMenu);

		builder.add(createMenu(EditorMessages.getString("search.menu"), searchMenu), ActionList.GROUP_MAIN);
	}

	/**
	 * Highlights are cleared before the panel is hidden so search matches do not stay visible in
	 * the editor afterwards.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (!visible) {
			ScriptPane pane = (ScriptPane)getPane();
			
			clearHighlights(pane.getHighlighter());
			clearHighlights(pane.getFixedHighlighter());
		}
		
		super.setVisible(visible);
	}

	private void clearHighlights(Highlighter highlighter) {
		// Either highlighter may be null; a missing one is skipped.
		if (highlighter != null) {
			highlighter.removeAllHighlights();
		}
	}
	
	private class SearchKeyHandler implements KeyEventHandler {
		@Override
		public boolean handleKeyEvent(KeyEvent e) {
			int keyCode = e.getKeyCode();
			
			// Close the search panel using the configured shortcut/accelerator key
			KeyStroke config_stroke=getSearchKeyStroke();
			// Only the configured modifiers must be held; extra modifiers still match, so this
			// check wins over the fixed keys below.
			int modifiers = e.getModifiersEx();
			if(keyCode == config_stroke.getKeyCode() && 
				(modifiers & config_stroke.getModifiers()) == config_stroke.getModifiers()) {
				close();
				return true;
			}
			
			switch (e.getKeyCode()) {
			case KeyEvent.VK_O:
				// The fixed shortcuts below need an exact modifier match, unlike the configured
				// close key.
				if (modifiers == KeyEvent.ALT_DOWN_MASK) {
					findNext();
					return true;
				}
				break;
			case KeyEvent.VK_C:
				if (modifiers == KeyEvent.ALT_DOWN_MASK) {
					close();
					return true;
				}
				break;
			case KeyEvent.VK_F1:
				if (modifiers == 0) {
					JButton button = getHelpButton();
					// F1 is left to other handlers when no help button exists.
					if (button != null) {
						button.doClick(0);
						return true;
					}
				}			
				break;
			case KeyEvent.VK_ENTER:
				if (modifiers == ModifierMasks.MENU_SHORTCUT_MASK) {
					findNext();
					return true;
				}
				break;
			case KeyEvent.VK_TAB:
				// Focus moves for Ctrl+Tab and Ctrl+Shift+Tab, but the event is still reported
				// unhandled by returning false.
				if (modifiers == (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK)) {
					getPane().transferFocusBackward();
					break;
				}
				if (modifiers == KeyEvent.CTRL_DOWN_MASK) {
					getPane().transferFocus();
				}
				break;
			}

			return false;
		}
	}
}

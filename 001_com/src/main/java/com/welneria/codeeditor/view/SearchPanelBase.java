/*
 * Turns an EditorPanel over a ScriptPane into a search panel. It adds the find and replace actions
 * of the pane's EditorPanelBase to the toolbar, and builds a Search menu from the same object. It
 * also installs a key handler on the pane for the panel's shortcuts. Hiding the panel clears both
 * highlighters of the pane before delegating.
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.editor.KeyEventHandler;
import com.welneria.framework.gui.ModifierMasks;
import com.jidesoft.editor.highlight.Highlighter;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.KeyStroke;

public abstract class SearchPanelBase extends EditorPanel<ScriptPane> {

	public SearchPanelBase(Window owner) {
		super(owner);
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		// Installed after super.createComponents so the pane already exists.
		getEditor().addListener(new SearchKeyHandler());
	}
	
	/**
	 * The pane's actions must be an EditorPanelBase or this cast throws; fillMenuBar relies on the
	 * same cast.
	 */
	@Override
	protected void fillToolBar(ToolBarBuilder builder) {
		EditorPanelBase actions = (EditorPanelBase) (getEditor()).getEditorActions();
		
		super.fillToolBar(builder);
		builder.addSeparator(CUSTOM_GROUP);
		builder.addAction(actions.getSearchActions(), CUSTOM_GROUP);
		builder.addAction(actions.getFileActions(), CUSTOM_GROUP);
	}

	@Override
	protected void fillMenuBar(MenuBuilder builder) {
		super.fillMenuBar(builder);
		
		MenuBuilder searchMenu = new MenuBuilder();
		((EditorPanelBase) (getEditor()).getEditorActions()).addSearchMenu(searchMenu);

		builder.addItem(createMenu(EditorMessages.getString("search.menu"), searchMenu), MenuBuilder.GROUP_DEFAULT);
	}

	/**
	 * Highlights are cleared only on hide and before super.setVisible, so search marks do not stay
	 * in the editor once the panel closes.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (!visible) {
			ScriptPane pane = getEditor();
			
			clearHighlights(pane.getHighlighter());
			clearHighlights(pane.getFixedHighlighter());
		}
		
		super.setVisible(visible);
	}

	private void clearHighlights(Highlighter highlighter) {
		if (highlighter != null) {
			highlighter.removeAllHighlights();
		}
	}
	
	private class SearchKeyHandler implements KeyEventHandler {
		@Override
		public boolean handleKeyEvent(KeyEvent e) {
			int keyCode = e.getKeyCode();
			
			// Close the search panel using the configured shortcut/accelerator key
			KeyStroke config_stroke=getCancelKeyStroke();
			int modifiers = e.getModifiersEx();
			// Checked before the switch, so the configured cancel stroke wins over every case
			// below. Every configured modifier bit must be held, and extra ones are allowed. With
			// no configured modifiers the mask is 0, so that key cancels whatever modifiers are
			// down.
			if(keyCode == config_stroke.getKeyCode() && 
				(modifiers & config_stroke.getModifiers()) == config_stroke.getModifiers()) {
				cancel();
				return true;
			}
			
			// Unlike the cancel check, these cases need the exact modifier set: Alt+O confirms,
			// but Alt+Shift+O falls through to return false.
			switch (e.getKeyCode()) {
			case KeyEvent.VK_O:
				if (modifiers == KeyEvent.ALT_DOWN_MASK) {
					ok();
					return true;
				}
				break;
			case KeyEvent.VK_C:
				if (modifiers == KeyEvent.ALT_DOWN_MASK) {
					cancel();
					return true;
				}
				break;
			case KeyEvent.VK_F1:
				if (modifiers == 0) {
					JButton button = getHelpButton();
					// F1 acts only when a help button exists; otherwise it reaches return false.
					if (button != null) {
						button.doClick(0);
						return true;
					}
				}			
				break;
			case KeyEvent.VK_ENTER:
				if (modifiers == ModifierMasks.MENU_SHORTCUT_MASK) {
					ok();
					return true;
				}
				break;
			// Ctrl+Shift+Tab moves focus backward and Ctrl+Tab moves it forward. Both then reach
			// return false.
			case KeyEvent.VK_TAB:
				if (modifiers == (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK)) {
					getEditor().transferFocusBackward();
					break;
				}
				if (modifiers == KeyEvent.CTRL_DOWN_MASK) {
					getEditor().transferFocus();
				}
				break;
			}

			return false;
		}
	}
}

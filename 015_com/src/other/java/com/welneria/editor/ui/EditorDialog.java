/*
 * Base dialog that edits text in a BaseTextEditor created by a subclass, and builds its toolbar
 * and menus from that editor's settings. createComponents must run before the toolbar, menus and
 * main panel are built, since they read the editor and error label it creates. initListeners
 * creates the popup listener that createMenu attaches, and installs the shortcut schema bridge.
 * Key presses in the editor pass first through EditorKeyDispatcher, which maps cancel, OK and help
 * shortcuts onto the dialog. Cancelling compares the text with the value given to setEditorText
 * and asks before discarding edits.
 */
package com.welneria.editor.ui;

import com.welneria.editor.shortcut.ShortcutSchemaProvider;
import com.welneria.framework.AppServices;
import com.welneria.framework.gui.ComponentLayout;
import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.NamedMenu;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.jidesoft.editor.highlight.Highlighter;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

public abstract class EditorDialog extends DialogBase {

	/**
	 * Ten above the priority of the undo and clipboard group, which uses PRIORITY_HIGH + 50.
	 */
	protected static final Integer labelSpacing = LayoutLevels.PRIORITY_HIGH + 50 + 10;
	protected static final Dimension defaultEditorSize = new Dimension(800, 400);

	private static final int TAB_SIZE = 4;
	
	private PopupMenuCheckListener popupListener;
	private BaseTextEditor editor;
	private JLabel errorLabel;
	/**
	 * Text last passed to setEditorText, null until then; doCancel compares against it.
	 */
	private String originalText;
	/**
	 * When false, cancelling never asks for confirmation and OK is disabled.
	 */
	private boolean editable = true;
	
	protected EditorDialog(Window parent) {
		super(parent);
	}
	
	@Override
	protected void setupButtons() {
		super.setupButtons();
		getOkButton().setToolTipText(ComponentLayout.getKeyStrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, NamedMenu.MENU_SHORTCUT_MASK)));
		getCancelButton().setToolTipText(ComponentLayout.getKeyStrokeText(getCancelKeyStroke()));
	}
	
	protected abstract BaseTextEditor createEditor();
	
	protected abstract ShortcutSchemaProvider createShortcutProvider();

    public String getEditorText() {
    	String text = editor.getText();
    	// Whitespace-only text becomes an empty string; other text is returned unchanged,
    	// surrounding whitespace included.
    	if (text.trim().length() == 0) {
    		return "";
    	} else {
    		return(text);
    	}
    }
    
    public void setEditorText(String s) {
    	originalText = s;
        editor.setText(s);
        editor.setCaretPosition(0);
    }
    
    public void resetEditor() {
    	getEditor().onReset();
    }
    
    public void setErrorMessage(String message) {
    	errorLabel.setText(message);
    	// A null message hides the label, and the panel's hidemode 3 then gives it no space.
    	errorLabel.setVisible(message != null);
    }
    
    @Override
    protected String getDialogTitle() {
        return("Edit");
    }
    
    @Override
	protected void createComponents() {
		super.createComponents();
		
		errorLabel = new JLabel();
		errorLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    	errorLabel.setVisible(false);
		
		editor = createEditor();
		editor.setTabSize(TAB_SIZE);
		editor.addKeyHandler(new EditorKeyDispatcher());
		editor.setPreferredSize(getEditorSize());
		
		JButton helpButton = getHelpButton();
		if (helpButton != null) {
			helpButton.putClientProperty("hideHelpButton", Boolean.TRUE);
		}
	}
    
	@Override
	protected void registerKeyBindings() {
		super.registerKeyBindings();
		
		// The dispatcher below also handles Alt+O and Alt+C when the key reaches the editor.
		ComponentLayout.registerButtonShortcut(1, getOkButton(), (JComponent)getContentPane(), this, KeyEvent.VK_O, 8);
		ComponentLayout.registerButtonShortcut(1, getCancelButton(), (JComponent)getContentPane(), this, KeyEvent.VK_C, 8);
	}

	@Override
	protected void fillToolBar(LayoutLevels ll) {
		EditorSettings editorSettings = editor.getSettings();
    	ll.addAction(editorSettings.getUndoAction(), LayoutLevels.PRIORITY_HIGH + 50);
    	ll.addAction(editorSettings.getRedoAction(), LayoutLevels.PRIORITY_HIGH + 50);
    	ll.addSeparator(LayoutLevels.PRIORITY_HIGH + 50);
    	ll.addAction(editorSettings.getCutAction(), LayoutLevels.PRIORITY_HIGH + 50);
    	ll.addAction(editorSettings.getCopyAction(), LayoutLevels.PRIORITY_HIGH + 50);
    	ll.addAction(editorSettings.getPasteAction(), LayoutLevels.PRIORITY_HIGH + 50);
    	ll.addSeparator(labelSpacing);
    	ll.addAction(editorSettings.getFindAction(), labelSpacing);
    	ll.addAction(editorSettings.getReplaceAction(), labelSpacing);
    	// Help entries appear only when the dialog has a help topic; the same test guards the Help
    	// menu.
    	if (getHelpTopic() != null) {
	    	ll.addSeparator(LayoutLevels.PRIORITY_END);
	    	ll.addAction(editorSettings.getHelpAction(), LayoutLevels.PRIORITY_END);
        }
	}
	
	protected Dimension getEditorSize() {
		return(defaultEditorSize);
	}

	public BaseTextEditor getEditor() {
		return editor;
	}
	
    @Override
    protected void initListeners() {
    	super.initListeners();
    	
    	addWindowListener(new WindowAdapter() {
			@Override
    		public void windowActivated(WindowEvent e) {
    			// On each activation focus goes to getFocusTarget, which is the editor unless a
    			// subclass overrides it.
    			getFocusTarget().requestFocus();
    		}
    	});
    	
    	// All menus built by createMenu share this one listener, so it must exist before
    	// fillMenuBar runs.
    	popupListener = new PopupMenuCheckListener();
    	
		// The bridge reads and writes the schema through the provider from createShortcutProvider.
		EditorSchemaBridge editorBridge = new EditorSchemaBridge(createShortcutProvider());
		editorBridge.install(getKeyBindingRoot());
    }
    
    protected JComponent getFocusTarget() {
		return editor;
	}
	
    @Override
	protected boolean isMenuBarShown() {
		return true;
	}
	
	@Override
    protected void fillMenuBar(MenuBuilder menuBuilder) {
		
		// Settings
		MenuBuilder settingsMenuBuilder = new MenuBuilder();
		EditorSettings editorSettings = editor.getSettings();
		editorSettings.fillSettingsMenu(settingsMenuBuilder);
		JMenu settingsMenu = createMenu("Settings", 'S', settingsMenuBuilder);
		menuBuilder.addMenu(settingsMenu, MenuBuilder.PRIORITY_HIGH);
		
		// Edit
		MenuBuilder editMenuBuilder = new MenuBuilder();
		editorSettings.fillEditMenu(editMenuBuilder);
		JMenu editMenu = createMenu("Edit", 'E', editMenuBuilder);
		menuBuilder.addMenu(editMenu, MenuBuilder.PRIORITY_HIGH);
		
		// Search
		MenuBuilder searchMenuBuilder = new MenuBuilder();
		editorSettings.fillSearchMenu(searchMenuBuilder);
		JMenu searchMenu = createMenu("Search", 'S', searchMenuBuilder);
		menuBuilder.addMenu(searchMenu, MenuBuilder.PRIORITY_HIGH + 40);
		
		// Help
	        if (getHelpTopic() != null) {
	            MenuBuilder helpMenuBuilder = new MenuBuilder();
	            editorSettings.fillHelpMenu(helpMenuBuilder);
	            JMenu helpMenu = createMenu("Help", 'H', helpMenuBuilder);
	            menuBuilder.addMenu(helpMenu, MenuBuilder.PRIORITY_BOTTOM);
	        }
    }
    
    @Override
	protected ToolbarPosition getToolbarPosition() {
		return ToolbarPosition.TOOL_BAR;
	}

	protected JMenu createMenu(String name, char mnemonic, MenuBuilder menuBuilder) {
		JMenu menu = new NamedMenu(name);
		menu.setMnemonic(mnemonic);
		menuBuilder.populateMenu(menu);
		// Each menu's popup refreshes its action items as it opens.
		menu.getPopupMenu().addPopupMenuListener(popupListener);
		return menu;
	}

    @Override
    protected JComponent createMainComponent() {
    	// One column that grows and fills, one component per row; hidden components take no room.
    	JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
    	
    	customizePanel(panel);
    	
    	errorLabel.setBorder(createLabelBorder());
		panel.add(errorLabel);
		
		// pushy and grow let the editor take the remaining height below the error label.
		panel.add(wrapEditor(editor), "pushy, grow");
		
    	return panel;
    }
    
    protected CompoundBorder createLabelBorder() {
		return BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(""),
			BorderFactory.createEmptyBorder(3, 5, 3, 5));
	}

	protected JComponent wrapEditor(BaseTextEditor editor) {
		return editor;
	}

	protected void customizePanel(JPanel panel) {
	}
    
	@Override
    protected int getDialogWidth() {
        return(-1);
    }
    
    @Override
    protected int getDialogHeight() {
        return(-1);
    }
    
    @Override
    protected void doCancel() {
	String editorText = getEditorText();
	// Asks only when the text differs from originalText, is not blank text with a null original,
	// and the dialog is editable; if the user does not confirm, the dialog stays open. Example:
	// with a null original and text "  ", getEditorText gives "", which differs but is the blank
	// case, so the dialog closes without asking.
	if (!editorText.equals(originalText) && (!(editorText.trim().length() == 0 && originalText == null)) && editable
		&& !AppServices.getInstance().showConfirmDialog(
		this, "Discard changes?", null, DialogOption.CANCEL, DialogOption.CANCEL, 3).isConfirmed()) {
	    return;
	}
	super.doCancel();
    }
    
    @Override
    public void setVisible(boolean visible) {
    	if (!visible) {
    		// Hiding clears both highlighters; a null highlighter is skipped.
    		clearHighlights(editor.getHighlighter());
    		clearHighlights(editor.getFixedHighlighter());
    	}
    	super.setVisible(visible);
    }
    
	private void clearHighlights(Highlighter highlighter) {
		if (highlighter != null) {
			highlighter.removeAllHighlights();
		}
	}

	public void setEditable(boolean editable) {
    	this.editable = editable;
    	getOkButton().setEnabled(editable);
    }
    
	/**
	 * Returning true consumes the key so the editor does not process it; false lets it through.
	 */
	private class EditorKeyDispatcher implements KeyEventHandler {
		
		@Override
		public boolean handleKeyEvent(KeyEvent keyEvent) {
			int key = keyEvent.getKeyCode();
			
			KeyStroke submitKeyStroke = getCancelKeyStroke();
			// Key code and the older getModifiers flags must both equal the cancel key stroke
			// exactly.
			if (key == submitKeyStroke.getKeyCode() && keyEvent.getModifiers() == submitKeyStroke.getModifiers()) {
				doCancel();
				return true;
			} else {
				switch (key) {
					case KeyEvent.VK_O:
						// Modifier tests are exact, so Alt+Shift+O, for example, does not trigger
						// OK.
						if (keyEvent.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) {
							doOk();
							return true;
						}
						break;
					case KeyEvent.VK_C:
						if (keyEvent.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) {
							doCancel();
							return true;
						}
						break;
					case KeyEvent.VK_F1:
						if (keyEvent.getModifiersEx() == 0) {
							JButton helpButton = getHelpButton();
							if (helpButton != null) {
								// F1 with no modifiers clicks the help button only when one
								// exists; otherwise F1 reaches the editor.
								helpButton.doClick(0);
								return true;
							}
						}
						break;
					case KeyEvent.VK_ENTER:
						// Uses the same menu shortcut modifier with Enter as the OK button
						// tooltip.
						if (keyEvent.getModifiersEx() == NamedMenu.MENU_SHORTCUT_DOWN_MASK) {
							doOk();
							return true;
						}
						break;
				}
			}
			
			return false;
		}
		
	}
	
}

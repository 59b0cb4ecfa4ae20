/*
 * Builds an abstract dialog around a script editor pane. Subclasses supply the editor and an
 * editor factory. This class places an info label above the editor, builds a menu bar and a
 * toolbar layout from the editor's actions, and maps keys to accept, cancel and help. The base
 * dialog's hooks set the order: createComponents must run first because every other hook reads the
 * editor field, and addListeners must run before initMenuBar so createMenu has a popup listener to
 * attach. setEditorText records a starting text, and cancelAndHide compares the current text with
 * it to decide whether to ask before discarding edits.
 */
package com.beldarex.ui;

import com.beldarex.core.EditorFactory;
import com.jidesoft.editor.CodeEditor;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.sylanex.widgets.menu.ToolbarLayout;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

public abstract class  EditDialog extends AbstractDialog {

	/**
	 * Tab width in columns, applied to the editor in createComponents.
	 */
	private static final int TAB_SIZE = 4;
    protected static final Dimension DEFAULT_SIZE = new Dimension(800, 400);
    /**
     * Wider gap used around the replace and document actions in the toolbar layout: ten more than
     * the small spacing.
     */
    protected static final Integer MARGIN = ToolbarLayout.SMALL_SPACING + 10;
    
	/**
	 * Baseline text from the last setEditorText call; it stays null until then, and cancelAndHide
	 * treats null with a blank editor as unchanged.
	 */
	private String originalText;
    private PopupMenuStateListener popupListener;
    /**
     * Toolbar layout that initMenuBar creates and fills through populateEditMenu.
     */
    private ToolbarLayout contextMenu;
	private ScriptEditorPane editor;
	private JLabel infoLabel;
    
	protected EditDialog(BaseFrame frame) {
		super(frame);
	}

	protected EditDialog(BaseDialog owner) {
		super(owner);
	}
	
	protected abstract EditorFactory createEditorFactory();

	protected abstract ScriptEditorPane createEditor();
	
	/**
	 * Returns editor's text, or an empty string if it is blank.
	 */
	public String getEditorText() {
		// Text made only of spaces and line breaks collapses to an empty string, so callers and
		// cancelAndHide see blank text as empty.
		String str = editor.getText();
		if (str.trim().length() == 0) {
			return "";
		}
		return str;
	}
	
	/**
	 * Sets editor's text.
	 */
	public void setEditorText(String text) {
		// The raw text is kept as the baseline for cancelAndHide's change check; unlike
		// getEditorText, blank input is not turned into an empty string here.
		originalText = text;
		editor.setText(text);
		editor.setCaretPosition(0);
	}
	
	public void formatText() {
		((ScriptEditorPane) getEditor()).onClose();
	}
	
	public void setInfoText(String text) {
		infoLabel.setText(text);
	}
	
	@Override
	protected String getDialogTitle() {
	    return "Edit"; 
	}

	@Override
	protected void createComponents() {
		super.createComponents();
        infoLabel = new JLabel();
        infoLabel.setAlignmentY(1.0F);
        
		// The subclass editor is created here, before the menus, toolbar and listeners read this
		// field.
		editor = createEditor();
		editor.setTabSize(TAB_SIZE);
		editor.addKeyHandler(new KeyHandler());
		editor.setPreferredSize(getEditorSize());
		// The mnemonic letters O and C are the same letters bound in bindKeys and handled by
		// KeyHandler.
		getAcceptButton().setMnemonic('O');
		getCancelButton().setMnemonic('C');
		getHelpButton().putClientProperty("hideHelpButton", Boolean.TRUE);
	}
	
	@Override
	protected void bindKeys() {
		super.bindKeys();
		// Binds the O and C key codes, through the content pane, to the accept and cancel buttons.
		KeyBindings.bindKeyCode(1, getAcceptButton(), (JComponent) getContentPane(), this, KeyEvent.VK_O, 8);
		KeyBindings.bindKeyCode(1, getCancelButton(), (JComponent) getContentPane(), this, KeyEvent.VK_C, 8);
	}
	
	@Override
	protected void populateEditMenu(ToolbarLayout toolbarLayout) {
		// Fills the layout from the editor's action set in spaced groups: clipboard and caret
		// actions first, then the new, save and revert actions, then replace and document with the
		// wider MARGIN gap, then help after the large gap.
		EditorActions actions = editor.getActions();
		toolbarLayout.addAction(actions.getClipboardEditAction(), ToolbarLayout.SMALL_SPACING);
		toolbarLayout.addAction(actions.getCaretAction(), ToolbarLayout.SMALL_SPACING);
		toolbarLayout.addSpacing(ToolbarLayout.SMALL_SPACING);
		toolbarLayout.addAction(actions.getNewFileAction(), ToolbarLayout.SMALL_SPACING);
		toolbarLayout.addAction(actions.getSaveAction(), ToolbarLayout.SMALL_SPACING);
		toolbarLayout.addAction(actions.getRevertAction(), ToolbarLayout.SMALL_SPACING);
		toolbarLayout.addSpacing(MARGIN);
		toolbarLayout.addAction(actions.getReplaceAction(), MARGIN);
		toolbarLayout.addAction(actions.getDocumentAction(), MARGIN);
		toolbarLayout.addSpacing(ToolbarLayout.LARGE_SPACING);
		toolbarLayout.addAction(actions.getHelpAction(), ToolbarLayout.LARGE_SPACING);
	}


	/**
	 * Preferred editor size, 800 by 400 unless a subclass overrides it; createComponents reads it
	 * once.
	 */
	protected Dimension getEditorSize() {
		return DEFAULT_SIZE;
	}
	
	public CodeEditor getEditor() {
		return editor;
	}
	
	@Override
	protected void addListeners() {
		super.addListeners();
        // Focus returns to the editor each time the window is activated, so typing goes into the
        // text.
        addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent event) {
                editor.requestFocus();
            }
        });
        // Created here and attached by createMenu to each menu popup, so it has to exist before
        // initMenuBar builds the menus.
        popupListener = new PopupMenuStateListener();
		// Options from a new editor factory are attached to the dialog's options owner.
		EditorOptionsProvider provider = new EditorOptionsProvider(createEditorFactory());
		provider.attach(getOptionsOwner());
	}
	@Override
	protected void initMenuBar() {
		// Menus gathered by addMenus are copied into a new menu bar in the order getMenuItems
		// returns them. Then the context toolbar layout is filled with the same actions as
		// populateEditMenu.
		MenuBuilder menuBuilder = new MenuBuilder();
		addMenus(menuBuilder);
		JMenuBar menuBar = new JMenuBar();
		JMenuItem[] menuItems = menuBuilder.getMenuItems();
		for (JMenuItem item : menuItems) {
			menuBar.add(item);
		}
		setJMenuBar(menuBar);
        contextMenu = new ToolbarLayout(false);
        populateEditMenu(contextMenu);

	}
	
    /**
     * Each menu gets its own builder, filled from the editor's actions and wrapped by createMenu.
     * Each is registered with a priority: the first two top, the third normal, the help menu
     * bottom.
     */
    protected void addMenus(MenuBuilder menuBuilder) {
        MenuBuilder mb = new MenuBuilder();
        EditorActions a = editor.getActions();
        a.populateToolBarMenu(mb);
        menuBuilder.addMenu(createMenu("Settings", 'S', mb), MenuBuilder.PRIORITY_TOP);

        mb = new MenuBuilder();
        a.populateMainMenu(mb);
        menuBuilder.addMenu(createMenu("Edit", 'E', mb), MenuBuilder.PRIORITY_TOP);

        mb = new MenuBuilder();
        a.populateToolsMenu(mb);
        menuBuilder.addMenu(createMenu("Search", 'S', mb), MenuBuilder.PRIORITY_NORMAL);

        mb = new MenuBuilder();
        a.populateHelpMenu(mb);
        menuBuilder.addMenu(createMenu("Help", 'H', mb), MenuBuilder.PRIORITY_BOTTOM);
    }

	
	@Override
	protected boolean isApplyAllowed() {
		return true;
	}
	
	protected JMenu createMenu(String title, char mnemonic, MenuBuilder menuBuilder) {
	    JMenu menu = new KeyBindings(title);
	    menu.setMnemonic(mnemonic);
	    menuBuilder.populateMenu(menu);
	    menu.getPopupMenu().addPopupMenuListener(popupListener);
	    return menu;
	}

    @Override
	protected JComponent createContent() {
		// One growing column with no insets. wrap puts each component on its own row:
		// customizePanel's additions come first, then the info label, then the editor, which takes
		// the remaining height through pushy and grow.
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        customizePanel( panel );
        
        infoLabel.setBorder(BorderFactory.createTitledBorder(""));
        panel.add( infoLabel );
        JComponent editorPanel = wrapEditor( editor );
        panel.add(editorPanel, "pushy, grow");
        return panel;
	}
    
	/**
	 * Hook for subclasses to place the editor inside another component; by default the editor
	 * itself is added.
	 */
	protected JComponent wrapEditor( ScriptEditorPane editor ) {
        return editor;
    }

    /**
     * Hook that runs before the info label is added, so anything a subclass adds here sits above
     * it.
     */
    protected void customizePanel( JPanel panel ) {
        
    }


	@Override
	protected int getDefaultIndex() {
		return -1;
	}

	@Override
	protected int getFocusIndex() {
		return -1;
	}
	
	@Override
	protected void cancelAndHide() {
		// Closes without asking when the text is unchanged, or when no text was ever set and the
		// editor is blank. Example: the original is "abc" and the editor holds only spaces.
		// getEditorText gives an empty string, which differs, so the user is asked. With a null
		// original and a blank editor, the dialog closes at once.
		if (getEditorText().equals(originalText) || (getEditorText().trim().length() == 0 && originalText == null)) {
			super.cancelAndHide();
		}

		else {
			YesNo result = AppContext.getInstance().showChoiceAlert(this, "Discard changes?", null, YesNo.NO, YesNo.NO, 3);
			// Only a NO answer keeps the dialog open; any other result discards the edits and
			// hides it.
			if (result == YesNo.NO) {
				return;
			}
			super.cancelAndHide();
		}
	}
	/**
	 * Editor key handler for F1, Alt+O and Alt+C. Modifiers must match exactly, so Alt+Shift+O is
	 * not handled. Returning true marks the key as handled; every other key returns false.
	 */
	private class KeyHandler implements KeyEventHandler {
		
		@Override
		public boolean handleKeyEvent(KeyEvent event) throws BadLocationException {
			switch (event.getKeyCode()) {
			case KeyEvent.VK_F1:
				if (event.getModifiersEx() == 0) {
					getHelpButton().doClick(0);
					return true;
				}
				break;
			case KeyEvent.VK_O:
				if (event.getModifiersEx() == InputEvent.ALT_DOWN_MASK) {
					accept();
					return true;
				}
				break;
			case KeyEvent.VK_C:
				if (event.getModifiersEx() == InputEvent.ALT_DOWN_MASK) {
	            	cancelAndHide();
	            	return true;
				}
				break;
			}
			return false;
		}
		
	}
}

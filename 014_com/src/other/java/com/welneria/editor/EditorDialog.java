/*
 * Abstract dialog that hosts a TextEditor with a toolbar, menus, a hideable message label and
 * keyboard shortcuts. Subclasses supply the editor and the EditorHost whose settings the settings
 * action edits. createButtons builds the editor and label that the toolbar, menu and content
 * methods later use, and addListeners creates the popup listener that createMenu attaches. setText
 * records a baseline so cancelAndHide can ask before discarding edits. Key presses in the editor
 * are first offered to a DialogKeyListener, which maps Escape, Alt+O, Alt+C, F1 and
 * menu-shortcut+Enter to dialog commands.
 */
package com.welneria.editor;

import com.welneria.editor.shortcuts.EditorHost;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.KeyBindings;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog that edits text in a code editor.
 */
@SuppressWarnings("serial")
public abstract class EditorDialog extends AbstractDialog {

    /**
     * Toolbar priority for the search group, ten above the PRIORITY_HIGH + 50 used by undo and
     * clipboard actions, so search and replace get a priority of their own.
     */
    protected static final Integer TEXT_GAP = ToolBarBuilder.PRIORITY_HIGH + 50 + 10;
    protected static final Dimension DEFAULT_SIZE = new Dimension(800, 400);

    private static final int TAB_SIZE = 4;

    private String originalText;
    private MenuStateUpdater popupListener;
    private TextEditor editor;
    private JLabel messageLabel;
    private boolean modifiable = true;

    protected EditorDialog(Window parent) {
        super(parent);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        // The tooltips show strokes that DialogKeyListener also handles: menu-shortcut+Enter for
        // OK and the dialog's escape key for cancel.
        getOkButton().setToolTipText(ActionBinder.toDisplayText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyBindings.MENU_SHORTCUT_MASK)));
        getCancelButton().setToolTipText(ActionBinder.toDisplayText(getEscapeKey()));
    }

    /**
     * Creates the text editor shown in the dialog.
     */
    protected abstract TextEditor createEditor();

    /**
     * The host whose editor settings the settings action edits.
     */
    protected abstract EditorHost createActionTarget();

    /**
     * Whitespace-only content is reported as an empty string; for example "  \n" returns "", which
     * cancelAndHide treats as no text.
     */
    public String getText() {
        String text = editor.getText();
        if (text.trim().length() == 0) {
            text = "";
        }
        return text;
    }

    public void setText(String text) {
        // originalText is the baseline for the unsaved-changes check in cancelAndHide; the caret
        // goes back to the start after each load.
        originalText = text;
        editor.setText(text);
        editor.setCaretPosition(0);
    }

    public void clearHistory() {
        getEditor().reset();
    }

    /**
     * Passing null hides the label; any non-null value shows it.
     */
    public void setMessage(String t) {
        messageLabel.setText(t);
        messageLabel.setVisible(t != null);
    }

    @Override
	protected String getDialogTitle() {
		return "Edit";
	}
    
    @Override
    protected void createButtons() {
        super.createButtons();
        messageLabel = new JLabel();
        messageLabel.setAlignmentY(BOTTOM_ALIGNMENT);
        messageLabel.setVisible(false);
        // The editor and message label exist only after this method runs; populateToolBarButtons,
        // populateMenuItems, computeSize and getText all dereference them.
        editor = createEditor();
        editor.setTabSize(TAB_SIZE);
        // This is TextEditor's KeyHandler overload, so the listener joins the editor's own handler
        // chain rather than the AWT key listeners.
        editor.addKeyListener(new DialogKeyListener());
        editor.setPreferredSize(getPreferredSize2());
        getHelpButton().putClientProperty("hideHelpButton", true);
    }

    @Override
	protected void bindKeys() {
		super.bindKeys();
        // Alt+O and Alt+C act on the OK and cancel buttons while focus is anywhere under the
        // content pane; inside the editor, DialogKeyListener handles the same strokes and consumes
        // them.
        ActionBinder.registerKey(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, getOkButton(), (JComponent)getContentPane(), this, KeyEvent.VK_O, InputEvent.ALT_MASK);
        ActionBinder.registerKey(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, getCancelButton(), (JComponent)getContentPane(), this, KeyEvent.VK_C, InputEvent.ALT_MASK);
	}
    
    @Override
    protected void populateToolBarButtons(ToolBarBuilder builder) {
        EditorActions model = editor.getModel();
        // Undo, redo and clipboard actions share PRIORITY_HIGH + 50, search and replace use
        // TEXT_GAP, and help sits at PRIORITY_LOW + 100.
        builder.addAction(model.getUndoAction(), ToolBarBuilder.PRIORITY_HIGH + 50);
        builder.addAction(model.getRedoAction(), ToolBarBuilder.PRIORITY_HIGH + 50);
        
        builder.addSpacer(ToolBarBuilder.PRIORITY_HIGH + 50);
        builder.addAction(model.getCopyAction(), ToolBarBuilder.PRIORITY_HIGH + 50);
        builder.addAction(model.getCutAction(), ToolBarBuilder.PRIORITY_HIGH + 50);
        builder.addAction(model.getPasteAction(), ToolBarBuilder.PRIORITY_HIGH + 50);
        
        builder.addSeparator(TEXT_GAP);
        builder.addAction(model.getSearchAction(), TEXT_GAP);
        builder.addAction(model.getReplaceAction(), TEXT_GAP);
        
        builder.addSpacer(ToolBarBuilder.PRIORITY_LOW + 100);
        builder.addAction(model.getHelpAction(), ToolBarBuilder.PRIORITY_LOW + 100);
    }
    
    protected Dimension getPreferredSize2() {
    		return DEFAULT_SIZE;
    }

    public TextEditor getEditor() {
        return editor;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent evt) {
                // Each activation moves focus to the editor, or to whatever a subclass returns
                // from getFocusComponent.
                getFocusComponent().requestFocus();
            }
        });
        // createMenu attaches this one shared listener to every menu's popup, so it has to be
        // created before the menus are built to take effect on them.
        popupListener = new MenuStateUpdater();
        // The settings action reads and writes the host returned by createActionTarget and is
        // installed on the dialog's toolbar.
        EditorPanelAction action = new EditorPanelAction(createActionTarget());
        action.install(getToolBar());
    }

    protected JComponent getFocusComponent() {
        return editor;
    }

    @Override
	protected boolean hasMenuBar() {
		return true;
	}

    @Override
    protected void populateMenuItems(MenuBuilder menuBuilder) {
    		MenuBuilder menuSettings = new MenuBuilder();
        EditorActions model = editor.getModel();
        model.addToolBarIconMenu(menuSettings);
        menuBuilder.addMenu(createMenu("Settings", 'S', menuSettings), MenuBuilder.PRIORITY_HIGH);
        
        MenuBuilder menuEdit = new MenuBuilder();
        model.addEditItems(menuEdit);
        menuBuilder.addMenu(createMenu("Edit", 'E', menuEdit), MenuBuilder.PRIORITY_HIGH);
        
        MenuBuilder menuSearch = new MenuBuilder();
        model.addSearchItems(menuSearch);
        menuBuilder.addMenu(createMenu("Search", 'S', menuSearch), MenuBuilder.PRIORITY_HIGH + 40);
        
        MenuBuilder menuHelp = new MenuBuilder();
        model.addHelpItems(menuHelp);
        menuBuilder.addMenu(createMenu("Help", 'H', menuHelp), MenuBuilder.GROUP_HELP);
    }
    
    @Override
    protected boolean hasToolBar() {
    		return true;
    }

    protected JMenu createMenu(String text, char mnemonic, MenuBuilder menuBuilder){
        // KeyBindings is used as the JMenu here; its popup gets the shared MenuStateUpdater so the
        // items refresh just before display.
        JMenu menu = new KeyBindings(text);
        menu.setMnemonic(mnemonic);
        menuBuilder.populateMenu(menu);
        menu.getPopupMenu().addPopupMenuListener(popupListener);
        return menu;
    }
    
    @Override
    protected JComponent computeSize() {
        // Single-column MigLayout that wraps after each component; hidemode 3 makes the hidden
        // message label take no space, and the editor fills the remaining height.
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
        customizePanel(mainPanel);
        messageLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(""),
            BorderFactory.createEmptyBorder(3, 5, 3, 5)
        ));   
        mainPanel.add(messageLabel);
        mainPanel.add(wrapEditor(editor), "pushy, grow");
        return mainPanel;
    }

    protected JComponent wrapEditor(TextEditor editor) {
        return editor;
    }

    protected void customizePanel(JPanel mainPanel) {
    }

    @Override
    protected int getBaseWidth() {
        return -1;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    @Override
    protected void cancelAndHide() {
        // A prompt appears only if the text differs from the baseline, is not a blank text against
        // a null baseline, and modifiable is set. For example, a null baseline with blank text
        // closes without asking, while a null baseline with "x" asks first.
        if (!getText().equals(originalText)
            && (getText().trim().length() != 0 || originalText != null) && modifiable) {
            // If the confirmation is not given, the early return leaves the dialog open.
            if (!FrameworkApplication.getInstance().showOptionDialog(this, "Discard changes?", null, DialogOption.CANCEL, DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isConfirmed()) {
                return;
            }
        }
        super.cancelAndHide();
    }

    public void setBusy(boolean busy) {
        this.modifiable = busy;
        getOkButton().setEnabled(busy);
    }

    /**
     * Handles key presses in the editor before its default processing; returning true consumes the
     * event so TextEditor does not pass it on.
     */
    private class DialogKeyListener implements KeyHandler {

        @Override
        public boolean handleKeyEvent(KeyEvent e) {
            int key = e.getKeyCode();
            KeyStroke escape = getEscapeKey();
            if(key == escape.getKeyCode() &&  e.getModifiers() == escape.getModifiers()) {
                cancelAndHide();
                return true;
            }
            switch (key) {
                case KeyEvent.VK_O:
                    // Exact equality with ALT_DOWN_MASK means Alt+Shift+O does not match and falls
                    // through to normal editing.
                    if (e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) {
                        initialize();
                        return true;
                    }
                    break;
                case KeyEvent.VK_C:
                    if (e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) {
                        cancelAndHide();
                        return true;
                    }
                    break;
                case KeyEvent.VK_F1:
                    if (e.getModifiersEx() == 0) {
                        // F1 with no modifiers clicks the help button programmatically with zero
                        // press time.
                        getHelpButton().doClick(0);
                        return true;
                    }
                    break;
                case KeyEvent.VK_ENTER:
                    // Menu-shortcut+Enter triggers initialize(), the stroke shown in the OK
                    // button's tooltip; plain Enter falls through to the editor.
                    if (e.getModifiersEx() == KeyBindings.MENU_SHORTCUT_DOWN_MASK) {
                        initialize();
                        return true;
                    }
                    break;
            }
            return false;
        }
    }
}

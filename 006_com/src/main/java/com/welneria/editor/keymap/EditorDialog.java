/*
 * Abstract OK/Cancel dialog that hosts a KeyMapEditor under a title label, with a menu bar and
 * toolbar built from the editor's EditorActionSet. createButtons creates the editor and label and
 * addListeners creates the shared popup refresher; the menu, toolbar and content code read those
 * fields, so those steps have to run first. setText records the starting text, and confirm
 * compares against it before discarding edits. Subclasses supply the editor, the key map and
 * optionally extra components above the label.
 */
package com.welneria.editor.keymap;

import com.welneria.keymap.ShortcutHost;
import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.editor.CodeEditor;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Text Editor Dialog
 *
 */
public abstract class EditorDialog extends OkCancelDialog {
    /**
     * A priority ten above normal, shared by the glue before the find group and by the find and
     * replace buttons so that group carries one priority of its own.
     */
    protected static final Integer  PADDING     = ButtonBarBuilder.PRIORITY_NORMAL + 10;
    protected static final Dimension defaultSize = new Dimension(800, 400);

    private static final int       tabSize         = 4;

    /**
     * Text last passed to setText; stays null if setText is never called, a case confirm handles.
     */
    private String                 originalText;
    private ButtonBarBuilder       optionsBar;
    private PopupMenuRefresher     popupListener;

    /**
     * Package-private so EditorWindowListener can focus it directly; set only in createButtons.
     */
    KeyMapEditor            editor;
    private JLabel                 titleLabel;

    /**
     * Create with owner frame
     * @param owner - parent window
     */
    protected EditorDialog(AppFrame owner) {
        super(owner);
    }

    /**
     * Create with owner dialog
     * @param owner - parent window
     */
    protected EditorDialog(AppDialog owner) {
        super(owner);
    }
    
    /**
     * Create editor content
     * @return editor component
     */
    protected abstract KeyMapEditor createEditorComponent();

    /**
     * Create key map editor for dialog
     * @return key map editor
     */
    protected abstract ShortcutHost createKeyMap();

    /**
     * Get text from dialog
     * @return text
     */
    public String getText() {
        // Return blank text as an empty string
        String toExamine = editor.getText();

        // Text that is empty or only whitespace comes back as "", e.g. "  \n" returns ""; anything
        // else is returned unchanged, surrounding spaces included.
        return (toExamine.trim().length() == 0) ? "" : toExamine;
    }

    /**
     * Set text content
     * @param s - text
     */
    public void setText(String s) {
        // The caret is moved to the start after loading; the editor's own setText also refreshes
        // undo/redo enablement.
        originalText = s;
        editor.setText(s);
        editor.setCaretPosition(0);
    }

    /**
     * Refresh text content/settings
     */
    public void refresh() {
        ((KeyMapEditor) this.getEditor()).refresh();
    }

    /**
     * Set label above editor
     * @param s - label text
     */
    public void setLabelText(String s) {
        titleLabel.setText(s);
    }

    @Override
    protected String getDialogTitle2() {
        return "Edit";
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        titleLabel = new JLabel();
        titleLabel.setAlignmentY(JLabel.BOTTOM_ALIGNMENT);
        
        // The editor is created here rather than in createContent; createContent, populateToolBar
        // and buildMenus all rely on it already existing.
        editor = createEditorComponent();
        editor.setTabSize(tabSize);
        // EditorKeyHandler sees key presses before the editor's own handling, giving F1, Alt+O and
        // Alt+C to the dialog buttons.
        editor.addKeyHandler(new EditorKeyHandler(this));

        editor.setPreferredSize(getEditorSize());
        getPrimaryButton().setMnemonic('O');
        getCancelButton().setMnemonic('C');
        getHelpButton().putClientProperty("hideHelpButton", Boolean.TRUE);  // NON-NLS
    }

    @Override
    protected void bindEscape() {
        super.bindEscape();

        // Besides the base bindings, Alt+O and Alt+C are bound on the content pane to the primary
        // and cancel buttons, matching their mnemonics.
        KeyBindings2.bindListener(1, getPrimaryButton(),
                (JComponent) getContentPane(), this, KeyEvent.VK_O, InputEvent.ALT_MASK);
        KeyBindings2.bindListener(1, getCancelButton(),
                (JComponent) getContentPane(), this, KeyEvent.VK_C, InputEvent.ALT_MASK);
    }

    @Override
    protected void populateToolBar(ButtonBarBuilder builder) {
        // Build edit actions
        EditorActionSet actions = editor.getActions();

        builder.addAction(actions.getUndoAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(actions.getRedoAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);

        builder.addAction(actions.getCopyAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(actions.getCutAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(actions.getPasteAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addGlue(PADDING);

        // Build find actions
        builder.addAction(actions.getFindAction(), PADDING);
        builder.addAction(actions.getReplaceAction(), PADDING);
        builder.addGlue(ButtonBarBuilder.PRIORITY_LOW);
        builder.addAction(actions.getHelpAction(), ButtonBarBuilder.PRIORITY_LOW);
    }

    /**
     * Get preferred size of the editor
     * @return editor size
     */
    protected Dimension getEditorSize() {
        return defaultSize;
    }
 
    /**
     * get editor component for dialog
     * @return code editor
     */
    public CodeEditor getEditor() {
        return editor;
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        addWindowListener(new EditorWindowListener(this));
        // One refresher instance is shared by every menu createMenu builds, so it must exist
        // before afterLayout calls buildMenus.
        popupListener = new PopupMenuRefresher();
        // A separate EditorKeyMapPanel over a fresh key map from createKeyMap puts the icon-size
        // control on the toolbar.
        new EditorKeyMapPanel(createKeyMap()).attachToToolBar(getToolBar());
    }

    @Override
    protected void afterLayout() {
        MenuBuilder mb = new MenuBuilder();
        buildMenus(mb);

        JMenuBar menuBar = new JMenuBar();
        JMenuItem[] menuItems = mb.getItems();

        for (JMenuItem mi : menuItems) {
            menuBar.add(mi);
        }

        setJMenuBar(menuBar);

        optionsBar = new ButtonBarBuilder(false);
        populateToolBar(optionsBar);
    }

    protected void buildMenus(MenuBuilder mb) {
        // Each menu gets a fresh MenuBuilder filled by the action set, is wrapped by createMenu,
        // and is added to the top-level builder with its priority.
        MenuBuilder submb = new MenuBuilder();
        EditorActionSet actions = editor.getActions();

        actions.populateSettingsMenu(submb);
        mb.addItem(createMenu("Settings", 'S', submb), MenuBuilder.PRIORITY_FIRST);

        submb = new MenuBuilder();
        actions.populateEditMenu(submb);
        mb.addItem(createMenu("Edit", 'E', submb), MenuBuilder.PRIORITY_FIRST);

        submb = new MenuBuilder();
        actions.populateSearchMenu(submb);
        mb.addItem(createMenu("Search", 'S', submb), MenuBuilder.PRIORITY_NORMAL);

        submb = new MenuBuilder();
        actions.populateHelpMenu(submb);
        mb.addItem(createMenu("Help", 'H', submb), MenuBuilder.PRIORITY_LAST);
    }

    @Override
    protected boolean hasToolBar() {
        return true;
    }

    protected JMenu createMenu(String title, char mnemonic, MenuBuilder mb) {
        JMenu m = new KeyBindings(title);
        m.setMnemonic(mnemonic);
        mb.addTo(m);
        m.getPopupMenu().addPopupMenuListener(popupListener);
        return m;
    }

    @Override
    protected JComponent createContent() {
        // One growing, filling column with no insets; wrap puts each added component on its own
        // row, so extras, label and editor stack vertically.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));

        addExtraComponents(p);
        
        titleLabel.setBorder(BorderFactory.createTitledBorder(""));

        p.add(titleLabel);
        // pushy and grow give the editor all spare vertical space; wrapEditor lets subclasses
        // place it inside another component first.
        p.add(wrapEditor(editor), "pushy, grow");  // NON-NLS

        return p;
    }
    
    protected JComponent wrapEditor(KeyMapEditor editor) {
        return editor;
    }

    protected void addExtraComponents(JPanel p) {
        // Override to add more components
    }
    
    @Override
    protected int getContentWidth() {
        return -1;
    }

    @Override
    protected int getContentHeight() {
        return -1;
    }
    
    /**
     * OkCancelDialog sends the Cancel button, Escape and window closing to confirm().
     */
    @Override
    protected void confirm() {
        // Text counts as unchanged when getText equals the original, or when the editor is blank
        // and no text was ever set; e.g. original "abc" with editor "abc" closes directly, while
        // "abd" asks.
        if (getText().equals(originalText)
                || (getText().trim().length() == 0 && originalText == null)) {
            // Unchanged text
        } else {            
            // The question defaults to No; answering No returns early and skips the base confirm.
            if (AppFramework.getInstance().askOption(this, "Discard changes?", YesNo.NO,
                    YesNo.NO, JOptionPane.QUESTION_MESSAGE) == YesNo.NO) {
                return;
            }
        }
        
        super.confirm();
    }
}

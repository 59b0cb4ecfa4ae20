/*
 * Configures a text-editor dialog around a BaseTextEditor. When buttons are created it sets a tab
 * size and installs keyboard shortcuts. It also adds find and replace buttons to the toolbar and a
 * search submenu built from the editor's ActionSet, and it clears the editor's highlights when the
 * dialog is hidden. Each hook calls the inherited version and casts getEditor to BaseTextEditor.
 */
package com.welneria.editor;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.codeeditor.EditorMessages;
import com.jidesoft.editor.highlight.Highlighter;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.KeyStroke;

public abstract class FindDialog extends AbstractTextEditorDialog<BaseTextEditor> {
    private final static int TAB_SIZE = 4;

    public FindDialog(Window owner) {
        super(owner);
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        BaseTextEditor te = (BaseTextEditor) getEditor();
        // Tab width of 4 columns, applied here once the editor exists.
        te.setTabSize(TAB_SIZE);
        te.addKeyHandler(new KeyHandler());
    }

    @Override
    protected void addToolBarItems(ToolBarBuilder builder) {
        ActionSet actions = ((BaseTextEditor) getEditor()).getActions();
        super.addToolBarItems(builder);

        builder.appendSpacer(contentGap);
        // In ActionSet, getMacroActions holds the FindAction and getProjectActions holds the
        // ReplaceAction.
        builder.addPlainButton(actions.getMacroActions(), contentGap);
        builder.addPlainButton(actions.getProjectActions(), contentGap);
    }

    @Override
    protected void addMenuItems(MenuBuilder builder) {
        super.addMenuItems(builder);
        MenuBuilder list = new MenuBuilder();
        ((BaseTextEditor) getEditor()).getActions().addLookupItems(list);
        builder.addItem(createMenu(EditorMessages.getString("search.menu"), list), MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            BaseTextEditor te = (BaseTextEditor) getEditor();
            // Highlights are cleared only when hiding, before super.setVisible runs;
            // clearHighlights skips a null highlighter.
            clearHighlights(te.getHighlighter());
            clearHighlights(te.getFixedHighlighter());
        }

        super.setVisible(visible);
    }

    private void clearHighlights(Highlighter h) {
        if (h != null) {
            h.removeAllHighlights();
        }
    }

    private class KeyHandler implements KeyEventHandler {
        @Override
        public boolean handleKeyEvent(KeyEvent e) {
            int code = e.getKeyCode();
            KeyStroke close = getCloseKeyStroke();
            int mods = e.getModifiersEx();
            // The close keystroke matches when its modifiers are a subset of those pressed, so
            // extra keys are tolerated; if the close modifiers are 0 the mask test always passes.
            if (code == close.getKeyCode() && (mods & close.getModifiers()) == close.getModifiers()) {
                cancel();
                return true;
            }

            switch (code) {
                case KeyEvent.VK_O:
                    // Unlike the close check, these cases compare modifiers exactly, so
                    // Alt+Shift+O is not accepted here.
                    if (mods == KeyEvent.ALT_DOWN_MASK) {
                        accept();
                        return true;
                    }
                    break;
                case KeyEvent.VK_ENTER:
                    if (mods == ShortcutMenu.menuShortcutMask) {
                        accept();
                        return true;
                    }
                    break;
                case KeyEvent.VK_C:
                    if (mods == KeyEvent.ALT_DOWN_MASK) {
                        cancel();
                        return true;
                    }
                    break;
                case KeyEvent.VK_F1:
                    if (mods == 0) {
                        JButton help = getHelpButton();
                        // Without a help button, F1 falls through and is reported as not handled.
                        if (help != null) {
                            help.doClick(0);
                            return true;
                        }
                    }
                    break;
                case KeyEvent.VK_TAB:
                    // Ctrl+Shift+Tab and Ctrl+Tab move the focus out of the editor
                    if (mods == (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK)) {
                        // Either focus move still ends at return false, reporting the key as not
                        // handled.
                        getEditor().transferFocusBackward();
                    } else if (mods == KeyEvent.CTRL_DOWN_MASK) {
                        getEditor().transferFocus();
                    }
                    break;
            }
            return false;
        }
    }
}

/*
 * Shows completion items for a code editor in a fixed popup list and inserts the chosen item into
 * the editor's document. setItems fills the list, or shows one disabled placeholder when there are
 * no items. dispatchKey runs the list's own key bindings for a key stroke, so keys typed elsewhere
 * can move the selection. acceptSelected hides the popup and replaces the item's start-to-end
 * range with its name. The NO_SUGGESTIONS placeholder is shared with CompletionRenderer, which
 * draws it as text.
 */
package com.A.B.C.completion;

import com.zaldevex.editor.CodeEditor2;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.utils.PortingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;

public class CompletionPopup extends JidePopup
{
    private static final BevelBorder popupBorder = new BevelBorder(BevelBorder.RAISED, new Color(214, 211, 206),
                                                                   Color.WHITE, new Color(66, 65, 66), new Color(132, 130, 132));
    private static final Color backgroundColor = new Color(235, 244, 254);
    /**
     * An empty rectangle shared by every popup; scrolling to it in setItems returns the list to
     * its top-left corner.
     */
    private static final Rectangle visibleRect = new Rectangle();

    /**
     * Sentinel placed in the model when there are no items; CompletionRenderer and acceptSelected
     * recognise it by identity or type.
     */
    public final static Object NO_SUGGESTIONS = new Object();
    private JList list;
    private JScrollPane scrollPane;
    private CodeEditor2 editor;

    public CompletionPopup(CodeEditor2 editor)
    {
        this.editor = editor;

        setMovable(false);
        setResizable(false);
        list = new JList();
        scrollPane = new JScrollPane(list);
        scrollPane.setBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        setOwner(editor);
        setPopupBorder(popupBorder);
        scrollPane.setBackground(backgroundColor);
        list.setBackground(backgroundColor);
        setBackground(backgroundColor);

        list.setCellRenderer(new CompletionRenderer(editor));
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double-click accepts the row under the mouse the same way acceptSelected does
                // for keyboard use.
                if(e.getClickCount() == 2) acceptSelected();
            }
        });
    }

    public void setItems(List<CompletionItem> items)
    {
        // A fresh selection model drops any selection left over from the previous set of items.
        list.setSelectionModel(new DefaultListSelectionModel());
        list.scrollRectToVisible(visibleRect);
        DefaultListModel model = new DefaultListModel();

        // With no items, the list holds only the placeholder and is disabled, which makes
        // dispatchKey ignore keys.
        if(items.size() == 0) {
            model.addElement(NO_SUGGESTIONS);
            list.setEnabled(false);
        }
        else {
            for(CompletionItem item: items) {
                model.addElement(item);
            }

            list.setEnabled(true);
        }

        list.setModel(model);
        // Visible rows are capped by the editor option, e.g. 3 items with a limit of 10 gives 3
        // rows; the empty case gives 1 row for the placeholder.
        list.setVisibleRowCount(Math.min(editor.getOptions().getMaxPopupRows(), model.size()));
        // An already showing popup is re-packed so its height follows the new row count.
        if(isPopupVisible()) packPopup();
    }

    public void dispatchKey(KeyStroke keyStroke)
    {
        if(!list.isEnabled()) return;

        // Looks up the list's own InputMap and ActionMap and runs the bound action with the list
        // as source, e.g. a down-arrow binding moves the selection one row.
        Object actionKey = list.getInputMap().get(keyStroke);
        if(actionKey != null) {
            Action action = list.getActionMap().get(actionKey);
            if(action != null) {
                action.actionPerformed(new ActionEvent(list, 0, null));
            }
        }
    }

    public void dismiss()
    {
        hidePopup(true);
    }

    public void acceptSelected()
    {
        // The popup is hidden before inserting; dismiss passes true here instead, so JidePopup can
        // tell the two ways of closing apart.
        hidePopup(false);
        Object selected = list.getSelectedValue();
        // The type check skips both a null selection and the NO_SUGGESTIONS placeholder.
        if(selected instanceof CompletionItem) {
            try {
                insertItem((CompletionItem) selected);
            }
            catch(BadLocationException e) {
                e.printStackTrace();
            }
        }
    }

    private void insertItem(CompletionItem info) throws BadLocationException
    {
        String text = String.valueOf(info.getName());
        if(text.length() == 0) return;

        SyntaxDocument doc = editor.getDocument();
        // The item's range covers the text already typed, e.g. start 10 and end 13 replaces those
        // three characters with the full name.
        int replaceLength = info.getEnd() - info.getStart();
        doc.replace(info.getStart(), replaceLength, text, null);
        // place the caret between the parentheses of a method that takes arguments
        if(info.getKind() == 6 && text.endsWith("()")
            && !String.valueOf(info.getTypeName()).contains("()")) {
            // For example, after inserting "append()" the caret sits after ")" and is moved back
            // one character to between the parentheses.
            editor.moveToPreviousChar(false);
        }
    }

    @Override
    protected void internalShowPopup(int x, int y, Component component)
    {
        // The owner is set again on every show, not only in the constructor.
        setOwner(editor);

        Dimension screenSize = PortingUtils.getScreenSize(component);
        // error is how far the popup would extend past the right screen edge, e.g. x 1800, width
        // 300, screen 1920 gives 180, so x becomes 1620.
        int error = x + getPreferredSize().width - screenSize.width;
        if(error > 0) {
            x -= error;
        }
        super.internalShowPopup(x, y, component);
    }

    @Override
    public void packPopup()
    {
        // Clearing a fixed preferred size lets pack measure the current content instead of keeping
        // the old size.
        setPreferredSize(null);
        super.packPopup();
    }
}

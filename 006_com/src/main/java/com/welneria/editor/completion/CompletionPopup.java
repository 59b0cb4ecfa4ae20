/*
 * Shows completion items in a list inside a popup that is owned by the JavadocEditor and cannot be
 * moved or resized, and inserts the chosen item into the editor's document. The editor fills the
 * list through updateItems and forwards key strokes through dispatchKey, so the list's own key
 * bindings move the selection. The popup closes through dismiss or acceptSelection, and a double
 * click, caught by PopupMouseAdapter, also accepts. An empty item list appears as a single
 * EMPTY_MARKER row in a disabled list, so dispatchKey ignores keys and acceptSelection inserts
 * nothing.
 */
package com.welneria.editor.completion;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.editor.JavadocEditor;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.utils.PortingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Iterator;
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
    private static final BevelBorder popupBorder = new BevelBorder(BevelBorder.RAISED, new Color(214, 211, 206), Color.WHITE, new Color(66, 65, 66), new Color(132, 130, 132));
    private static final Color backgroundColor = new Color(235, 244, 254);
    /**
     * An empty rectangle at the origin, used to scroll the list back to its top when the items
     * change; it is static and so shared by every popup.
     */
    private static final Rectangle visibleRect = new Rectangle();
    /**
     * Placeholder row for an empty item list; acceptSelection skips it because it is not a
     * CompletionItem.
     */
    public static final Object EMPTY_MARKER = new Object();

    private JList list;
    private JScrollPane scrollPane;
    private JavadocEditor editor;

    public CompletionPopup(JavadocEditor editor)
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
        list.setCellRenderer(new CompletionCellRenderer(editor));
        list.addMouseListener(new PopupMouseAdapter(this));
    }

    public void updateItems(List items)
    {
        // A fresh selection model drops any selection left over from the previous set of items.
        list.setSelectionModel(new DefaultListSelectionModel());
        list.scrollRectToVisible(visibleRect);
        DefaultListModel model = new DefaultListModel();
        if (items.size() == 0)
        {
            model.addElement(EMPTY_MARKER);
            list.setEnabled(false);
        }
        else
        {
            for (Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                CompletionItem item = (CompletionItem) iterator.next();
                model.addElement(item);
            }
            list.setEnabled(true);
        }

        list.setModel(model);

        // The visible row count is capped by the getMaxErrors setting: with a cap of 10, three
        // items show three rows, and 25 items show ten rows with a scroll bar.
        int maxDisplay = editor.getDocumentSettings().getMaxErrors();
        list.setVisibleRowCount(Math.min(maxDisplay, model.size()));
        // Repacks only while the popup is showing, so an open popup resizes to the new number of
        // rows.
        if (isPopupVisible())
            packPopup();
    }

    public void dispatchKey(KeyStroke keyStroke)
    {
        if (!list.isEnabled())
            return;

        // Looks up the keystroke in the list's own input and action maps and runs the bound action
        // directly, so keys typed in the editor, such as the arrow keys, move the list selection
        // without focus leaving the editor. A keystroke with no binding or no action does nothing.
        Object actionKey = list.getInputMap().get(keyStroke);
        if (actionKey != null)
        {
            Action action = list.getActionMap().get(actionKey);
            if (action != null)
            {
                action.actionPerformed(new ActionEvent(list, 0, null));
            }
        }
    }

    public void dismiss()
    {
        hidePopup(true);
    }

    public void acceptSelection()
    {
        // Hides the popup before reading and inserting the selection; a null selection or the
        // empty marker inserts nothing, and a BadLocationException is only printed.
        hidePopup(false);
        Object selectedValue = list.getSelectedValue();
        if (selectedValue instanceof CompletionItem)
        {
            try
            {
                insertItem((CompletionItem) selectedValue);
            }
            catch (BadLocationException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void insertItem(CompletionItem item) throws BadLocationException
    {
        String replacement = String.valueOf(item.getCompletion());
        // An empty completion string leaves the document unchanged.
        if (replacement.length() == 0)
        {
            return;
        }

        SyntaxDocument document = editor.getDocument();
        // Replaces the span from getReplaceStart up to getReplaceEnd: with a start of 10 and an
        // end of 13, three characters at offset 10 are removed and the completion is inserted at
        // that offset.
        int replacementLength = item.getReplaceEnd() - item.getReplaceStart();
        document.replace(item.getReplaceStart(), replacementLength, replacement, null);
        if (item.getKind() == 6)
        {
            // place the caret between the parentheses if the method takes arguments
            if (replacement.endsWith("()"))
            {
                // With the signature "foo(int)" and the completion "foo()", the check passes and
                // the caret moves back before ")"; with the signature "foo()", the caret stays
                // after the parentheses.
                if (!String.valueOf(item.getSignature()).contains("()"))
                {
                    editor.moveToPreviousChar(false);
                }
            }
        }
    }

    @Override
    protected void internalShowPopup(int x, int y, Component invoker)
    {
        setOwner(editor);

        final Dimension screenSize = PortingUtils.getScreenSize(invoker);
        int width = getPreferredSize().width;

        // Shifts the popup left by the amount it would overflow the right edge of the screen: x
        // 1800, width 300 and screen width 1920 give an overflow of 180, so x becomes 1620. The
        // left edge and the vertical position are not adjusted.
        if (x + width - screenSize.width > 0)
        {
            x -= (x + width - screenSize.width);
        }
        super.internalShowPopup(x, y, invoker);
    }

    @Override
    public void packPopup()
    {
        // Clearing the preferred size first makes the pack compute a new size from the current
        // rows instead of reusing a fixed size.
        setPreferredSize(null);
        super.packPopup();
    }
}

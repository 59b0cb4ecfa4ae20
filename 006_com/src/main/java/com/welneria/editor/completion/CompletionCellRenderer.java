package com.welneria.editor.completion;

import com.welneria.codeeditor.EditorIcons;
import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.editor.JavadocEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.text.BadLocationException;

/**
 * Renders the rows of the completion popup: an icon for the kind of the item, the method signature
 * or the name, with the part already typed at the caret shown in the match colour.
 */
public class CompletionCellRenderer extends DefaultListCellRenderer
{
    private static final Icon methodIcon = EditorIcons.loadIcon("completion_method_16.png");
    private static final Icon classIcon = EditorIcons.loadIcon("completion_class_16.png");
    private static final Icon packageIcon = EditorIcons.loadIcon("completion_package_16.png");
    private static final Icon variableIcon = EditorIcons.loadIcon("completion_variable_16.png");
    private static final Icon fieldIcon = EditorIcons.loadIcon("completion_field_16.png");
    private static final String MATCH_COLOR = "#b000b0";

    private JavadocEditor editor;

    public CompletionCellRenderer(JavadocEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setFont(editor.getFont());
        // The marker of an empty result gets a fixed text and no icon.
        if (value == CompletionPopup.EMPTY_MARKER)
        {
            setText("No suggestions");
            setIcon(null);
        }
        else if (value instanceof CompletionItem)
        {
            CompletionItem item = (CompletionItem) value;
            setText(getLabelText(item, isSelected));
            setIcon(getKindIcon(item.getKind()));
        }
        return this;
    }

    /**
     * Kind codes: 6 method, 9 class, 8 package, 2 field, 5 local variable.
     */
    private Icon getKindIcon(int kind)
    {
        switch (kind)
        {
            case 6:
                return methodIcon;
            case 9:
                return classIcon;
            case 8:
                return packageIcon;
            case 2:
                return fieldIcon;
            case 5:
                return variableIcon;
            default:
                return SwingUtils.BLANK_ICON;
        }
    }

    /**
     * Methods show their name and parameter names, classes their completion without the package
     * qualifier ("java.util.List" with qualifier "java.util" gives "List"), all others the
     * completion text.
     */
    private String getDisplayText(CompletionItem item)
    {
        if (item.getKind() == 6)
        {
            return String.valueOf(item.getName()) + formatParameters(item);
        }
        String text = String.valueOf(item.getCompletion());
        String qualifier = item.getKind() == 9 ? String.valueOf(item.getDeclarationSignature()) : "";
        return qualifier.length() > 0 && text.startsWith(qualifier + ".") ? text.substring(qualifier.length() + 1) : text;
    }

    private String formatParameters(CompletionItem item)
    {
        StringBuilder sb = new StringBuilder("(");
        char[][] names = item.getParameterNames();
        if (names != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(names[i]);
            }
        }
        return sb.append(')').toString();
    }

    /**
     * The text from the replace start up to the caret is what the user typed; when it equals the
     * start of the display text it is coloured. Example: caret 13, replace start 10 colours "get"
     * of "getName()".
     */
    private String getLabelText(CompletionItem item, boolean isSelected)
    {
        String text = getDisplayText(item);
        int start = item.getReplaceStart();
        int typed = editor.getCaretPosition() - start;
        if (!isSelected && start >= 0 && typed > 0 && typed <= text.length())
        {
            try
            {
                String prefix = editor.getDocument().getText(start, typed);
                if (text.startsWith(prefix))
                {
                    return "<html><font color=\"" + MATCH_COLOR + "\">" + escape(prefix) + "</font>"
                        + escape(text.substring(typed)) + "</html>";
                }
            }
            catch (BadLocationException e)
            {
                e.printStackTrace();
            }
        }
        return text;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

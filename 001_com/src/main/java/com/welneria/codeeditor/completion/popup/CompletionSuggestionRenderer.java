/*
 * Renders completion items as styled labels. It picks an icon from the item's kind code and bolds
 * some entries. It also colors the leading part of the display text when that part equals what the
 * document holds between the item's replace start and the caret. SuggestionRendererBase supplies
 * the display and detail text and calls decorateLabel and getIconForKind for each row.
 */
package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.EditorIcons;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;

/**
 * Renderer for completion suggestions using BaseCodeEditor.
 */
public class CompletionSuggestionRenderer extends SuggestionRendererBase {
    private static final Icon methodIcon = EditorIcons.loadIcon("completion_method_16.png");
    private static final Icon classIcon = EditorIcons.loadIcon("completion_class_16.png");
    private static final Icon packageIcon = EditorIcons.loadIcon("completion_package_16.png");
    private static final Icon variableIcon = EditorIcons.loadIcon("completion_variable_16.png");
    private static final Icon fieldIcon = EditorIcons.loadIcon("completion_field_16.png");
    /**
     * Used only for the already-typed prefix in decorateLabel.
     */
    private static final Color matchColor = new Color(176, 0, 176);

    public CompletionSuggestionRenderer(BaseCodeEditor editor) {
        super(editor);
    }

    @Override
    protected String getEmptyText() {
        return EditorMessages.getString("no.suggestions.label");
    }

    @Override
    protected CompletionItem toSuggestion(Object o) {
        if (o instanceof CompletionItem) {
            return (CompletionItem) o;
        }
        return null;
    }

    @Override
    protected Icon getIconForKind(int kind) {
        Icon icon;
        // kind codes of the completion item
        switch (kind) {
            case 9:
                icon = classIcon;
                break;
            case 8:
                icon = packageIcon;
                break;
            case 6:
                icon = methodIcon;
                break;
            case 2:
                icon = fieldIcon;
                break;
            case 5:
                icon = variableIcon;
                break;
            default:
                icon = CommonIcons.EMPTY_ICON;
                break;
        }
        return icon;
    }

    @Override
    protected void decorateLabel(StyledLabelBuilder labelBuilder, CompletionItem suggestion) {
        BaseCodeEditor editor = getEditor();
        int caret = editor.getCaretPosition();
        int replaceStart = suggestion.getReplaceStart();
        // Number of characters between the replace start and the caret; for caret 10 and replace
        // start 7 it is 3.
        int typedLength = caret - replaceStart;
        int style = getMatchStyle(suggestion);

        // Get the display text
        String displayText = getDisplayText(suggestion);

        // Simple highlighting - color the part that matches at the start
        if (replaceStart > 0 && typedLength > 0 && typedLength <= displayText.length()) {
            String matchPart = displayText.substring(0, typedLength);

            try {
                String currentText = editor.getDocument().getText(replaceStart, typedLength);
                // The comparison is case-sensitive, so "Pri" typed before "println" falls through
                // to the uncolored label.
                if (!currentText.isEmpty() && currentText.equals(matchPart)) {
                    // Highlight the matched portion
                    labelBuilder.add(matchPart, style, matchColor);
                    String remainder = displayText.substring(typedLength);
                    if (!remainder.isEmpty()) {
                        labelBuilder.add(remainder, style);
                    }
                    return;
                }
            } catch (BadLocationException e) {
                // A bad offset is printed, and the label falls back to the full uncolored text
                // below.
                e.printStackTrace();
            }
        }

        // Otherwise show the full text without highlighting
        if (!displayText.isEmpty()) {
            labelBuilder.add(displayText, style);
        }
    }

    /**
     * Kind 3 is always bold. Kind 5 is bold only when its completion text is in the editor's
     * keyword list, and stays plain when that list is null. Every other kind is plain.
     */
    private int getMatchStyle(CompletionItem suggestion) {
        int style = Font.PLAIN;
        int kind = suggestion.getKind();
        if (kind == 5) {
            List keywords = getEditor().getKeywords();
            if (keywords != null && keywords.contains(String.valueOf(suggestion.getCompletion()))) {
                style |= Font.BOLD;
            }
        } else if (kind == 3) {
            style |= Font.BOLD;
        }
        return style;
    }
}

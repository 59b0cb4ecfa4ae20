/*
 * Shared list renderer for completion items. For each row it converts the value to a
 * CompletionItem and lets the subclass build the caption text through decorateLabel. It then
 * appends kind-specific detail to the caption or to a separate subtitle label and sets the kind's
 * icon. Method signatures are formatted by a SignatureFormatter built from the editor's analyzer,
 * and the caption font follows the editor font. The NO_ITEMS_MARKER row shows the subclass's empty
 * text with no icon.
 */
package com.welneria.codeeditor.completion.popup;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.framework.gui.SuggestionRenderer;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.Icon;

public abstract class SuggestionRendererBase extends SuggestionRenderer {
    /**
     * Gray used for the declaring type appended after kind 9 captions.
     */
    private static final Color DIM_COLOR = new Color(160, 160, 160);
    private BaseCodeEditor editor;
    private SignatureFormatter styledLabelTheme;

    public SuggestionRendererBase(BaseCodeEditor editor) {
        this.editor = editor;
        // createLabelBuilder is called here from the constructor, so an override runs before
        // subclass field initializers and must not depend on them.
        this.styledLabelTheme = new SignatureFormatter(editor.getAnalyzer(), createLabelBuilder());
        initRenderer();
    }

    protected SignatureFormatter.ParameterAdder createLabelBuilder() {
        // The default parameter adder writes only the parameter name, with no style.
        return (builder, name, parameterIndex) -> builder.add(name);
    }

    protected abstract String getEmptyText();

    protected abstract CompletionItem toSuggestion(Object value);

    protected abstract Icon getIconForKind(int kind);

    protected abstract void decorateLabel(StyledLabelBuilder labelBuilder, CompletionItem suggestion);

    protected BaseCodeEditor getEditor() {
        return this.editor;
    }

    @Override
    protected StyledLabel prepareLabel(StyledLabel composite) {
        composite.setFont(this.editor.getFont());
        return super.prepareLabel(composite);
    }

    @Override
    protected void customizeLabels(StyledLabel caption, StyledLabel subtitle, Object value) {
        CompletionItem suggestion = toSuggestion(value);
        if (suggestion != null) {
            StyledLabelBuilder builder = new StyledLabelBuilder();
            decorateLabel(builder, suggestion);
            int kind = suggestion.getKind();
            // kind-specific detail text
            switch (kind) {
                case 6:
                    appendParameterLabel(builder, suggestion, subtitle);
                    break;
                case 9:
                    appendDeclaringType(builder, suggestion);
                    break;
                case 100:
                    setTextFromChars(suggestion, subtitle);
                    break;
                case 5:
                    setLabelText(suggestion, subtitle);
                    break;
                case 2:
                    setSignatureText(suggestion, subtitle);
                    break;
                default:
                    break;
            }
            builder.configure(caption);
            caption.setIcon(getIconForKind(kind));
        } else if (value == CodePopup.NO_ITEMS_MARKER) {
            caption.setText(getEmptyText());
            caption.setIcon(null);
        }
        String spacedText;
        String text = subtitle.getText();
        // A non-empty subtitle gets two leading spaces to set it apart from the caption.
        if (!text.isEmpty()) {
            spacedText = "  " + text;
            subtitle.setText(spacedText);
        }
    }

    protected String getDisplayText(CompletionItem suggestion) {
        int kind = suggestion.getKind();
        // kinds 6 and 100 show their detail; kind 9 drops its qualifier prefix
        if (kind != 6 && kind != 100) {
            String text = String.valueOf(suggestion.getCompletion());
            if (kind != 9) {
                return text;
            }
            String qualifier = String.valueOf(suggestion.getDeclarationSignature());
            return qualifier.isEmpty() ? text : !text.startsWith(qualifier) ? text : text.substring(qualifier.length() + 1);
        } else {
            return String.valueOf(suggestion.getName());
        }
    }

    private void appendDeclaringType(StyledLabelBuilder builder, CompletionItem suggestion) {
        String declaringType = String.valueOf(suggestion.getDeclarationSignature());
        if (!declaringType.isEmpty()) {
            builder.add(" (", DIM_COLOR);
            builder.add(declaringType, DIM_COLOR);
            builder.add(")", DIM_COLOR);
        }
    }

    private void setLabelText(CompletionItem suggestion, StyledLabel subtitle) {
        String text = String.valueOf(suggestion.getSignature());
        if (!text.isEmpty()) {
            subtitle.setText(this.editor.getAnalyzer().getSourceText(text));
        }
    }

    private void appendParameterLabel(StyledLabelBuilder builder, CompletionItem suggestion, StyledLabel subtitle) {
        String name = String.valueOf(suggestion.getSignature());
        if (!name.isEmpty()) {
            // Parameter names arrive as char arrays and are turned into strings; a null array is
            // passed on as null.
            String[] parameterTypes = null;
            char[][] parameters = suggestion.getParameterNames();
            if (parameters != null) {
                parameterTypes = new String[parameters.length];
                Arrays.setAll(parameterTypes, i -> new String(parameters[i]));
            }
            appendSignatureParts(builder, name, parameterTypes);
            StyledLabelBuilder detailBuilder = new StyledLabelBuilder();
            // The subtitle is built separately from the same signature string through
            // appendParameters.
            this.styledLabelTheme.appendParameters(detailBuilder, name);
            detailBuilder.configure(subtitle);
        }
    }

    /**
     * Overridable hook; the default lets the shared formatter write the caption part.
     */
    protected void appendSignatureParts(StyledLabelBuilder builder, String name, String[] parameterTypes) {
        this.styledLabelTheme.appendSignature(builder, name, parameterTypes);
    }

    private void setSignatureText(CompletionItem suggestion, StyledLabel subtitle) {
        String text = String.valueOf(suggestion.getSignature());
        if (!text.isEmpty()) {
            subtitle.setText(this.editor.getAnalyzer().getSourceText(text));
        }
    }

    private void setTextFromChars(CompletionItem suggestion, StyledLabel target) {
        // Kind 100 sets the raw signature characters without passing them through the analyzer,
        // unlike kinds 5 and 2.
        target.setText(new String(suggestion.getSignature()));
    }

    @Override
    protected int getPreferredWidth() {
        return 600;
    }
}

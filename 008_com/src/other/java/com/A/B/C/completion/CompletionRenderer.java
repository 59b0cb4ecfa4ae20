/*
 * Draws each row of the completion list as a styled label, with an icon chosen by the item's
 * numeric kind. buildLabel writes the name, or the signature for methods, and colours the part
 * that matches the text already typed. A kind-specific step then either appends to the same
 * builder (methods, classes) or puts a type into the secondary originalLabel (methods, fields,
 * variables). The kind codes used are 6 method, 9 class, 2 field, 5 variable, 8 package and 3
 * (bold only). The NO_SUGGESTIONS placeholder from CompletionPopup is drawn as plain text with no
 * icon.
 */
package com.A.B.C.completion;

import com.app.common.ui.BaseListRenderer;
import com.welneria.framework.gui.ButtonUtils;
import com.app.common.ui.render.StyledLabel;
import com.app.editor.IconLoader;
import com.zaldevex.editor.CodeEditor2;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;

public class CompletionRenderer extends BaseListRenderer
{
    /**
     * Colour of the already-typed prefix in a row.
     */
    private final static Color matchColor = new Color(176, 0, 176);
    /**
     * Colour of the parenthesised container name after a class.
     */
    private final static Color mutedColor = new Color(160, 160, 160);
    private final static Icon methodIcon = IconLoader.load("completion_method_16.png");
    private final static Icon classIcon = IconLoader.load("completion_class_16.png");
    private final static Icon packageIcon = IconLoader.load("completion_package_16.png");
    private final static Icon variableIcon = IconLoader.load("completion_variable_16.png");
    private final static Icon fieldIcon = IconLoader.load("completion_field_16.png");
    private CodeEditor2 editor;

    private SignatureFormatter formatter;

    public CompletionRenderer(CodeEditor2 editor)
    {
        this.editor = editor;
        // The formatter is built once from the editor's type resolver and reused for every method
        // row.
        formatter = new SignatureFormatter(editor.getTypeResolver());

        initialize();
    }

    @Override
    protected StyledLabel decorateLabel(StyledLabel label)
    {
        // Rows use the editor's font, so names look as they do in the code.
        label.setFont(editor.getFont());
        return super.decorateLabel(label);
    }

    @Override
    protected void configureLabel(StyledLabel label, StyledLabel originalLabel, Object value)
    {
        if(value == CompletionPopup.NO_SUGGESTIONS) {
            label.setText("No suggestions");
            label.setIcon(null);
        }
        else if(value instanceof CompletionItem) {
            CompletionItem info = (CompletionItem) value;
            StyledLabelBuilder builder = new StyledLabelBuilder();
            // The name or signature goes into the builder first; the switch below can only append
            // after it.
            buildLabel(builder, info);

            int kind = info.getKind();
            switch(kind) {
            case 6: // method
                renderMethod(builder, info, originalLabel);
                break;
            case 9: // class
                addContainerName(builder, info);
                break;
            // Field and variable rows add nothing to the builder; their type goes only to
            // originalLabel.
            case 2: // field
                renderField(info, originalLabel);
                break;
            case 5: // local variable
                renderVariable(info, originalLabel);
                break;
            }

            builder.configure(label);
            label.setIcon(iconForKind(kind));
        }

        // Any non-empty secondary text gets two leading spaces as a gap from the main text.
        String text = originalLabel.getText();
        if(text.length() > 0) {
            originalLabel.setText("  " + text);
        }
    }

    private Icon iconForKind(int kind)
    {
        switch(kind) {
        case 6:
            return methodIcon;
        case 2:
            return fieldIcon;
        case 9:
            return classIcon;
        case 8:
            return packageIcon;
        case 5:
            return variableIcon;
        default:
            // Kinds without their own icon, including 3, get the blank icon.
            return ButtonUtils.BLANK_ICON;
        }
    }

    private void buildLabel(StyledLabelBuilder builder, CompletionItem info)
    {
        int caret = editor.getCaretPosition();
        // matchLen is how much the user has typed since the item's start, e.g. start 40 and caret
        // 43 gives 3.
        int matchLen = caret - info.getStart();
        int style = computeHighlightFlags(info);
        String item = getDisplayText(info);

        // The prefix is coloured only if the start is past 0, 1 to item-length characters are
        // typed, and the typed document text equals the item's first matchLen characters exactly.
        // Otherwise the whole text is added in one style.
        if(info.getStart() > 0 && matchLen > 0 && matchLen <= item.length()) {
            String match = item.substring(0, matchLen);
            try {
                String doc = editor.getDocument().getText(info.getStart(), matchLen);
                if(doc.length() > 0 && doc.equals(match)) {
                    builder.add(match, style, matchColor);
                    String rest = item.substring(matchLen);
                    if(rest.length() > 0) builder.add(rest, style);
                    return;
                }
            }
            catch(BadLocationException e) {
                e.printStackTrace();
            }
        }

        if(item.length() > 0) {
            builder.add(String.valueOf(item), style);
        }
    }

    /**
     * Kind 3 is always bold; kind 5 is bold only when its name is among the editor's local
     * variable names; all else is plain.
     */
    private int computeHighlightFlags(CompletionItem info)
    {
        int kind = info.getKind();
        if(kind == 3) {
            return Font.BOLD;
        }
        else if(kind == 5) {
            boolean isLocalVar = editor.getLocalVariableNames().contains(String.valueOf(info.getName()));
            return isLocalVar ? Font.BOLD : 0;
        }
        return 0;
    }

    private String getDisplayText(CompletionItem info)
    {
        if(info.getKind() == 6) {
            return String.valueOf(info.getSignature());
        }

        String item = String.valueOf(info.getName());

        // Class names arrive qualified, so the package and its dot are cut, e.g. "java.util.List"
        // with container "java.util" shows "List".
        if(info.getKind() == 9) {
            String pkg = String.valueOf(info.getContainerName());
            if(pkg.length() > 0 && item.startsWith(pkg)) {
                item = item.substring(pkg.length() + 1);
            }
        }

        return item;
    }

    private void addContainerName(StyledLabelBuilder builder, CompletionItem info)
    {
        String pkg = String.valueOf(info.getContainerName());
        if(pkg.length() > 0) {
            builder.add(" (", mutedColor);
            builder.add(pkg, mutedColor);
            builder.add(")", mutedColor);
        }
    }

    private void renderVariable(CompletionItem info, StyledLabel originalLabel)
    {
        String signature = String.valueOf(info.getTypeName());
        if(signature.length() > 0) {
            originalLabel.setText(editor.getTypeResolver().formatType(signature));
        }
    }

    /**
     * Character-array parameter types become strings, with a null array passed on as null. The
     * formatted signature is appended to the row, and the return type goes to originalLabel; an
     * empty type name adds nothing.
     */
    private void renderMethod(StyledLabelBuilder builder, CompletionItem info, StyledLabel originalLabel)
    {
        String resolvedMethod = String.valueOf(info.getTypeName());
        if(resolvedMethod.length() > 0) {
            char[][] cParamTypes = info.getParameterTypes();
            String[] paramTypes = null;

            if(cParamTypes != null) {
                paramTypes = new String[cParamTypes.length];
                for(int i = 0; i < paramTypes.length; i++) {
                    paramTypes[i] = new String(cParamTypes[i]);
                }
            }

            builder.add(formatter.formatSignature(resolvedMethod, paramTypes));
            originalLabel.setText(formatter.formatReturnType(resolvedMethod));
        }
    }

    private void renderField(CompletionItem info, StyledLabel originalLabel)
    {
        String signature = String.valueOf(info.getTypeName());
        if(signature.length() > 0) {
            originalLabel.setText(editor.getTypeResolver().formatType(signature));
        }
    }

    @Override
    protected int getPreferredWidth()
    {
        // Every row asks for a fixed width of 600.
        return 600;
    }
}

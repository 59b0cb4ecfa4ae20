/*
 * Tree node for one JavaScript stack frame, labelled from its frame text. A frame ending in a
 * parenthesised source location has that location drawn in gray after the function text. Any other
 * text is drawn plain, and a null name is drawn as empty.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.frontend.shared.view.tree.Icons;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

public class StackFrameNode extends XhrNode {
    // splits a frame into the function part and the trailing source location in parentheses
    public static final Pattern STACK_FRAME_PATTERN = Pattern.compile("^(.*)(\\(.*?\\))$", Pattern.MULTILINE);
    private String name;

    public StackFrameNode(String name, MethodDesc request, boolean recorded, JavaScriptXhrView owner) {
        super(request, recorded, owner);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return Icons.STACK_FRAME;
    }

    @Override
    protected void appendLabel(StringBuilder html) {
        String name = getName();
        if (name == null) {
            name = "";
        }
        // Example: "loadUsers (app.js:12:5)" gives "loadUsers " plain and "(app.js:12:5)" gray.
        // The greedy first group makes only the last parenthesised tail gray, as "(b)" in "f (a)
        // (b)". "anonymous" does not match and is drawn plain.
        Matcher matcher = STACK_FRAME_PATTERN.matcher(name);
        if (matcher.matches()) {
            StyledLabelUtil.appendText(matcher.group(1), html);
            StyledLabelUtil.appendStyledText(matcher.group(2), SizeConstants.GRAY_STYLE, html);
        } else {
            StyledLabelUtil.appendText(name, html);
        }
    }

    @Override
    public void fillAttributes(Map<String, String> attributes) {
        // Unlike the label, the attribute keeps a null name as it is.
        attributes.put("name", name);
        super.fillAttributes(attributes);
    }

    @Override
    public String getTypeName() {
        return "stackFrame";
    }
}

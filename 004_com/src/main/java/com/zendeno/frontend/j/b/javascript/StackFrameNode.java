/*
 * Call tree node for one JavaScript stack frame, labeled by its name. A parenthesized part at the
 * end of the name is drawn in gray after the escaped rest, and the name is added to the node's
 * properties.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.display.base.tree.TreeIcons;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

public class StackFrameNode extends AbstractStackNode {
    /**
     * For "loadUsers (app.js:12)", group 1 is "loadUsers " and group 2 is "(app.js:12)". A name
     * with no closing parenthesis at its end does not match.
     */
    public static final Pattern FRAME_PATTERN = Pattern.compile("^(.*)(\\(.*?\\))$", Pattern.MULTILINE);
    private String name;

    public StackFrameNode(String name, FrameRef requestInfo, boolean recorded, ScopeTree scope) {
        super(requestInfo, recorded, scope);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return TreeIcons.javascriptFrameIcon;
    }

    @Override
    protected void appendLabel(StringBuilder sb) {
        String text = getName();
        if (text == null) {
            // A null name becomes empty, which does not match the pattern, so the node ends up
            // with an empty label.
            text = "";
        }

        Matcher matcher = FRAME_PATTERN.matcher(text);
        if (matcher.matches()) {
            StyledLabelUtil.appendEscaped(matcher.group(1), sb);
            StyledLabelUtil.appendColored(matcher.group(2), UiConstants.grayColor, sb);
        } else {
            // Names without a trailing parenthesized part are drawn entirely in the normal color.
            StyledLabelUtil.appendEscaped(text, sb);
        }
    }

    @Override
    public void fillProperties(Map<String, String> map) {
        map.put("name", name);
        super.fillProperties(map);
    }

    @Override
    public String getTypeName() {
        return "stackFrame";
    }
}

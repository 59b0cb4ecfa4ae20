/*
 * Tree node for one JavaScript stack frame. appendLabel shows the frame name as normal text and
 * any trailing parenthesised part as gray detail. The raw frame name is also exported as the
 * "name" attribute.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

public class StackFrameTreeNode extends AbstractXhrTreeNode {

    /**
     * The greedy first group keeps as much as it can, so only the last parenthesised part that
     * ends the string is split off. For example, "load (app.js:10:5)" gives "load " and
     * "(app.js:10:5)", and "a (b) (c)" gives "a (b) " and "(c)".
     */
    public static final Pattern FRAME_NAME_PATTERN = Pattern.compile("^(.*)(\\(.*?\\))$", Pattern.MULTILINE);

    private String frameName;

    public StackFrameTreeNode(String frameName, MethodDescriptor2 request, boolean recorded, JavaScriptXhrView treeContext) {
        super(request, recorded, treeContext);
        this.frameName = frameName;
    }

    public String getFrameName() {
        return frameName;
    }

    @Override
    public Icon getDefaultIcon() {
        return NodeIcons.javascriptIcon;
    }

    @Override
    protected void appendLabel(StringBuilder out) {
        String frameName = getFrameName();
        if (frameName == null) {
            // A null name becomes "", which fails the match and appends empty text.
            frameName = "";
        }
        Matcher matcher = FRAME_NAME_PATTERN.matcher(frameName);
        // matches() needs the whole string to fit the pattern, and "." does not cross line breaks,
        // so a name without a final ")" or with a newline is shown whole as plain text.
        if (matcher.matches()) {
            StyledLabelUtil.appendText(matcher.group(1), out);
            StyledLabelUtil.appendDetail(matcher.group(2), out);
        } else {
            StyledLabelUtil.appendText(frameName, out);
        }
    }

    @Override
    public void addAttributes(Map<String, String> attributes) {
        attributes.put("name", frameName);
        super.addAttributes(attributes);
    }

    @Override
    public String getElementName() {
        return "stackFrame";
    }
}

/*
 * Represents one JavaScript stack frame in the tree. It keeps the raw frame name and, for display,
 * splits it into a main part and a trailing parenthesized part shown as secondary text. Its
 * attributes are the raw name followed by the base node's attributes.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.ui.common.stacktrace.Icons;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

public class StackFrameNode extends JavascriptTreeNode
{
    // splits a frame name into the name and a trailing parenthesized part
    public static final Pattern FRAME_PATTERN = Pattern.compile("^(.*)(\\(.*?\\))$", Pattern.MULTILINE); 

    private String name;

    public StackFrameNode(String frameName, MethodDescriptor2 callInfo, boolean recorded, JavaScriptXhrView context)
    {
        super(callInfo, recorded, context);
        this.name = frameName;
    }

    public String getFrameName()
    {
        return name;
    }

    @Override
    public Icon getBaseIcon()
    {
        return Icons.JAVASCRIPT_FRAME;
    }

    @Override
    protected void appendLabel(StringBuilder sb)
    {
        String labelText = getFrameName();
        // A null name becomes empty text. That fails the match, so an empty label is appended.
        if (labelText == null)
            labelText = ""; 
        Matcher matcher = FRAME_PATTERN.matcher(labelText);
        if (matcher.matches())
        {
            StyledLabelUtil.appendText(matcher.group(1), sb);
            StyledLabelUtil.appendSecondaryText(matcher.group(2), sb);
        } else
        {
            StyledLabelUtil.appendText(labelText, sb);
        }
    }

    @Override
    public void addAttributes(Map<String, String> attributes)
    {
        // The attribute holds the raw, unsplit name rather than the display split.
        attributes.put("name", name); 
        super.addAttributes(attributes);
    }

    @Override
    public String getTagName()
    {
        return "stackFrame"; 
    }
}

/*
 * Renders PrimitiveArrayNode rows in a monospaced font at the tree's font size, so hex columns
 * line up. Each row starts with its bracketed index, zero-padded to a width derived from the
 * parent's child count. Chunk rows then list their values, with bytes as two hex digits and chars
 * as four, while single-element rows show " = " and the value.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.SizedIcon;
import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.welneria.framework.listener.ListUtil;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

/**
* 基础数组渲染
*/
public class PrimitiveArrayRenderer extends SearchTreeCellRenderer
{
    private static final Icon BLANK_ICON = new SizedIcon(0, 16);
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public PrimitiveArrayRenderer()
    {
        setFont(new Font("Monospaced", 0, UIManager.getFont("Tree.font").getSize()));
    }

    public Component getTreeCellRendererComponent(JTree tree, Object cellValue, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        setOpenIcon(BLANK_ICON);
        setClosedIcon(BLANK_ICON);
        setLeafIcon(BLANK_ICON);
        return super.getTreeCellRendererComponent(tree, cellValue, selected, expanded, leaf, row, hasFocus);
    }

    protected void customizeStyledLabel(JTree tree, Object cellValue, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        clearStyleRanges();

        PrimitiveArrayNode node = (PrimitiveArrayNode)cellValue;
        StyledLabelBuilder builder = new StyledLabelBuilder();
        Object data = node.getValue();

        TreeNode pa = node.getParent();
        int pn = pa.getChildCount();
        // A trailing text leaf is left out of the count, and for chunk rows each child stands for
        // 16 elements.
        boolean hasPlaceholder = pa.getChildAt(pn - 1) instanceof TextLeafNode;
        boolean isArray = data instanceof Object[];
        int mul = isArray ? 16 : 1;
        int count = (pa.getChildCount() - 1 - (hasPlaceholder ? 1 : 0)) * mul;
        // Gives the digit width of the estimated largest index. With 4 chunk children and no
        // trailing text, (4-1)*16 = 48 and log10 is about 1.68, so the width is 2 and chunk 0
        // shows as [00]. The max with 1 keeps log10 defined when the count is 0.
        int maxNumLen = (int)(Math.log10(Math.max(1, count)) + 1.0D);
        
        // Style 1 is bold, so the index stands out from the values.
        builder.add("[" + ListUtil.padLeft(String.valueOf(node.getIndex()), '0', maxNumLen) + "]", 1);

        if (isArray) {
            builder.add(" ");
            // Every value is followed by a space, including the last one.
            for (Object item : (Object[])data) {
                if ((item instanceof Byte))
                    addHexText(byteToHex(((Byte)item).byteValue()), builder);
                else if ((item instanceof Character))
                    addHexText(charToHex(((Character)item).charValue()), builder);
                else
                    builder.add(item.toString());
                builder.add(" ");
            }
        } else {
            builder.add(" = ");
            builder.add(data.toString());
        }
        builder.configure(this);
    }

    private void addHexText(String hex, StyledLabelBuilder builder)
    {
        if (hex.length() == 1) builder.add("0");
        builder.add(hex);
    }

    public static String byteToHex(byte value) {
        // Masking with 0xFF maps negative bytes into 0 to 255, so -1 becomes 255 and prints FF,
        // and 10 prints 0A.
        int unsigned = value & 0xFF;
        StringBuilder sb = new StringBuilder();
        sb.append(HEX_DIGITS[(unsigned >>> 4)]);
        sb.append(HEX_DIGITS[(unsigned & 0xF)]);
        return sb.toString();
    }

    public static String charToHex(char value) {
        // Always produces four digits, highest nibble first, so 'A' (65) gives 0041.
        StringBuilder sb = new StringBuilder();
        sb.append(HEX_DIGITS[((value & 0xF000) >>> 12)]);
        sb.append(HEX_DIGITS[((value & 0xF00) >>> 8)]);
        sb.append(HEX_DIGITS[((value & 0xF0) >>> 4)]);
        sb.append(HEX_DIGITS[(value & 0xF)]);
        return sb.toString();
    }
}

/*
 * Renders PrimitiveChunkNode rows in a monospaced font at the tree's own font size. Each row shows
 * a bold, zero-padded index in brackets. A chunk row follows it with space-separated values, bytes
 * and chars in hex; a single-element row follows it with "=" and the value.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;
import java.awt.Font;

import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.renderers.StyledTreeRenderer;
import com.welneria.framework.util.ArgumentSplitter;
import com.jidesoft.swing.StyledLabelBuilder;

public class PrimitiveChunkRenderer extends StyledTreeRenderer {

  private static final Icon EMPTY_ICON = new BlankIcon(0, 16);
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public PrimitiveChunkRenderer() {
    setOpenIcon(EMPTY_ICON);
    setClosedIcon(EMPTY_ICON);
    setLeafIcon(EMPTY_ICON);
    setFont(new Font("Monospaced", Font.PLAIN, UIManager.getFont("Tree.font").getSize()));
  }

  @Override
  protected void customizeStyledLabel(
      JTree tree,
      Object value,
      boolean sel,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus) {
    clearStyleRanges();
    PrimitiveChunkNode node = (PrimitiveChunkNode) value;
    StyledLabelBuilder builder = new StyledLabelBuilder();
    Object primitiveData = node.getValue();
    TreeNode parent = node.getParent();
    // A trailing TextNode among the siblings is not counted as an element row when sizing the
    // index.
    boolean lastChildIsText =
        parent.getChildAt(parent.getChildCount() - 1) instanceof TextNode;
    // The digit count comes from the largest index: (child count - 1, minus a trailing text node)
    // × elements per row, then floor(log10) + 1. For example, 5 chunk rows give 4 × 16 = 64, which
    // is 2 digits, so index 0 prints as [00]. max(1, …) keeps log10 away from 0 when there is a
    // single row, giving 1 digit.
    int elementsPerNode =
        (primitiveData instanceof Object[]) ? PrimitiveChunkNode.ELEMENTS_PER_CHUNK : 1;
    int minDigits =
        (int)
            (Math.log10(Math.max(1, (parent.getChildCount() - 1 - (lastChildIsText ? 1 : 0))
                        * elementsPerNode))
                    + 1.0);
    builder.add(
        "[" + ArgumentSplitter.padLeft(String.valueOf(node.getIndex()), '0', minDigits) + "]",
        Font.BOLD);
    if (primitiveData instanceof Object[]) {
      builder.add(" ");
      Object[] values = (Object[]) primitiveData;
      for (Object primitiveValue : values) {
        if (primitiveValue instanceof Byte) {
          // Bytes print as two hex digits and chars as four. Any other type uses toString.
          appendPadded(toHex(((Byte) primitiveValue).byteValue()), builder);
        } else if (primitiveValue instanceof Character) {
          appendPadded(toHex(((Character) primitiveValue).charValue()), builder);
        } else {
          builder.add(primitiveValue.toString());
        }
        // Each value is followed by a space, including the last one.
        builder.add(" ");
      }
    } else {
      builder.add(" = ");
      builder.add(primitiveData.toString());
    }
    builder.configure(this);
  }

  private void appendPadded(String hexValue, StyledLabelBuilder builder) {
    if (hexValue.length() == 1) builder.add("0");
    builder.add(hexValue);
  }

  public static String toHex(final byte b) {
    // Masking with 0xFF maps the signed byte to 0..255, so -1 becomes 255 and prints "FF".
    final int value = b & 0xFF;
    final StringBuilder result = new StringBuilder();
    result.append(HEX_DIGITS[(value & 0xF0) >>> 4]);
    result.append(HEX_DIGITS[value & 0x0F]);
    return result.toString();
  }

  public static String toHex(final char c) {
    final StringBuilder result = new StringBuilder();
    // Takes the four nibbles from high to low, always giving four digits: 'A' (0x41) prints
    // "0041".
    result.append(HEX_DIGITS[(c & 0xF000) >>> 12]);
    result.append(HEX_DIGITS[(c & 0xF00) >>> 8]);
    result.append(HEX_DIGITS[(c & 0xF0) >>> 4]);
    result.append(HEX_DIGITS[c & 0x0F]);
    return result.toString();
  }
}

/*
 * Paints one PrimitiveArrayChunkNode as a label with a bold, zero-padded index in brackets. A
 * chunk holding an Object[] is followed by its elements separated by spaces: a byte is written as
 * two hex digits, a char as four, and anything else by toString. Any other value is shown as " =
 * value". The index width comes from how many chunk siblings the parent has, so every row under
 * one array lines up in the monospaced font.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.CheckMarkIcon;
import com.welneria.framework.gui.LookAndFeelType.StyledNodeRenderer;
import com.welneria.framework.util.StringUtils;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

public class PrimitiveArrayRenderer extends StyledNodeRenderer
{
  /**
   * The same icon is set for the open, closed and leaf states, so a chunk row looks the same
   * whether expanded or not.
   */
  private static final Icon PLACEHOLDER_ICON = new CheckMarkIcon(0, 16);

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public PrimitiveArrayRenderer()
  {
    setOpenIcon(PLACEHOLDER_ICON);
    setClosedIcon(PLACEHOLDER_ICON);
    setLeafIcon(PLACEHOLDER_ICON);
    // Monospaced font at the tree's own font size keeps the hex columns aligned from row to row.
    setFont(new Font("Monospaced", Font.PLAIN, UIManager.getFont("Tree.font").getSize()));
  }

  @Override
  protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                                      boolean hasFocus)
  {
    // The renderer is reused for every row, so styles from the previous cell are cleared first.
    clearStyleRanges();
    PrimitiveArrayChunkNode chunkNode = (PrimitiveArrayChunkNode) value;
    StyledLabelBuilder slb = new StyledLabelBuilder();

    Object chunkValue = chunkNode.getValue();
    TreeNode parent = chunkNode.getParent();
    // A message node at the end of the sibling list is not a data row and is left out of the width
    // count.
    boolean trailingMessage = parent.getChildAt(parent.getChildCount() - 1) instanceof ReferenceMessageNode;
    int elementsPerChunk = chunkValue instanceof Object[] ? PrimitiveArrayChunkNode.ELEMENTS_PER_CHUNK : 1;
    // Example: 11 children, the last a message, chunked: (11-1-1)*16 = 144, and log10(144)+1
    // truncates to 3 digits, so index 16 prints as [016]. The max with 1 keeps log10 away from
    // zero.
    int indexDigits = (int) (Math.log10(Math.max(1, (parent.getChildCount() - 1 - (trailingMessage ? 1 : 0)) * elementsPerChunk)) + 1);
    slb.add("[" + StringUtils.padLeft(String.valueOf(chunkNode.getIndex()), '0', indexDigits) + "]", Font.BOLD);
    if (chunkValue instanceof Object[])
    {
      Object[] elements = (Object[]) chunkValue;
      slb.add(" ");
      for (Object element : elements)
      {
        if (element instanceof Byte)
        {
          byte b = (Byte) element;
          addPadded(byteToHex(b), slb);
        }
        else if (element instanceof Character)
        {
          char s = (Character) element;
          addPadded(charToHex(s), slb);
        }
        else
        {
          slb.add(element.toString());
        }
        slb.add(" ");
      }
    }
    else
    {
      // A single value has no element list, so it is shown as an assignment.
      slb.add(" = ");
      slb.add(chunkValue.toString());
    }

    slb.configure(this);
  }

  private void addPadded(String hex, StyledLabelBuilder styledLabelBuilder)
  {
    // Pads a one-character string to two.
    if (hex.length() == 1) styledLabelBuilder.add("0");
    styledLabelBuilder.add(hex);
  }

  public static String byteToHex(byte b)
  {
    // Masking maps negative bytes to 0..255 so both nibbles index the table; -1 becomes 255 and
    // prints "FF".
    int intValue = b & 0xFF;
    StringBuilder hex = new StringBuilder();
    hex.append(HEX_DIGITS[intValue >>> 4]);
    hex.append(HEX_DIGITS[intValue & 0x0F]);
    return hex.toString();
  }

  public static String charToHex(char c)
  {
    StringBuilder hex = new StringBuilder();
    // Each nibble is taken from the high end down, so 'A' (0x0041) prints as "0041".
    hex.append(HEX_DIGITS[(c & 0xF000) >>> 12]);
    hex.append(HEX_DIGITS[(c & 0x0F00) >>> 8]);
    hex.append(HEX_DIGITS[(c & 0x00F0) >>> 4]);
    hex.append(HEX_DIGITS[c & 0x000F]);
    return hex.toString();
  }
}

/*
 * Static UI metrics and colors shared by the GUI. Heights and widths are measured once, at class
 * load, from throwaway Swing components under whatever look and feel is installed then, so these
 * final ints keep those values. Most colors are LightOrDarkColor pairs or a LazyUiManagerColor,
 * and the grid color is a LazyColor whose supplier picks a UIManager key by LafHelper.isDarkLaf().
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.LafHelper;
import com.install4j.runtime.beans.LazyColor;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class ThemeColors
{

  /**
   * Radio buttons and check boxes (BasicCheckBoxUI extends BasicRadioButtonUI) are measured as
   * icon width plus icon-text gap plus left border inset; any other UI falls back to the preferred
   * width.
   */
  public static final int radioButtonWidth = toggleButtonWidth(new JRadioButton());
  public static final int checkBoxWidth = toggleButtonWidth(new JCheckBox());
  private static int toggleButtonWidth(JToggleButton btn)
  {
    ButtonUI ui = btn.getUI();
    if (ui instanceof BasicRadioButtonUI)
      return ((BasicRadioButtonUI)ui).getDefaultIcon().getIconWidth() + btn.getIconTextGap() + borderInset(btn);
    else
      return btn.getPreferredSize().width;
  }
  private static int borderInset(JComponent c)
  {
    Border border = c.getBorder();
    if (border != null)
      return border.getBorderInsets(c).left;
    else
      return 0;
  }
  public static final int buttonHeight = new JButton(" ").getPreferredSize().height;
  /**
   * The 16x16 SizedIcon variants measure buttons and labels that carry an icon; iconLabelHeight
   * never drops more than 2 below labelHeight.
   */
  public static final int iconButtonHeight = new JButton(new SizedIcon(16,16)).getPreferredSize().height;
  /**
   * The IconComboBox renderer adds an icon, so this height covers combo boxes whose items show
   * icons.
   */
  public static final int comboBoxHeight = new IconComboBox().getPreferredSize().height;
  public static final int textFieldHeight = new JTextField(" ").getPreferredSize().height;
  public static final int labelHeight = new JLabel(" ").getPreferredSize().height;
  public static final int iconLabelHeight = Math.max(labelHeight-2, new JLabel(new SizedIcon(16,16)).getPreferredSize().height);
  /**
   * Width of 'x' in Label.font, for sizing by character count.
   */
  public static final int charWidth = new JLabel().getFontMetrics(UIManager.getFont("Label.font")).charWidth('x');
  public static final Color textFieldBackground = new LazyUiManagerColor("TextField.background", true);
  public static final Color successColor = new LightOrDarkColor(new Color(204, 255, 204), new Color(57, 114, 57));
  public static final Color errorColor = new LightOrDarkColor(new Color(255, 204, 204), new Color(145, 66, 66));
  public static final Color infoColor = new LightOrDarkColor(new Color(204, 218, 255), new Color(57, 80, 114));
  public static final Color warningColor = new LightOrDarkColor(new Color(255, 252, 204), new Color(145, 141, 66));
  public static final Color disabledColor = new LightOrDarkColor(new Color(204, 204, 204), new Color(122, 122, 122));
  public static final Color neutralColor = new LightOrDarkColor(new Color(235, 235, 235), new Color(90, 90, 90));
  public static final Color gridColor = createGridColor();
  public static final Color accentColor = new Color(0x589DF6);
  public static final Color alertColor = new Color(255, 100, 100);
  public static final Dimension largeButtonSize = new Dimension(40, 40);
  public static final Dimension smallButtonSize = new Dimension(30, 30);
  public static final Dimension toolButtonSize = new Dimension(37, 30);
  public static final Color textColor = new LightOrDarkColor(new Color(80, 80, 80), new Color(140, 140, 140));
  /**
   * Reads alertColor, which must stay declared above this line: static fields initialize in text
   * order, so a later declaration would still be null here.
   */
  public static final Color requiredColor = new LightOrDarkColor(new Color(210, 0, 0), alertColor);
  public static final Color separatorColor = new Color(128, 128, 128);
  /**
   * The larger of JTable's default row height and the table font size plus 4; a 14 pt font gives
   * at least 18.
   */
  public static final int tableRowHeight = Math.max(new JTable().getRowHeight(), UIManager.getFont("Table.font").getSize() + 4);
  public static final Color selectionColor = new LightOrDarkColor(new Color(0xE3EEF6), new Color(0x3F4C56));
  
  private static Color createGridColor() 
  {
	  return new LazyColor(
			  ()-> 
			  {
				  if (LafHelper.isDarkLaf())
					  return SwingUtils.getUiColor("Table.gridColor");
				  else
					  return SwingUtils.getUiColor("controlHighlight");
			  });
  }

  private static class IconComboBox extends JComboBox<String>
  {
    public IconComboBox()
    {
      super(new String[] {"Test"});
      setRenderer(new DefaultListCellRenderer()
      {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          setIcon(CommonIcons.addIcon);
          return this;
        }
      });
    }
    
  }

  public static CompoundBorder createTextFieldBorder()
  {
    return createPaddedTextFieldBorder(0);
  }
  
  public static CompoundBorder createPaddedTextFieldBorder(int insetHeight)
  {
    // TextField.border sits outside, with 5 px of left and right padding and insetHeight of top
    // and bottom padding inside it; createTextFieldBorder passes 0.
    return BorderFactory.createCompoundBorder(UIManager.getBorder("TextField.border"), BorderFactory.createEmptyBorder(insetHeight, 5, insetHeight, 5));
  }
}

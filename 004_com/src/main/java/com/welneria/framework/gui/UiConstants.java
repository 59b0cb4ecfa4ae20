/*
 * Computes sizes, colors and separators once, at class initialization. It measures throwaway Swing
 * components and reads UIManager and the default locale's DecimalFormatSymbols. As static finals,
 * the values reflect the look and feel active when the class first loads. Many pick a dark or
 * light variant through GuiUtils.isDarkLookAndFeel. Initializers run top to bottom, so
 * iconLabelHeight can rely on labelHeight declared above it.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;
import com.intellij.ui.DarculaColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.DecimalFormatSymbols;

import javax.swing.BorderFactory;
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

public class UiConstants {
	public static final int radioButtonWidth = getToggleWidth(new JRadioButton());
	public static final int checkBoxWidth = getToggleWidth(new JCheckBox());
	
	private static int getToggleWidth(JToggleButton button) {
		ButtonUI ui = button.getUI();

		if (ui instanceof BasicRadioButtonUI) {
			// Sums icon width, text gap and left border inset, e.g. 13 + 4 + 2 = 19; UIs that are
			// not basic radio-button UIs fall back to the full preferred width.
			return ((BasicRadioButtonUI) ui).getDefaultIcon().getIconWidth() + button.getIconTextGap() + getBorderLeftInset(button);
		}
		
		return button.getPreferredSize().width;
	}
	
	private static int getBorderLeftInset(JComponent comp) {
		Border border = comp.getBorder();
		// A missing border counts as zero inset.
		return (border == null) ? 0 : border.getBorderInsets(comp).left; 
	}
	
	/**
	 * A single-space label makes the preferred height include one line of text.
	 */
	public static final int buttonHeight = new JButton(" ").getPreferredSize().height;
	public static final int iconButtonHeight = new JButton(new BlankIcon(16, 16)).getPreferredSize().height;
	/**
	 * Measured with a renderer that shows an icon, so the height allows for icons in cells.
	 */
	public static final int comboBoxHeight = new IconComboBox().getPreferredSize().height;
	public static final Border compoundBorder = createFieldBorder(0);
	public static final int textFieldHeight = new JTextField(" ").getPreferredSize().height;
	public static final int labelHeight = new JLabel(" ").getPreferredSize().height;
	/**
	 * Never less than two pixels below labelHeight.
	 */
	public static final int iconLabelHeight = Math.max(labelHeight - 2, new JLabel(new BlankIcon(16, 16)).getPreferredSize().height);
	/**
	 * Width of the character 'x' in the label font.
	 */
	public static final int charWidth = new JLabel().getFontMetrics(UIManager.getFont("Label.font")).charWidth('x');
	/**
	 * Color(int) ignores the alpha bits, giving an opaque plain Color rather than whatever
	 * subclass UIManager returned.
	 */
	public static final Color fieldBackground = new Color(UIManager.getColor("TextField.background").getRGB());
	/**
	 * Taken from the default locale, e.g. ',' and '.' in the US, '.' and ',' in Germany.
	 */
	public static final char groupingSeparator = new DecimalFormatSymbols().getGroupingSeparator();
	public static final char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
	public static final Color validColor = GuiUtils.isDarkLookAndFeel() ? new Color(57, 114, 57) : new Color(204, 255, 204);
	public static final Color invalidColor = GuiUtils.isDarkLookAndFeel() ? new Color(145, 66, 66) : new Color(255, 204, 204);
	public static final Color disabledForeground = GuiUtils.isDarkLookAndFeel() ? new Color(122, 122, 122) : new Color(204, 204, 204);
	public static final Color disabledBackground = GuiUtils.isDarkLookAndFeel() ? new Color(90, 90, 90) : new Color(235, 235, 235);
	public static final Color panelBackground = getDefaultBackground();
	public static final Dimension toolbarButtonSize = GuiUtils.isDarkLookAndFeel() ? new Dimension(40, 40) : new Dimension(35, 35);
	public static final Dimension smallButtonSize = GuiUtils.isDarkLookAndFeel() ? new Dimension(30, 30) : new Dimension(26, 26);
	public static final Color mutedColor = GuiUtils.isDarkLookAndFeel() ? new Color(140, 140, 140) : new Color(80, 80, 80);
	public static final Color errorColor = GuiUtils.isDarkLookAndFeel() ? DarculaColors.RED : new Color(210, 0, 0);
	public static final Color grayColor = new Color(128, 128, 128);   // gray
	/**
	 * The larger of JTable's default row height and the font size plus 4, or plus 6 on Linux under
	 * the dark look and feel; a 12-point font gives 16 or 18.
	 */
	public static final int tableRowHeight = Math.max(new JTable().getRowHeight(), 
	        UIManager.getFont("Table.font").getSize() + ((GuiUtils.isDarkLookAndFeel() && Util.isLinux()) ? 6 : 4));
	public static final Color headerBackground = GuiUtils.isDarkLookAndFeel() ? new Color(63, 76, 86) : new Color(227, 238, 246);

	/**
	 * The dark theme uses a fixed gray; the IntelliJ look and feel on macOS uses its own key; all
	 * other cases use "control".
	 */
	private static Color getDefaultBackground() {
		if (GuiUtils.isDarkLookAndFeel()) {
			return new Color(75, 75, 75);
		}
		else if (EditorUiUtils.isIntelliJLookAndFeel() && Util.isMacOS()) {
			return UIManager.getColor("intellijlaf.background");
		}
		else {
			return UIManager.getColor("control");
		}
	}
	
	public static CompoundBorder createFieldBorder(int verticalPadding) {
		// Adds 5 pixels of horizontal padding inside the text field border; compoundBorder passes
		// 0 for vertical padding.
		return BorderFactory.createCompoundBorder(UIManager.getBorder("TextField.border"), BorderFactory.createEmptyBorder(verticalPadding, 5, verticalPadding, 5));
	}
	
	/* Combo box with an icon in its renderer, used to measure the preferred height */
	private static class IconComboBox extends JComboBox<String> {
		public IconComboBox() {
			super(new String[] { "Test" });
			
			// The renderer sets the same small icon on every cell, so the measured height includes
			// it.
			setRenderer(new CellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected,
							cellHasFocus);
					this.setIcon(Icons.downIconSmall);
					return this;
				}
			});
		}
	}
}

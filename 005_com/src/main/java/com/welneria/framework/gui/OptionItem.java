/*
 * A transparent header row: a title label, then a separator that fills the remaining width. When
 * option text is given, a HelpLabel and a short 6-pixel separator follow. isOverOption tests
 * whether a point falls inside the option label.
 */
package com.welneria.framework.gui;

import com.install4j.runtime.beans.LazyUiManagerColor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class OptionItem extends JPanel {
	
	private static final int SIDE_GAP = 2;
	
	private static final int TOP_GAP = 1;
	
	private JLabel titleLabel;
	private HelpLabel optionComponent;
	
	public OptionItem(final String title) {
		this(title, null);
	}
	
	public OptionItem(final String title, final String optionText) {
		super();
		setOpaque(false);
		setLayout(new MigLayout("insets 0, hidemode 3, gap 0"));
		// The trailing space sets the title apart from the separator that follows it.
		titleLabel = new JLabel(title + " ");
		titleLabel.setFont(UIManager.getFont("TitledBorder.font"));
		titleLabel.setForeground(new LazyUiManagerColor("TitledBorder.titleColor"));
		add(titleLabel, "gapright rel");
		// pushx and growx make this separator absorb all spare width, keeping any option label at
		// the right edge.
		add(SwingUtils.horizontalSeparator(), "pushx, growx, gaptop " + TOP_GAP);
		if(optionText != null) {
			optionComponent = new HelpLabel(optionText);
			add(optionComponent, "gapleft " + SIDE_GAP + ", gapright " + SIDE_GAP);
			add(SwingUtils.horizontalSeparator(), "w 6, gaptop " + TOP_GAP);
		}
	}
	
	public void setTitleText(final String title) {
		titleLabel.setText(title);
	}
	
	public boolean hasOptionComponent() {
		return optionComponent != null;
	}
	
	public HelpLabel getOptionComponent() {
		return optionComponent;
	}
	
	/**
	 * The point is in this panel's coordinates, and the comparisons are strict. An option at x=50
	 * with width 20 matches x from 51 to 69.
	 */
	public boolean isOverOption(int x, int y) {
		if(optionComponent == null) {
			return false;
		}
		int ox = optionComponent.getX();
		int oy = optionComponent.getY();
		return(x > ox && x < ox + optionComponent.getWidth() && y > oy && y < oy + optionComponent.getHeight());
	}
}

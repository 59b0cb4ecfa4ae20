/*
 * Panel that makes child controls fit its background and records what it styled, so styleAll can
 * apply the styling again later. Panels can form a chain through parent. Component styling and the
 * on/off decision are delegated to the root of the chain, while colours come from the direct
 * parent. Text fields and JComboBoxes are always made transparent, whatever the styling decision.
 */
package com.welneria.framework.gui.selector.table2;

import com.welneria.framework.gui.OptionGroup;
import com.welneria.framework.gui.OptionItem;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.combobox.AbstractComboBox;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class ThemedPanel extends JPanel {

	/**
	 * What has been styled, for styleAll to apply again; entries are only added, never removed.
	 */
	private Set<JComponent> opaqueComponents = new HashSet<>();
	private Set<TitledBorder> titledBorders = new HashSet<>();
	private Set<AbstractComboBox> comboBoxes = new HashSet<>();
	/**
	 * Null for a root panel; otherwise decisions and component registration go up this chain.
	 */
	private ThemedPanel parent;

	public ThemedPanel() {
		this(null);
	}

	public ThemedPanel(ThemedPanel parent) {
		this.parent = parent;
	}

	public void styleAll() {
		for (JComponent c : opaqueComponents) {
			if (c != null) {
				// Goes back through styleComboBox, so subclasses that override it, such as
				// ExpandedRowPanel, restyle in their own way.
				styleComboBox(c);
			}
		}
		for (TitledBorder tb : titledBorders) {
			styleBorder(tb);
		}
		for (AbstractComboBox cb : comboBoxes) {
			styleJideComboBox(cb);
		}
	}

	public <C extends JComponent> C styleComboBox(C c) {
		if (parent != null) {
			// With a parent, the whole call is delegated, so the component is recorded at the root
			// and not here.
			return parent.styleComboBox(c);
		}
		if (shouldStyle()) {
			c.setOpaque(false);
			c.setForeground(getStyleTarget().getForeground());
			opaqueComponents.add(c);
		}
		return c;
	}

	public JButton styleButton(JButton b) {
		if (shouldStyle()) {
			// Buttons are made transparent but not recorded, so styleAll does not touch them
			// again.
			b.setOpaque(false);
		}
		return b;
	}

	protected <T extends Enum<T>> OptionGroup<T> styleRadioGroup(OptionGroup<T> g) {
		for (JRadioButton b : g.getButtons()) {
			styleComboBox(b);
		}
		return g;
	}

	public JTextField styleTextField(JTextField t) {
		t.setOpaque(false);
		return t;
	}

	public <C extends JComboBox>  C styleJComboBox(C c) {
		c.setOpaque(false);
		return c;
	}

	public <E extends OptionItem> E styleWrapper(E e) {
		styleComboBox(e.getComponent());
		return e;
	}

	public TitledBorder styleBorder(TitledBorder tb) {
		if (shouldStyle()) {
			tb.setTitleColor(getStyleTarget().getForeground());
			titledBorders.add(tb);
		}
		return tb;
	}

	public AbstractComboBox styleJideComboBox(AbstractComboBox c) {
		if (shouldStyle()) {
			c.setForeground(new LazyUiManagerColor("TextField.foreground", true)); //$NON-NLS-1$
			comboBoxes.add(c);
		}
		return c;
	}

	protected boolean shouldStyle() {
		return isStylingEnabled();
	}

	private boolean isStylingEnabled() {
		// Walks up to the root, whose isStylingAllowedByDefault decides for the whole chain.
		return parent != null ? parent.isStylingEnabled() : isStylingAllowedByDefault();
	}

	protected boolean isStylingAllowedByDefault() {
		return true;
	}

	protected JComponent getStyleTarget() {
		// Only one level up: a nested panel takes its colours from its direct parent, not from the
		// root.
		return parent != null ? parent : this;
	}
}

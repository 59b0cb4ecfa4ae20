/*
 * Walks the component tree under a target and disables each enabled input component it finds:
 * editable text fields, buttons, combo boxes, trees, spinners and CustomInputComponent. It records
 * them so that enableAll re-enables exactly those. Components flagged with EXCLUDE_PROPERTY, and
 * every JTable, are skipped together with all their children. The static disabling flag is true
 * only while one of these setEnabled(false) calls runs, so listeners can tell a bulk disable apart
 * from other disables.
 */
package com.welneria.framework.gui;

import com.welneria.framework.dialog.CustomInputComponent;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

/**
 * Disables the input components below a target component and enables them again later.
 */
public class LafDetector {
	public final static String EXCLUDE_PROPERTY = "excludeFromDisabled";
	public final static String STOP_PROPAGATION_PROPERTY = "stopPropagationOnDisable";

	private static boolean disabling;

	public static boolean isDisabling() {
		return disabling;
	}

	public static <T extends JComponent> T excludeFromDisabled(T c) {
		c.putClientProperty(EXCLUDE_PROPERTY, true);
		return c;
	}

	public static <T extends JComponent> T stopPropagationOnDisable(T c) {
		c.putClientProperty(STOP_PROPAGATION_PROPERTY, true);
		return c;
	}

	private JComponent target;
	/**
	 * Filled in tree order by disableChildren and emptied by enableAll.
	 */
	private List<JComponent> disabledComponents = new ArrayList<>();

	public LafDetector(JComponent target) {
		this.target = target;
	}

	public void disableAll() {
		disableChildren(target);
	}

	private void disableChildren(JComponent parent) {
		if (isExcluded(parent)) {
			return;
		}
		for (Component c : parent.getComponents()) {
			if (c instanceof JComponent) {
				var jc = (JComponent) c;
				// if possible disable, otherwise recurse on children
				if (isDisableTarget(jc) && jc.isEnabled()) {
					try {
						// mark disabling so it can be queried through isDisabling()
						disabling = true;
						jc.setEnabled(false);
					} finally {
						// Reset in finally, so the flag cannot stay true if a listener throws.
						disabling = false;
					}
					disabledComponents.add(jc);
				} else {
					disableChildren(jc);
				}
			}
		}
	}

	private boolean isDisableTarget(JComponent jc) {
		return !isExcluded(jc) && (
				jc instanceof JTextField && ((JTextField) jc).isEditable()
						|| jc instanceof AbstractButton
						|| jc instanceof JComboBox
						|| jc instanceof JTree
						|| jc instanceof CustomInputComponent
						|| jc instanceof JSpinner);
	}

	private boolean isExcluded(JComponent jc) {
		return Objects.equals(Boolean.TRUE, jc.getClientProperty(EXCLUDE_PROPERTY)) || jc instanceof JTable;// tables are never enabled/disabled
	}

	public void enableAll() {
		disabledComponents.stream().forEach(c -> c.setEnabled(true));
		// Cleared so that a second enableAll does nothing and the next disableAll starts with an
		// empty record.
		disabledComponents.clear();
	}
}

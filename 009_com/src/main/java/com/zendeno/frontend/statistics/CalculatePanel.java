/*
 * Shows a row of label, button and label built from one text in which a star marks where the
 * button sits. The static helpers split the text at the first star, trimming it and dropping one
 * comma or dash that touches the star on either side. The constructor stores the split text and
 * the alignment before creating and laying out the components, because both steps read those
 * fields.
 */
package com.zendeno.frontend.statistics;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.views.ProbeData;
import com.zendeno.frontend.stacktrace.ViewPanel;

import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class CalculatePanel<F extends ProbeData> extends ToolbarPanel<F> {

	public static final String SEPARATOR = "*";

	private JButton button;
	private ButtonSpec control;

	private String textBefore;
	private String textAfter;
	private Alignment alignment;

	private JLabel beforeLabel;
	private JLabel afterLabel;

	/**
	 * Example: "Results, * - more" gives "Results". Text without a star is returned whole, and a
	 * null text throws from indexOf.
	 */
	public static String getTextBeforeToken(String text) {
		int pos = text.indexOf(SEPARATOR);
		if (pos > -1) {
			String before = text.substring(0, pos).trim();
			if (before.endsWith(",") || before.endsWith("-")) {
				before = before.substring(0, before.length() - 1);
			}
			return before;
		} else {
			return text;
		}
	}

	/**
	 * The same example gives "more": the dash is cut and the rest is trimmed again. Without a star
	 * the result is empty, so all of the text stays before the button.
	 */
	public static String getTextAfterToken(String text) {
		int pos = text.indexOf(SEPARATOR);
		if (pos > -1) {
			String after = text.substring(pos + 1).trim();
			if (after.startsWith(",") || after.startsWith("-")) {
				after = after.substring(1);
			}
			return after.trim();
		} else {
			return "";
		}
	}

	public CalculatePanel(ViewPanel<F> viewPanel, ButtonSpec control,
			String text) {
		this(viewPanel, control, text, Alignment.TOP_LEFT);
	}

	/**
	 * Creates a new CalculatePanel.
	 * 
	 * @param viewPanel
	 *            The view this panel belongs to
	 * @param control
	 *            The spec of the calculate button
	 * @param text
	 *            The label text, with a star ("*") marking the place of the
	 *            button
	 * @param alignment
	 *            The placement of the labels and the button
	 */
	protected CalculatePanel(ViewPanel<F> viewPanel, ButtonSpec control,
			String text, Alignment alignment) {
		super(viewPanel);
		this.control = control;
		this.textBefore = getTextBeforeToken(text);
		this.textAfter = getTextAfterToken(text);
		this.alignment = alignment;
		createComponents();
		layoutComponents();
	}

	/**
	 * Splits a new text at the star and updates both labels in place, leaving the button
	 * untouched.
	 */
	protected void setLabelText(String longCallStackText) {
		this.beforeLabel.setText(getTextBeforeToken(longCallStackText));
		this.afterLabel.setText(getTextAfterToken(longCallStackText));
	}

	@Override
	public void setCalculateEnabled(boolean enabled) {
		control.setEnabled(enabled);
	}

	public ButtonSpec getControl() {
		return control;
	}

	protected void createComponents() {
		beforeLabel = new JLabel(textBefore);
		// The alignment's fills flag is passed as the flat argument of createButton.
		button = createButton(control, alignment.fills);
		afterLabel = new JLabel(textAfter != null ? textAfter : "");
	}

	protected void layoutComponents() {
		setLayout(new MigLayout("insets 3 8 3 8", alignment.colConstraints,
				alignment.rowConstraints));
		add(beforeLabel, alignment.leftGap);
		add(button);
		add(afterLabel, alignment.rightGap);
	}

	public JButton getButton() {
		return button;
	}

	public enum Alignment {
		/**
		 * TOP_LEFT uses no grid constraints and splits the first cell so that all three components
		 * share it, with a flat button. CENTER grows the single cell and pushes gaps on both sides
		 * to center the group, with a non-flat button.
		 */
		TOP_LEFT("", "", "split", "", true), CENTER("[grow]", "[grow]",
				"gapleft push, split", "gapright push", false);

		private final String colConstraints, rowConstraints;
		private final String leftGap, rightGap;
		private final boolean fills;

		private Alignment(String colConstraints, String rowConstraints,
				String leftGap, String rightGap, boolean fills) {
			this.colConstraints = colConstraints;
			this.rowConstraints = rowConstraints;
			this.leftGap = leftGap;
			this.rightGap = rightGap;
			this.fills = fills;
		}
	}
}

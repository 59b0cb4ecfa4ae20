/*
 * Selection step that shows a fixed array of styled label texts. fillPanel creates one StyledLabel
 * per text, and writeDetails later exports those same components as HTML. fillPanel must therefore
 * run before writeDetails. One label is written bare; several become a bulleted panel column and
 * an HTML list.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.image.ExportUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public abstract class LabelSection extends SelectionStep {
	private String[] labels;
	/**
	 * Filled in fillPanel at the same positions as labels; entries are null until then.
	 */
	private StyledLabel[] labelComponents;
	private boolean multiple;

	public LabelSection(String[] labels, DescriptionContext context) {
		super(context);
		this.labels = labels;
		this.labelComponents = new StyledLabel[labels.length];
		// Fixed at construction: more than one label selects the multiple title, and one or none
		// selects the single title.
		this.multiple = (labels.length > 1);
	}

	@Override
	protected String getStepName() {
		return this.multiple ? multipleTitle() : singleTitle();
	}

	protected abstract String multipleTitle();

	protected abstract String singleTitle();

	@Override
	protected void fillPanel(JPanel panel) {
		for (int i = 0; i < this.labels.length; i++) {
			String label = this.labels[i];
			this.labelComponents[i] = createLabel(label);

			// Each label goes on its own row after a skipped cell; labels after the first add " 0"
			// to the newline constraint.
			panel.add(this.labelComponents[i], "newline" + ((i > 0) ? " 0" : "") + ", skip");
		}
	}

	protected StyledLabel createLabel(String text) {
		if (this.labels.length > 1) {
			// Several labels get a leading bullet, so three texts show as three bulleted rows.
			text = "\u2022 " + text;
		}
		StyledLabel label = new StyledLabel();
		StyledLabelBuilder.setStyledText(label, text);
		// Style 0 is Font.PLAIN, which removes any bold or italic inherited from the default font.
		label.setFont(label.getFont().deriveFont(0));

		return label;
	}

	@Override
	protected void writeDetails(PrintWriter out, File attachmentDir) {
		// Several labels become a ul list with one li per component; a single label is written
		// without list markup.
		if (this.labels.length > 1) {
			out.print("<ul>");
			for (StyledLabel component : this.labelComponents) {
				out.print("<li>");
				ExportUtils.writeStyledLabel(component, out);
				out.print("</li>");
			}
			out.print("</ul>");
		} else {
			ExportUtils.writeStyledLabel(this.labelComponents[0], out);
		}
	}
}

/*
 * Base selection step for sections tied to an aggregation level. It shows the level's label in the
 * panel, writes it as an HTML line and stores the level's key as an XML attribute. Subclasses call
 * these super methods first and then add their own content after the level.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public abstract class AggregationLevelSection extends SelectionStep {
	private AggregationLevel report;

	public AggregationLevelSection(AggregationLevel report, DescriptionContext context) {
		super(context);
		this.report = report;
	}

	@Override
	protected void fillPanel(JPanel panel) {
		// The localized caption begins a new row, and the level label follows it in the same row.
		panel.add(new JLabel(FrontendMessages.getMessage("aggregation.level.label")), "newline");
		panel.add(new JLabel(aggregationLevelText()));
	}

	private String aggregationLevelText() {
		return this.report.getLabel();
	}

	@Override
	protected void writeDetails(PrintWriter out, File attachmentDir) {
		// The HTML export uses a fixed English caption, not the localized one used in the panel.
		out.print("Aggregation level: ");
		out.print(aggregationLevelText());
		out.print("<br/>\n");
	}

	@Override
	protected void fillStatistics(Element element) {
		super.fillStatistics(element);
		// The XML stores the level's key, while the panel and HTML show its label.
		element.setAttribute("aggregationLevel", this.report.getKey());
	}
}

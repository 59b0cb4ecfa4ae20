/*
 * Selection step for retained items with a localized title. Its panel and HTML output add nothing,
 * and its XML name is retainedItems.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class RetainedItemsSection extends SelectionStep {
	/**
	 * Holds the same text that getXmlName returns.
	 */
	public static final String TYPE = "retainedItems";

	public RetainedItemsSection(DescriptionContext context) {
		super(context);
	}

	@Override
	protected String getStepName() {
		return HeapWalkerMessages.getString("retained.items.label");
	}

	@Override
	protected void fillPanel(JPanel panel) {
	}

	@Override
	protected void writeDetails(PrintWriter out, File attachmentDir) {
	}

	@Override
	protected String getXmlName() {
		return "retainedItems";
	}
}

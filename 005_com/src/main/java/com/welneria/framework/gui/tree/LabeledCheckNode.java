/*
 * A check node whose text and description are fixed strings given at construction, leaving checked
 * state and tree model to AbstractCheckNode.
 */
package com.welneria.framework.gui.tree;

import javax.swing.tree.DefaultTreeModel;

public class LabeledCheckNode extends AbstractCheckNode implements Describable {
	private String title;
	private String description;

	public LabeledCheckNode(DefaultTreeModel model, boolean checked, String title, String description) {
		super(model, checked);
		this.title = title;
		this.description = description;
	}

	@Override
	protected String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}
}

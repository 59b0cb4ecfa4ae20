/*
 * Object label section for class objects that also records whether class objects themselves are
 * included. The flag only reaches the XML statistics and a getter; labels and title come from the
 * parent classes.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.heap.selection.DescriptionContext;

import org.jdom2.Element;

public abstract class ClassObjectListSection extends ObjectLabelSection {
	private boolean includeClassObjects;

	public ClassObjectListSection(ClassData[] objects, boolean includeClassObjects, DescriptionContext context) {
		super(objects, context);
		this.includeClassObjects = includeClassObjects;
	}

	public boolean isIncludeClassObjects() {
		return this.includeClassObjects;
	}

	@Override
	protected void fillStatistics(Element element) {
		super.fillStatistics(element);
		// Written as classObjects="true" or "false" after the parent's statistics.
		element.setAttribute("classObjects", Boolean.toString(this.includeClassObjects));
	}
}

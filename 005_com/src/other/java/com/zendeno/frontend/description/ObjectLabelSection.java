/*
 * Label section built from class data objects. Each object's display name, resolved through the
 * frontend context's class description lookup, becomes one label. The objects themselves are kept
 * so the XML details can list one element per object, carrying that object's attributes.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.model.ClassData;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.DescriptionContext;

import java.util.LinkedHashMap;

import org.jdom2.Element;

public abstract class ObjectLabelSection extends LabelSection {
	private ClassData[] objects;

	/**
	 * Static because it has to produce the labels before the super constructor runs, when no
	 * instance fields exist yet.
	 */
	private static String[] toLabels(ClassData[] objects, DescriptionContext context) {
		String[] labels = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			labels[i] = objects[i].getDisplayName((ClassDescLookup) ((FrontendContext) context.getFrontendContext()).getClassDescLookup());
		}
		return labels;
	}

	protected ObjectLabelSection(ClassData[] objects, DescriptionContext context) {
		super(toLabels(objects, context), context);
		this.objects = objects;
	}

	/**
	 * Subclasses name the XML element written for each object.
	 */
	protected abstract String elementName();

	@Override
	protected void addDetailsXml(Element detailsElement) {
		super.addDetailsXml(detailsElement);

		for (ClassData object : this.objects) {
			Element classElement = new Element(elementName());

			// The map keeps the insertion order of putAttributes, so the attributes keep that
			// order when they are added to the element.
			LinkedHashMap attributes = new LinkedHashMap<>();
			object.putAttributes(attributes);
			addAttributes(attributes, classElement);

			detailsElement.addContent(classElement);
		}
	}
}

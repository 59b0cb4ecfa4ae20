/*
 * Offers a combo box whose first entry is a localized label string, followed by every
 * PrimitiveType constant, and calls the inspections tab's showProgress on each combo action. The
 * renderer shows primitive entries by their type name. getSelectedType maps the choice to a
 * HeapObjectType: a primitive maps to its array type, and anything else maps to the object array
 * type.
 */
package com.zendeno.frontend.inspection.control;

import com.welneria.framework.gui.GenericComboBox;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;

import java.awt.BorderLayout;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPanel;

public class ObjectTypeSelector extends JPanel
{
	private GenericComboBox<Object> typeCombo;

	public ObjectTypeSelector(final InspectionsTab view)
	{
		typeCombo = new GenericComboBox<>(createModel());
		typeCombo.setRenderer(new StyledListCellRenderer()
		{
			@Override
			protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// The model mixes a String label with PrimitiveType values, so only primitives are
				// converted before the default styled rendering; the label string passes through
				// unchanged.
				if(value instanceof PrimitiveType)
				{
					value = ((PrimitiveType)value).getTypeName();
				}
				super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
			}
		});
		typeCombo.addActionListener(event -> view.showProgress());

		setLayout(new BorderLayout());
		add(typeCombo, BorderLayout.CENTER);
	}

	public HeapObjectType getSelectedType()
	{
		Object object = typeCombo.getSelectedItem();
		// For example, choosing a primitive entry returns that primitive's getArrayType(), while
		// choosing the leading label string takes the else branch and yields OBJECT_ARRAY.
		if(object instanceof PrimitiveType)
		{
			PrimitiveType type = (PrimitiveType)object;
			return type.getArrayType();
		}
		else
		{
			return HeapObjectType.OBJECT_ARRAY;
		}
	}

	/**
	 * Returns the raw entry, either the label String or a PrimitiveType, for callers that need to
	 * tell the two apart.
	 */
	public Object getSelectedItem()
	{
		return typeCombo.getSelectedItem();
	}

	private ComboBoxModel<Object> createModel()
	{
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		// Added first into an empty model, so the label entry becomes the model's initial
		// selection.
		model.addElement(HeapWalkerMessages.getString("object.label"));

		PrimitiveType[] types = PrimitiveType.values();
		for(PrimitiveType type : types)
		{
			model.addElement(type);
		}
		return model;
	}
}

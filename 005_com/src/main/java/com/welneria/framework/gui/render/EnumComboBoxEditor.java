/*
 * Combo box editor for an enum class. The model starts empty and is filled with the enum's
 * constants, in declaration order, when the combo box is created.
 */
package com.welneria.framework.gui.render;

import com.jidesoft.combobox.ExComboBox;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class EnumComboBoxEditor extends ComboBoxEditorBase {

	public EnumComboBoxEditor(Class<? extends Enum> clazz) {
		super(new DefaultComboBoxModel(), clazz);
	}
	
	@Override
	public ExComboBox createExComboBox(ComboBoxModel delegateModel,
			Class<?> type) {
		DefaultComboBoxModel model = (DefaultComboBoxModel) delegateModel;
		// type is the enum class given to the constructor, so getEnumConstants returns its
		// constants.
		for(Object obj : type.getEnumConstants()) {
			model.addElement(obj);
		}
		return super.createExComboBox(delegateModel, type);
	}
}

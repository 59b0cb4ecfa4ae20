/*
 * List panel for config items that commits the open edit, then validates each item in list order
 * and stops at the first error. For that item it selects the row, labels a new typed row editor
 * with the error key and shows an alert with the message.
 */
package com.welneria.framework.gui.p.table;

import com.welneria.framework.AppContext;
import com.welneria.framework.config.AbstractConfig;
import com.welneria.framework.config.ValidationError;

import java.awt.Component;
import java.util.List;

@SuppressWarnings("serial")
public abstract class ValidatedList<E extends AbstractConfig> extends EditableListPanel{

	public ValidatedList( Component parentComponent ){
		super(parentComponent);
	}

	@SuppressWarnings("unchecked")
	public boolean validateItems(){
		// Commits first, so values still held in the open editor are part of the validation.
		commitEdit();
		for(E pojo : (List<E>) getItems()){
			ValidationError result = pojo.validate();
			if(result != null){
				beforeValidate();
				getEditableTable().requestFocus();
				int row = getItems().indexOf(pojo);
				getEditableTable().getSelectionModel().setSelectionInterval(row, row);
				createTypedRowEditor(pojo).setLabel(result.getKey());
				AppContext.getInstance().showAlert( this, result.getMessage(), null, 2);
				return false;
			}
		}
		return true;
	}

	protected void beforeValidate(){}

	protected abstract PropertyRowEditor<E> createTypedRowEditor(E value);

	@Override
	protected RowEditorPanel createRowEditor(Object value){
		return createTypedRowEditor( (E)value );
	}
}

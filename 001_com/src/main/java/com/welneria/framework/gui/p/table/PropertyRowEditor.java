/*
 * Row editor for config objects that listens for property changes on the edited value. When
 * editing finishes, it tells the owning panel the value was modified if any change came from that
 * value since the last setValue.
 */
package com.welneria.framework.gui.p.table;

import com.welneria.framework.config.AbstractConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressWarnings("serial")
public class PropertyRowEditor<E extends AbstractConfig> extends RowEditorPanel<E> implements PropertyChangeListener{

	private boolean modified;

	public PropertyRowEditor(EditableListPanel<E> listEditor){
		super(listEditor);
	}

	public void setLabel( String msg ){}

	@Override
	public void setValue(E newValue){
		// Detaches from the previous value first, so later changes to a row no longer shown cannot
		// mark this editor modified.
		AbstractConfig value = ( AbstractConfig ) getValue();
		if(value != null){
			value.removePropertyChangeListener(this);
		}
		super.setValue(newValue);
		if(newValue != null){
			newValue.addPropertyChangeListener(this);
		}
		modified = false;
	}

	@Override
	public final void finishEditing(){
		super.finishEditing();
		onFinishEditing();
		if(modified){
			getOwner().modified();
		}
	}

	protected void onFinishEditing(){
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt){
		if(evt.getSource() == getValue()){
			modified = true;
		}
	}
}

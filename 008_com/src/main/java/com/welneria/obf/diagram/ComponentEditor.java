/*
 * A cell editor that also builds the Swing component for editing one value.
 */
package com.welneria.obf.diagram;

import javax.swing.CellEditor;
import javax.swing.JComponent;

public interface ComponentEditor extends CellEditor {
	
	public JComponent createEditorComponent(GraphComponent view, Flags doc, Object value, boolean isSelected);

}

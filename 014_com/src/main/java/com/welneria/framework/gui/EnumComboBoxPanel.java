/*
 * Wraps an enum-typed combo box in a component it fills, and forwards selection, enabling, naming,
 * listeners and baseline to that combo. Subclasses shape it through the isStyled and
 * createRenderer hooks, which the constructor calls. setItems swaps the model and keeps the
 * selection when it still applies. getDisplayText runs the current renderer to read the text shown
 * for the selection.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

@SuppressWarnings({ "all" })
public class EnumComboBoxPanel<E extends Enum<E>> extends JComponent {
	
	// Static, so one list is shared by every panel; getDisplayText uses it only as the list
	// argument it passes to the renderer.
	private final static JList measureList = new JList();

	private ComboBoxBase<E> combo;
	
	// An EnumSet iterates in declaration order, so the items appear in ordinal order.
	public EnumComboBoxPanel(EnumSet<E> enums) {
		this((E[])enums.toArray(new Enum[enums.size()]));
	}
	
	public EnumComboBoxPanel(E[] enums) {
		combo = new ComboBoxBase(enums);
		// Both hooks run inside the constructor, so a subclass override still sees its own fields
		// uninitialised.
		if(isStyled()) {
			SwingLafUtils.applyComboBoxStyle(combo);
		}
		combo.setMinimumSize( combo.getPreferredSize() );
		setLayout(new BorderLayout());
		add(combo, BorderLayout.CENTER);
		ListCellRenderer renderer = createRenderer();
		if(renderer != null) {
			combo.setRenderer(renderer);
		}
	}
	
	protected boolean isStyled() {
		return false;
	}
	
	protected ListCellRenderer createRenderer() {
		return null;
	}
	
	public E getSelectedItem() {
		return (E)combo.getSelectedItem();
	}
	
	public void setSelectedItem(E e) {
		combo.setSelectedItem(e);
	}
	
	public JComboBox getComboBox() {
		return combo;
	}
	
	public void setEnabled(boolean b) {
        super.setEnabled(b);
        combo.setEnabled(b);
    }
	
	public int getBaseline(int width, int height) {
        return SwingLafUtils.getBaselineSafe(combo, width, height);
    }

	public void setName(String name) {
		combo.setName(name);
	}
	
	public void addActionListener(ActionListener l) {
		combo.addActionListener(l);
	}
	
	public void setItems(EnumSet<E> items) {
		setItems((E[])items.toArray(new Enum[items.size()]));
	}

	public void setItems(E[] items) {
    	Object selectedItem = combo.getSelectedItem();
		DefaultComboBoxModel model = new DefaultComboBoxModel(items);
    	combo.setModel(model);

    	// The new DefaultComboBoxModel already selects its first item. For example, with B
    	// selected and new items {A, C}, B is gone and A stays selected.
    	if(selectedItem != null && model.getIndexOf(selectedItem) > -1) {
	    	combo.setSelectedItem(selectedItem);
    	}
	}
	
	public String getDisplayText() {
		// The renderer must be a JLabel, otherwise the cast below throws ClassCastException.
		ListCellRenderer renderer = (ListCellRenderer) combo.getRenderer();
		renderer.getListCellRendererComponent(measureList, getSelectedItem(), -1, false, false);
		return ((JLabel)renderer).getText();
	}
}

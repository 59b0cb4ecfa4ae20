/*
 * Extends Swing's tree model with a fixed set of columns, so each node supplies one typed value
 * per column that can be read and, where the model allows, edited and written back.
 */
package com.lordelix;

import javax.swing.tree.TreeModel;

public interface ColumnTreeModel extends TreeModel {

    public abstract int getColumnCount();

    public abstract String getColumnName(int column);

    public abstract Class getColumnClass(int column);

    public abstract Object getValueAt(Object node, int column);

    public abstract boolean isCellEditable(Object node, int column);

    public abstract void setValueAt(Object value, Object node, int column);
}

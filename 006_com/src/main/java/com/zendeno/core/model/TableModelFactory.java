/*
 * Builds the table model that groupOrFilter attaches to each package group's children.
 */
package com.zendeno.core.model;

import java.util.ArrayList;

import javax.swing.table.TableModel;

public interface TableModelFactory {

    TableModel createTableModel(ArrayList heapItems);
}

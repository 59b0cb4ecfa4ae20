package com.welneria.framework.gui;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * The list the dialogs and views use; subclasses add context menus or custom painting.
 */
public class ExtendedList<E> extends JList<E> {

    public ExtendedList() {
    }

    public ExtendedList(E[] listData) {
        super(listData);
    }

    public ExtendedList(Vector<? extends E> listData) {
        super(listData);
    }

    public ExtendedList(ListModel<E> dataModel) {
        super(dataModel);
    }

    /**
     * Sets the renderer that draws the entries of a list this class did not create.
     */
    public static <T> void installRenderer(JList<T> list, ListCellRenderer<? super T> renderer) {
        list.setCellRenderer(renderer);
    }
}

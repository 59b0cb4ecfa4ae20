/*
 * A JComboBox subclass with constructors that mirror the superclass, a model whose change
 * notification can be fired from outside, and static helpers that set a renderer or prototype
 * display value on any combo box, typed or raw.
 */
package com.welneria.framework.gui;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

/**
 * generic combo box with static helpers for installing
 * renderers and prototype display values.
 *
 * @see javax.swing.JComboBox
 */
public class TypedComboBox<E> extends JComboBox<E> {
    public static class TypedComboBoxModel<E> extends DefaultComboBoxModel<E> {

        public TypedComboBoxModel() {
        }

        public TypedComboBoxModel(final E[] items) {
            super(items);
        }

        public TypedComboBoxModel(final Vector<E> v) {
            super(v);
        }

        /**
         * Overridden only to widen access from protected to public, so code holding the model can
         * notify listeners after changing items in place; index0 and index1 bound the changed
         * range.
         */
        @Override
        public void fireContentsChanged(final Object source, int index0, int index1) {
            super.fireContentsChanged(source, index0, index1);
        }
    }

    public static <E> void installRenderer(final JComboBox<E> box, final ListCellRenderer r) {
        box.setRenderer(r);
    }

    /**
     * Takes a raw combo box so callers holding an untyped reference can install a renderer without
     * a cast.
     */
    @SuppressWarnings("unchecked")
    public static <E> void installRendererRaw(JComboBox box, final ListCellRenderer r) {
        box.setRenderer(r);
    }

    public static void setPrototypeValue(JComboBox box, final Object d) {
        box.setPrototypeDisplayValue(d);
    }

    public TypedComboBox(final ComboBoxModel<E> model) {
        super(model);
    }

    public TypedComboBox(final E[] items) {
        super(items);
    }

    public TypedComboBox(final Vector<E> items) {
        super(items);
    }

    public TypedComboBox() {
    }

    @Override
    public void setRenderer(ListCellRenderer r) {
        super.setRenderer(r);
    }
}

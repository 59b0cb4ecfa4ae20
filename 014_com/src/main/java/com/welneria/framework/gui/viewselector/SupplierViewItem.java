/*
 * Wraps a lazily created view item under a fixed title, so the tree can list the item before it
 * exists. ViewSelector matches this wrapper against its value only once isCreated reports true.
 */
package com.welneria.framework.gui.viewselector;

import com.welneria.framework.lazy.LazyValue;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Item backed by a LazyValue. Title, icon and children need no load, but every view callback
 * and getValue call load() and delegate to the result.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SupplierViewItem<T extends ViewItem> implements ValueItem {

    private String title;
    // Optional; when set, class lookups in ViewSelector match this class without forcing the
    // supplier to load.
    private Class<? extends T> itemClass;
    private LazyValue<? extends T> supplier;

    public SupplierViewItem(String title, LazyValue<? extends T> supplier) {
        this(title, null, supplier);
    }

    public SupplierViewItem(String title, Class<? extends T> itemClass, LazyValue<? extends T> supplier) {
        this.title = title;
        this.itemClass = itemClass;
        this.supplier = supplier;
    }

    @Override
    public boolean isCreated() {
        // Lets callers test for a loaded value without triggering its creation.
        return supplier.isCreated();
    }

    public T load() {
        return supplier.get();
    }

    public LazyValue<? extends T> getSupplier() {
        return supplier;
    }

    @Override
    public Collection<? extends T> getChildren() {
        // Null means insertItem adds no child nodes, even if the loaded item has children.
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Icon getIcon(boolean isFocused) {
        return null;
    }

    @Override
    public JComponent getComponent() {
        return load().getComponent();
    }

    @Override
    public void onActivate() {
        load().onActivate();
    }

    @Override
    public boolean isDisabled() {
        return load().isDisabled();
    }

    @Override
    public void onDeactivate() {
        load().onDeactivate();
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public void onSelect() {
        load().onSelect();
    }

    @Override
    public Class getItemClass() {
        // Without an explicit class, the default yields the runtime class, which is
        // SupplierViewItem itself.
        return itemClass != null ? itemClass : ValueItem.super.getItemClass();
    }

    @Override
    public Object get() {
        // Loads the wrapped item, so ViewSelector.unwrapItem and getSelectedValue force its
        // creation.
        return load();
    }
}

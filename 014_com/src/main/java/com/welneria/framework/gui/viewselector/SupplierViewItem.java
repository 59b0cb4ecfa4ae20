package com.welneria.framework.gui.viewselector;

import com.welneria.framework.gui.ToggleableValue;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Item backed by a ToggleableValue. Title, icon and children need no load, but every view callback
 * and getValue call load() and delegate to the result.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SupplierViewItem<T extends ViewItem> implements ValueItem {

    private String title;
    private Class<? extends T> itemClass;
    private ToggleableValue<? extends T> supplier;

    public SupplierViewItem(String title, ToggleableValue<? extends T> supplier) {
        this(title, null, supplier);
    }

    public SupplierViewItem(String title, Class<? extends T> itemClass, ToggleableValue<? extends T> supplier) {
        this.title = title;
        this.itemClass = itemClass;
        this.supplier = supplier;
    }

    @Override
    public boolean isReady() {
        return supplier.isReady();
    }

    public T load() {
        return supplier.load();
    }

    public ToggleableValue<? extends T> getSupplier() {
        return supplier;
    }

    @Override
    public Collection<? extends T> getChildren() {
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

    // With no explicit item class this falls back to getClass(), which is this wrapper's class.
    // Class lookups in ViewSelector then won't find it by the supplied item's class.
    @Override
    public Class getItemClass() {
        return itemClass != null ? itemClass : ValueItem.super.getItemClass();
    }

    @Override
    public Object getValue() {
        return load();
    }
}

package com.welneria.framework.gui.items.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor of one item of an {@link ItemTablePanel}. The list builds it once with {@link #build()}:
 * createControls(), createContent() and addListeners(). setItem() fills the controls with
 * readItem(); an edit calls contentChanged(), whose markModified() writes the controls back into
 * the item with writeItem() and tells the owner. Changes made while the item is read are not
 * reported.
 */
public abstract class ItemEditorPanel<T> extends JPanel {

    private final ItemOwner owner;
    private final List<Component> registered = new ArrayList<Component>();
    private T item;
    private boolean built;
    private boolean reading;
    private boolean modified;

    protected ItemEditorPanel(ItemOwner owner) {
        super(new BorderLayout());
        this.owner = owner;
        setOpaque(false);
    }

    /**
     * Creates the controls and lays them out; does nothing when called again.
     */
    public void build() {
        if (built)
            return;
        built = true;
        createControls();
        JComponent content = createContent();
        content.setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(0, getIndent(), 0, 0));
        add(content, BorderLayout.CENTER);
        addListeners();
    }

    /**
     * Left gap of the editor below the item's row.
     */
    protected int getIndent() {
        return 0;
    }

    protected ItemOwner getOwner() {
        return owner;
    }

    protected void createControls() {
    }

    protected abstract JComponent createContent();

    protected void addListeners() {
    }

    /**
     * Records a component of the editor, so it is enabled and disabled with the editor.
     */
    protected <C extends Component> C register(C component) {
        registered.add(component);
        return component;
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        build();
        this.item = item;
        modified = false;
        if (item != null) {
            reading = true;
            try {
                readItem();
            } finally {
                reading = false;
            }
        }
    }

    /**
     * Fills the controls from the item. Does nothing by default.
     */
    protected void readItem() {
    }

    /**
     * Stores the controls in the item. Does nothing by default.
     */
    protected void writeItem() {
    }

    /**
     * Writes the edited item, if any edit has been made since it was read.
     */
    public void commit() {
        if (item != null && modified)
            writeItem();
    }

    public boolean isModified() {
        return modified;
    }

    protected boolean isReading() {
        return reading;
    }

    /**
     * Writes the controls into the item and marks it modified; ignored while the item is read.
     */
    protected void markModified() {
        if (reading || item == null)
            return;
        writeItem();
        modified = true;
    }

    /**
     * A control was edited: the owner is told, unless the item is being read.
     */
    protected void contentChanged() {
        if (reading || item == null)
            return;
        owner.modified();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Component component : registered)
            component.setEnabled(enabled);
    }
}

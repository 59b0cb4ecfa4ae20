package com.welneria.framework.gui.components.masterdetail;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The editor of one item of a {@link MasterDetailPanel}. The components are made on the first
 * item: initComponents(), then buildContent() and registerListeners(). Each item is loaded with
 * refreshFromConfig() and stored with saveToConfig(); edits report fireModified(). The master
 * calls these through buildPanel(), loadSettings(), saveSettings() and close(), the names under
 * which settings panels override them.
 *
 * @param <T> the type of the edited item
 */
public abstract class DetailPanel<T> extends JPanel {

    private final MasterDetailPanel<T> master;
    private final List<JComponent> components = new ArrayList<>();
    private T item;
    private boolean initialized;
    private boolean loading;

    protected DetailPanel(MasterDetailPanel<T> master) {
        super(new BorderLayout());
        this.master = master;
    }

    public MasterDetailPanel<T> getMaster() {
        return master;
    }

    public MasterDetailPanel<T> getContext() {
        return master;
    }

    public T getItem() {
        return item;
    }

    /**
     * Loads the item, making the components first if this is the first item.
     */
    public void setItem(T item) {
        this.item = item;
        if (!initialized) {
            initialized = true;
            initComponents();
            JComponent content = buildPanel();
            content.setBorder(BorderFactory.createEmptyBorder(1, getRowGap(), 1, 1));
            add(content, BorderLayout.CENTER);
            registerListeners();
        }
        loading = true;
        try {
            loadSettings();
        } finally {
            loading = false;
        }
        if (!master.isEditable()) {
            for (JComponent component : components) {
                component.setEnabled(false);
            }
        }
    }

    /**
     * @return the left gap of the content
     */
    protected int getRowGap() {
        return 1;
    }

    protected void initComponents() {
    }

    protected abstract JComponent buildContent();

    protected JComponent buildPanel() {
        return buildContent();
    }

    protected void registerListeners() {
    }

    /**
     * Fills the components from the item.
     */
    protected void refreshFromConfig() {
    }

    /**
     * Stores the components in the item.
     */
    public void saveToConfig() {
    }

    protected void loadSettings() {
        refreshFromConfig();
    }

    public void saveSettings() {
        saveToConfig();
    }

    /**
     * Gives the component the colors of the panel; a read-only master disables it.
     */
    public <C extends JComponent> C registerComponent(C component) {
        component.setBackground(getBackground());
        component.setForeground(getForeground());
        components.add(component);
        return component;
    }

    public <C extends JComponent> C addControl(C component) {
        return registerComponent(component);
    }

    /**
     * Stores an edit at once, so the row of the item shows it; edits made while loading are not
     * reported.
     */
    protected void fireModified() {
        if (!loading && item != null && master.isEditable()) {
            saveSettings();
            master.itemModified(item);
        }
    }

    /**
     * Called when the master closes this editor.
     */
    public void release() {
        components.clear();
    }

    public void close() {
        release();
    }
}

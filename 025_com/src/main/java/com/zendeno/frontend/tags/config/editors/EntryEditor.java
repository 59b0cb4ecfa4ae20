package com.zendeno.frontend.tags.config.editors;

import com.welneria.base.model.collections.ElementCollection;
import com.welneria.base.model.collections.ElementList;
import com.zendeno.core.SessionConfigSource;
import com.zendeno.core.definitions.Definition;
import com.zendeno.core.entries.ProbeEntry;
import com.zendeno.core.model.ModelItem;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor of one probe entry: an editable combo box that takes a value or offers the names of the
 * session's definitions.
 *
 * @param <T> the entry type
 */
public class EntryEditor<T extends ProbeEntry> extends JPanel {

    private final ElementList<ModelItem> modelItems;
    private final ElementCollection<Definition> definitions;
    private final SessionConfigSource configSource;
    private final JComboBox<String> valueBox;
    private String defaultValue = "";

    public EntryEditor(ElementList<ModelItem> modelItems, ElementCollection<Definition> definitions, SessionConfigSource configSource) {
        super(new BorderLayout());
        this.modelItems = modelItems;
        this.definitions = definitions;
        this.configSource = configSource;
        valueBox = registerComponent(new JComboBox<>());
        valueBox.setEditable(true);
        for (Definition definition : definitions) {
            valueBox.addItem(definition.getName());
        }
        add(valueBox, BorderLayout.CENTER);
        setOpaque(false);
    }

    /**
     * Lets the owner of the editor style its components.
     */
    public <C extends JComponent> C registerComponent(C component) {
        return component;
    }

    /**
     * Shows the entry; without an entry, or with an empty one, the default entry is shown.
     */
    public void load(T entry, T defaultEntry) {
        defaultValue = defaultEntry == null ? "" : defaultEntry.getValue();
        String value = (entry == null || entry.getValue().isEmpty()) ? defaultValue : entry.getValue();
        valueBox.setSelectedItem(value);
    }

    /**
     * Stores the shown value into the entry.
     */
    public void store(T entry) {
        String value = getValue().trim();
        entry.setValue(value.isEmpty() ? defaultValue : value);
    }

    public String getValue() {
        Object value = valueBox.isEditable() ? valueBox.getEditor().getItem() : valueBox.getSelectedItem();
        return value == null ? "" : value.toString();
    }

    public void setValue(String value) {
        valueBox.setSelectedItem(value);
    }

    /**
     * @return the title under which the value is linked to a definition, empty for an editor
     * without a name
     */
    public String getTitle() {
        return "";
    }

    public JComponent getComponent() {
        return valueBox;
    }

    public void setEditable(boolean editable) {
        valueBox.setEnabled(editable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        valueBox.setEnabled(enabled);
    }

    public ElementList<ModelItem> getModelItems() {
        return modelItems;
    }

    public SessionConfigSource getConfigSource() {
        return configSource;
    }

    /**
     * Called when the editor is no longer shown.
     */
    public void release() {
        valueBox.removeAllItems();
    }
}

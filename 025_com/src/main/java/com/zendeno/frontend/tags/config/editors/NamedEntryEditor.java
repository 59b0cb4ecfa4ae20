package com.zendeno.frontend.tags.config.editors;

import com.welneria.base.model.collections.ElementCollection;
import com.welneria.base.model.collections.ElementList;
import com.welneria.framework.gui.ValidationHelper;
import com.zendeno.core.SessionConfigSource;
import com.zendeno.core.definitions.Definition;
import com.zendeno.core.entries.NamedProbeEntry;
import com.zendeno.core.model.ModelItem;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Entry editor with a label naming the entry. The validation helper is shared by the editors of
 * one panel.
 *
 * @param <T> the entry type
 */
public class NamedEntryEditor<T extends NamedProbeEntry> extends EntryEditor<T> {

    private final String title;
    private final ValidationHelper validationHelper;
    private final JLabel label;

    public NamedEntryEditor(String capitalizedName, ValidationHelper validationHelper, ElementList<ModelItem> modelItems,
                            ElementCollection<Definition> definitions, SessionConfigSource configSource) {
        super(modelItems, definitions, configSource);
        this.title = capitalizedName;
        this.validationHelper = validationHelper;
        label = registerComponent(new JLabel(capitalizedName));
        label.setLabelFor(getComponent());
        add(label, BorderLayout.WEST);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public JLabel getLabel() {
        return label;
    }

    public ValidationHelper getValidationHelper() {
        return validationHelper;
    }
}

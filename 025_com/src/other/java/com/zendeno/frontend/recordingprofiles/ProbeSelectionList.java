/*
 * Shows the probes that Probe.getProbes returns for its category. It translates between the flat
 * list of probe names kept in a profile and Probe objects. selectByNames keeps only the names that
 * belong to this category, and collectNames appends the selected names to a caller's list. The
 * panel calls both on every category list, so one shared name list is split up and then joined
 * again.
 */
package com.zendeno.frontend.recordingprofiles;

import com.welneria.framework.gui.MultiSelectionField;
import com.zendeno.core.Probe;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.ProbeCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Multi-selection of the probes of one ProbeCategory; every change is reported to the owning panel so
 * it is marked modified and the overhead estimate refreshes.
 */
public class ProbeSelectionList extends MultiSelectionField<Probe> {
    private ProbeCategory type;

    private RecordingProfilePanel panel;


    public ProbeSelectionList(ProbeCategory type, RecordingProfilePanel panel) {
        super(panel);

        this.type = type;
        this.panel = panel;

        setItems((Collection)Probe.getProbes(type));
    }

    protected void selectionChanged() {
        super.selectionChanged();

        panel.contentChanged();
    }

    @Override
    protected String getSelectionText(List list) {
        if (list.isEmpty())
            return "[" + FrontendMessages.getMessage("none.selection.label") + "]";

        StringBuilder builder = new StringBuilder();

        for (Object o : list) {
            // Entries are separated by a comma and a space using each probe's toString, so two
            // probes A and B give "A, B".
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(o);
        }

        return builder.toString();
    }

    protected Probe toProbe(Object o) {
        return (Probe)o;
    }

    @Override
    protected String getSelectionKey() {
        // The enum constant name is used as the key, so each category's list has its own distinct
        // selection key.
        return type.name();
    }


    public void selectByNames(List<String> names) {
        List selectedProbes = new ArrayList();

        for (String name : names) {
            // Unknown names (a null from forName) and probes of other categories are skipped. This
            // lets the same full list be passed to every category list.
            Probe probe = Probe.forName(name);
            if (probe != null && probe.getType() == type)
                selectedProbes.add(probe);
        }

        // The selection is replaced, so probes not named in the list become deselected.
        setSelection(selectedProbes);
    }

    public void collectNames(List<String> names) {
        // Names are appended without clearing the list, so several lists can fill one shared list.
        for (Probe probe : getSelection())
            names.add(probe.getName());
    }


    @Override
    protected Object convertItem(Object o) {
        return toProbe(o);
    }
}

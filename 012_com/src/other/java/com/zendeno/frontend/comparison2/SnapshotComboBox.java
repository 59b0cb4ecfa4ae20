package com.zendeno.frontend.comparison2;

import com.zendeno.frontend.comparison.SnapshotCollection;
import com.zendeno.frontend.comparison.SnapshotFile;

import javax.swing.JComboBox;

/**
 * A combo box that lists the available snapshot files.
 */
public class SnapshotComboBox extends JComboBox
{
    private SnapshotCollection collection;

    public SnapshotComboBox(SnapshotCollection collection)
    {
        this.collection = collection;
        refreshSnapshots(null);
    }

    public void refreshSnapshots(SnapshotFile selected)
    {
        // Read before the items are removed, because removing them clears the selection.
        Object currentSelection = getSelectedItem();
        removeAllItems();
        for (SnapshotFile snapshot : collection.getSnapshots())
        {
            addItem(snapshot);
        }
        if (selected != null)
        {
            // Automatically select the given snapshot.
            setSelectedItem(selected);
        }
        else
        {
            // Deselect first, then restore the previous selection.
            setSelectedIndex(-1);
            setSelectedItem(currentSelection);
        }
    }
}

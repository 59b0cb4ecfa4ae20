/*
 * Writes the whole history model back to its Preferences node whenever an entry is removed,
 * ignoring the index passed in.
 */
package com.welneria.framework.gui;

class HistorySaver implements RemovalListener
{
    final HistoryComboBoxModel owner;

    HistorySaver(HistoryComboBoxModel owner)
    {
        this.owner = owner;
    }

    @Override
    public void onRemoved(int element)
    {
        owner.save();
    }
}

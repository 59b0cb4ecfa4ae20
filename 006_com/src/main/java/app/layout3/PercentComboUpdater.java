/*
 * Property change listener that shows the zoom model's value in the panel's zoom combo box as a
 * percentage with one decimal.
 */
package app.layout3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PercentComboUpdater implements PropertyChangeListener
{

    private final PrintPreviewPanel panel;

    PercentComboUpdater(PrintPreviewPanel panel)
    {
        this.panel = panel;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // The new value is in tenths of a percent; for example 1255 gives 125 and 5, so the text
        // is "125.5%".
        int percent = ((Number)evt.getNewValue()).intValue();
        String text = (new StringBuffer()).append(String.valueOf(percent / 10)).append(".").append(String.valueOf(percent % 10)).append("%").toString();
        PrintPreviewPanel.getZoomCombo(panel).setSelectedItem(text);
    }
}

/*
 * Titled panel with one radio button per SizeMetric value, stacked vertically, that copies the
 * chosen size metric from and to a HeapClassesView when asked.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.session.view.HeapClassesView;
import com.zendeno.chart.options.SizeMetric;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class MeasurePanel extends JPanel {

    private RadioButtonGroup measureModel;

    public MeasurePanel() {
        this("Primary Measure");
    }

    public MeasurePanel(String title) {
        measureModel = new RadioButtonGroup(SizeMetric.values());
        setBorder(BorderFactory.createTitledBorder(title));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        measureModel.addAllTo(this);
    }

    public void loadSettings(HeapClassesView settings) {
        measureModel.setSelected(settings.getSizeMetric());
    }

    /**
     * Writes whichever value the group reports as selected; the panel keeps no reference to the
     * settings between calls.
     */
    public void saveSettings(HeapClassesView settings) {
        settings.setSizeMetric((SizeMetric) measureModel.getSelected());
    }
}

/*
 * Titled group panel with one selector for the size metric used as an allocation view's primary
 * measure. The selector is created by the field initializer, so it exists before either
 * constructor body adds it. loadMeasure and saveMeasure take the AllocationClassSettings from the
 * caller instead of holding one, so the same panel can copy the choice into and out of any such
 * settings object.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.settings.view.AllocationClassSettings;
import com.zendeno.settings.option.SizeMetric;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PrimaryMeasurePanel extends JPanel {
    private SegmentedSelector<SizeMetric> primaryMeasure = new SegmentedSelector<SizeMetric>(SizeMetric.values());

    public PrimaryMeasurePanel() {
        this("Primary Measure");
    }

    public PrimaryMeasurePanel(String title) {
        EditorUiUtils.setGroupTitle(this, title,
                        "The primary measure defines which measurement will be shown in the second column of the view. That column shows its values graphically with a histogram, is the default sort column and is used for the difference column."
                        + "<p>By default, the primary measure is the instance count. Alternatively, you can work with the shallow size, which is especially useful if you are looking at arrays.</p>");

        setLayout(new MigLayout("insets 0, wrap", "[]"));

        primaryMeasure.addTo(this);
    }

    public void loadMeasure(AllocationClassSettings allocSettings) {
        primaryMeasure.setSelectedItem(allocSettings.getPrimaryMeasure());
    }

    public void saveMeasure(AllocationClassSettings allocSettings) {
        allocSettings.setPrimaryMeasure(primaryMeasure.getSelectedItem());
    }
}

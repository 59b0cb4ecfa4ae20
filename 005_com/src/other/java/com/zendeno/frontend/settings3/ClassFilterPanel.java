/*
 * Titled panel, with help text, that holds one radio button per PrimaryMeasure constant in a
 * single column. loadMeasure selects the measure stored in a PrimaryMeasureViewSettings, and
 * saveMeasure writes the selection back. The no-argument constructor takes its title from a
 * message key.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.view.settings.PrimaryMeasureViewSettings;
import com.zendeno.views.options.PrimaryMeasure;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ClassFilterPanel extends JPanel {
    /**
     * Created when the field is initialized, so it already exists when the constructor body adds
     * all of its buttons to the panel.
     */
    private EnumRadioButtonGroup<PrimaryMeasure> measureSelector = new EnumRadioButtonGroup<>(PrimaryMeasure.values());

    public ClassFilterPanel() {
        this(FrontendMessages.getMessage("primary.measure.title"));
    }

    public ClassFilterPanel(String title) {
        SwingUtils.setTitledBorderWithHelp(this, title, FrontendMessages.getHtml("primary.measure.panel",
                "The primary measure defines which measurement will be shown in the second column of the view. " +
                        "That column shows its values graphically with a histogram, is the default sort column and is used for the difference column." +
                        "<p>" +
                        "By default, the primary measure is the instance count. Alternatively, you can work with the shallow size, which is especially useful " +
                        "if you are looking at arrays." +
                        "</p>"));
        // wrap with a single column puts each radio button on its own row.
        setLayout(new MigLayout("insets 0, wrap", "[]"));
        measureSelector.addAllTo(this);
    }

    public void loadMeasure(PrimaryMeasureViewSettings viewSettings) {
        measureSelector.select(viewSettings.getPrimaryMeasure());
    }

    public void saveMeasure(PrimaryMeasureViewSettings viewSettings) {
        viewSettings.setPrimaryMeasure(measureSelector.getSelected());
    }
}

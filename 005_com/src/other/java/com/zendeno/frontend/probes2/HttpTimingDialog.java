/*
 * Window that lets the user pick one HttpTimingPhase value from a radio-button group shown under
 * an explanatory HTML label. HttpTimingPanel presets the current phase with setSelectedTiming,
 * shows the window, and then reads the choice back with getSelectedTiming.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.agent.probe.builtin.http.HttpTimingPhase;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.settings.ProbeType;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HttpTimingDialog extends ManagedWindow {
    /**
     * Assigned only in createContent, so getSelectedTiming and setSelectedTiming need that method
     * to have run first.
     */
    private EnumRadioButtonGroup<HttpTimingPhase> timingSelector;

    public HttpTimingDialog(ProbeView view) {
        super(view.getContext());
        this.initialize();
    }

    public HttpTimingPhase getSelectedTiming() {
        return this.timingSelector.getSelected();
    }

    public void setSelectedTiming(HttpTimingPhase timing) {
        this.timingSelector.setSelected(timing);
    }

    @Override
    protected int getDefaultWidth() {
        return 500;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected JComponent createContent() {
        this.timingSelector = new EnumRadioButtonGroup<>(HttpTimingPhase.values());
        // With a single growing column and "wrap", MigLayout puts each added component on its own
        // full-width row. The "wrap para" constraint on the label adds a paragraph gap below it.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        // The {0} placeholder in the message is filled with the HTTP client probe's display name.
        HtmlLabel infoLabel = new HtmlLabel(ProbeMessages.buildHtml("http.probe.timing.info", "The timing calculation mode for the {0} probe can be changed during a running profiling session. The probe data will be reset when you change the timing and recording is active.").format(ProbeType.HTTP_CLIENT.toString()));
        panel.add(infoLabel, "growx, wrap para");
        this.timingSelector.addTo(panel);
        return panel;
    }

    @Override
    protected String getDialogTitle() {
        return ProbeMessages.getString("change.http.timing.title");
    }
}

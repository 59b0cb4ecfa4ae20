/*
 * Builds a dialog with a selector over every TimingMode value and a message naming the HTTP client
 * probe. Callers set the current mode, show the dialog and read the selection back.
 */
package com.zendeno.frontend.probe.ui;

import com.welneria.framework.gui.EnumSelector;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.agent.probe.apache5.http.TimingMode;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.DialogHolder;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HttpTimingDialog extends DialogHolder {
    /**
     * Assigned only in createContent, so both accessors depend on the content having been built
     * first.
     */
    private EnumSelector<TimingMode> timingModeBox;

    public HttpTimingDialog(ProbeSessionView probeSessionView) {
        super(probeSessionView.getOwner());
        initDialog();
    }

    public TimingMode getSelectedTiming() {
        return timingModeBox.getSelected();
    }

    public void setSelectedTiming(TimingMode mode) {
        timingModeBox.select(mode);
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
        timingModeBox = new EnumSelector<>(TimingMode.values());

        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        // The message warns that probe data is reset when the timing changes while recording is
        // active.
        panel.add(new MessageLabel(FrontendMessages.buildHtml("http.probe.timing.info",
                "The timing calculation mode for the {0} probe can be changed during a running profiling session. The probe data will be reset when you change the timing and recording is active.")
                .format(ProbeType.HTTP_CLIENT.toString())), "growx, wrap para");

        timingModeBox.addTo(panel);

        return panel;
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("change.http.timing.title");
    }
}

/*
 * Modal-style chooser for a ResponseTiming value. It shows an explanatory text and a segmented
 * selector built from the enum's values. Callers preselect a value with setSelectedMode, show the
 * dialog, then read getSelectedMode if it was not cancelled.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.agent.probe.httpclient.ResponseTiming;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.platform.ProbeType;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for choosing a ResponseTiming, offering every value of the enum.
 */
public class HttpTimingDialog extends AbstractDialog {

    /**
     * Assigned in createContent; getSelectedMode and setSelectedMode use it without a null check.
     */
    private SegmentedSelector<ResponseTiming> modeSelector;

    public HttpTimingDialog(SessionContext context) {
        super(context.getFrame());
        setupDialog();
    }

    public ResponseTiming getSelectedMode() {
        return modeSelector.getSelectedValue();
    }

    public void setSelectedMode(ResponseTiming selectedMode) {
        modeSelector.setSelectedValue(selectedMode);
    }

    @Override
    protected int getPreferredWidth() {
        // Fixed preferred width in pixels.
        return 500;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    @Override
    protected JComponent createContent() {
        // values() lists the modes in enum declaration order, so the selector's segments follow
        // that order.
        modeSelector = new SegmentedSelector<>(ResponseTiming.values());

        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        // The fallback text is used if no message is found under the key; {0} is filled with the
        // HTTP client probe's name.
        p.add(new MultiLineLabel(ProbeMessages.buildText("http.probe.timing.info",
                "The timing calculation mode for the {0} probe can be changed during a running profiling session. The probe data will be reset when you change the timing and recording is active.")
                .format(ProbeType.HTTP_CLIENT.getProbeName())), "growx, wrap para");
        modeSelector.addTo(p);

        return p;
    }

    @Override
    protected String getDialogTitle() {
        return ProbeMessages.getString("change.http.timing.title");
    }
}

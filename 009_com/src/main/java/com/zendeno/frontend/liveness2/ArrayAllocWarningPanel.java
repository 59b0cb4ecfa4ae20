/*
 * Builds the list of warnings for the allocation view from the frame's session. One warning
 * appears when the VM is not a startup agent, and another when sampling mode is used with a
 * non-JFR file format. The panel starts hidden, and the inherited setMessages shows the list.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.allocation2.Messages2;

import com.welneria.framework.gui.WarningPanel;
import com.zendeno.model.SessionConfig;
import com.zendeno.core.source.FileFormat;
import com.zendeno.core.source.settings.RecordingMode;
import com.zendeno.frontend.FrontendFrame;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

public class ArrayAllocWarningPanel extends WarningPanel
{
    private static final Insets INSETS = new Insets(3, 0, 3, 0);

    private static final String WARNING_TEXT = Messages2.getMessage("array.alloc.attach.mode.warning");

    public ArrayAllocWarningPanel()
    {
        super(WARNING_TEXT);
        setVisible(false);
    }

    @Override
    protected Insets getMessageInsets()
    {
        return INSETS;
    }

    public void updateWarnings(FrontendFrame frame)
    {
        SessionConfig config = frame.getSessionConf();
        // A null session configuration counts as non-sampling, so no approximation warning is
        // added.
        boolean samplingWithArrays = config != null && config.getRecordingMode() == RecordingMode.SAMPLING;
        boolean samplingApproximate = samplingWithArrays && frame.getSession().getFileFormat() != FileFormat.JFR;
        showWarnings(frame.getVmInfo().isStartupAgent(), samplingApproximate);
    }

    private void showWarnings(boolean attachMode, boolean samplingApproximate)
    {
        List<String> warnings = new ArrayList<String>();
        // The warning text given to the constructor is added to the list again here, but only when
        // the agent was not loaded at startup.
        if (!attachMode) warnings.add(WARNING_TEXT);
        if (samplingApproximate) warnings.add(Messages2.getMessage("alloc.call.stacks.approximate.with.sampling.warning"));
        setMessages(warnings);
    }
}

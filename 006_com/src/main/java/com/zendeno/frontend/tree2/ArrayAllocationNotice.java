/*
 * A notice panel that starts hidden and shows hints about allocation recording. refresh reads
 * whether the session controller's communication is stopped and whether the session uses sampling.
 * buildMessages turns those two flags into the list handed to showMessages.
 */
package com.zendeno.frontend.tree2;

import com.welneria.framework.gui.NoticePanel;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.session.Session;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

public class ArrayAllocationNotice extends NoticePanel
{
    private static final Insets margins = new Insets(3, 3, 3, 3);
    private static final String noArrayMessage =
        "No array allocations are recorded. To record array allocations, please do not profile in attach mode.";

    public ArrayAllocationNotice()
    {
        super(noArrayMessage);
        setVisible(false);
    }

    @Override
    protected Insets getPadding()
    {
        return margins;
    }

    public void refresh(FrontendFrame frontendFrame)
    {
        ProfilingSessionController sessionController = frontendFrame.getSessionControl();
        Session session = frontendFrame.getSession2();
        // A null session counts as not sampling, so only the communication flag decides the
        // messages.
        buildMessages(sessionController.isCommunicationStopped(), session != null && session.getInstrumentationType() == RecordingType.SAMPLING);
    }

    private void buildMessages(boolean communicationStopped, boolean sampling)
    {
        List messages = new ArrayList();

        // The array message is added while communication is not stopped, and the sampling note is
        // added when sampling. With communication stopped and no sampling, an empty list is shown.
        if (!communicationStopped)
        {
            messages.add(noArrayMessage);
        }

        if (sampling)
        {
            messages.add("Allocation call stack are only approximate when sampling is used. Use instrumentation for exact call stacks.");
        }

        showMessages(messages);
    }
}

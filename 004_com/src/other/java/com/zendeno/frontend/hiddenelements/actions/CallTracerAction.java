/*
 * Toggle action that starts and stops call trace recording for an analysis view. The first time it
 * is switched on, it shows an overhead notice; every toggle then switches the view's trace
 * recorder. Each state also maps to a start or stop bookmark type. Icons and texts differ by
 * state: the off state offers to start recording and the on state offers to stop it.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.settings3.Feature;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.views.AnalysisViewHolder;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class CallTracerAction extends CommonNameAction {
	private static final Icon startIcon16 = FrontendUtil.loadImage("call_tracer_start_16.png");
	private static final Icon startIcon24 = FrontendUtil.loadImage("call_tracer_start_24.png");
	private static final Icon stopIcon16 = FrontendUtil.loadImage("call_tracer_stop_16.png");
	private static final Icon stopIcon24 = FrontendUtil.loadImage("call_tracer_stop_24.png");

	private AnalysisViewHolder view;
	/**
	 * Kept per action instance and never reset, so a newly created action shows the notice again.
	 */
	private boolean warningShown;

	public CallTracerAction(AnalysisViewHolder view) {
		super(view.getWindow());
		this.view = view;
        initialize();
    }

	@Override
	protected void onToggled(boolean on, BaseFrame frame) {
		// the memory warning is shown only once
		if (on && !warningShown) {
			// Information message about memory overhead, with a built-in English text passed
			// alongside its message key and tied to the call tracer warning feature.
			DialogUtil.showMessage(frame, FrontendMessages.getMessage("overhead.warning.alert"),
				FrontendMessages.getText("call.tracer.overhead.warning.message",
                    "Recording call traces can be a very memory-intensive operation.\n\n" +
                    "To avoid excessive memory consumption, the number of recorded traces is capped.\n" +
                    "The cap can be configured in the view settings dialog for this view."),
                    JOptionPane.INFORMATION_MESSAGE, Feature.CALL_TRACER_WARNING);
			// Set after the message is shown; switching off never shows it.
			warningShown = true;
		}
		// Recording follows the toggle state on every call, after any notice.
		view.getTraceRecorder().setRecording(on);
	}

	@Override
	protected BookmarkType buildRequest(boolean on) {
        // On maps to the start bookmark, off to the stop bookmark.
        return on ? BookmarkType.CALL_TRACING_START : BookmarkType.CALL_TRACING_STOP;
    }

    @Override
    protected Icon getOffIcon() {
		// The off state shows the start icons because pressing it starts recording; the on state
		// shows the stop icons.
		return startIcon16;
	}

	@Override
	protected Icon getOffLargeIcon() {
		return startIcon24;
	}

	@Override
	protected Icon getOnIcon() {
		return stopIcon16;
	}

	@Override
	protected Icon getOnLargeIcon() {
		return stopIcon24;
	}

	@Override
	public String getCommonName() {
		// Fixed identifier returned for this action's common name.
		return "callTracer";
	}

	@Override
	protected String showOffState() {
        return FrontendMessages.getMessage("record.traces.label");
	}

	@Override
	public String getOffName() {
        return FrontendMessages.getMessage("record.traces.action");
	}

	@Override
	protected String getOffToolbarText() {
        return FrontendMessages.getMessage("record.traces.toolbar");
    }

	@Override
	protected String getOffDescription() {
        return FrontendMessages.getMessage("record.traces.description");
    }

	@Override
	public String getOnName() {
        return FrontendMessages.getMessage("stop.traces.action");
	}

	@Override
	protected String getOnToolbarText() {
        return FrontendMessages.getMessage("stop.traces.toolbar");
    }

	@Override
	protected String getOnDescription() {
        return FrontendMessages.getMessage("stop.traces.description");
    }
}

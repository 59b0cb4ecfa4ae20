/*
 * Toggle action that starts and stops complexity recording on an analysis view. The
 * CommonNameAction base drives the toggling, and this class supplies what differs per state: start
 * icons and record texts for the off state, stop icons and stop texts for the on state, and a
 * bookmark type for each state. When toggled, it switches the view's complexity recording to match
 * the new state.
 */
package com.zendeno.frontend.curvefit.action;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.AnalysisViewHolder;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import javax.swing.Icon;

public class RecordComplexityAction extends CommonNameAction {

    private static final Icon START_SMALL_ICON = FrontendUtil.loadImage("method_statistics_start_16.png");
    private static final Icon START_LARGE_ICON = FrontendUtil.loadImage("method_statistics_start_24.png");
    private static final Icon STOP_SMALL_ICON = FrontendUtil.loadImage("method_statistics_stop_16.png");
    private static final Icon STOP_LARGE_ICON = FrontendUtil.loadImage("method_statistics_stop_24.png");

    private AnalysisViewHolder view;

    public RecordComplexityAction(AnalysisViewHolder view) {
        super(view.getOwnerWindow());
        this.view = view;
        // Runs after the view field is stored, so any override reached from initialize does not
        // see a null view.
        initialize();
    }

    @Override
    protected void onToggled(boolean on, BaseFrame ownerWindow) {
        // The same flag maps to COMPLEXITY_START in buildRequest, so true starts recording and
        // false stops it.
        view.getComplexityRecording().setRecording(on);
    }

    @Override
    protected BookmarkType buildRequest(boolean on) {
        return on ? BookmarkType.COMPLEXITY_START : BookmarkType.COMPLEXITY_STOP;
    }

    @Override
    protected Icon getGroupSize() {
        return START_SMALL_ICON;
    }

    @Override
    protected Icon getOffLargeIcon() {
        return START_LARGE_ICON;
    }

    @Override
    protected Icon getOnIcon() {
        return STOP_SMALL_ICON;
    }

    @Override
    protected Icon getOnLargeIcon() {
        return STOP_LARGE_ICON;
    }

    @Override
    public String getCommonName() {
        // A fixed, untranslated identifier, unlike every other string here, which comes from the
        // message bundle.
        return "complexity";
    }

    @Override
    protected String showOffState() {
        return FrontendMessages.getMessage("record.complexity.label");
    }

    // Label / Description
    @Override
    public String getOffName() {
        return FrontendMessages.getMessage("record.complexity.action");
    }

    @Override
    protected String getOffToolbarText() {
        return FrontendMessages.getMessage("record.complexity.toolbar");
    }

    @Override
    protected String getOffDescription() {
        return FrontendMessages.getMessage("record.complexity.description");
    }

    @Override
    public String getOnName() {
        return FrontendMessages.getMessage("stop.complexity.action");
    }

    @Override
    protected String getOnToolbarText() {
        return FrontendMessages.getMessage("stop.complexity.toolbar");
    }

    @Override
    protected String getOnDescription() {
        return FrontendMessages.getMessage("stop.complexity.description");
    }
}

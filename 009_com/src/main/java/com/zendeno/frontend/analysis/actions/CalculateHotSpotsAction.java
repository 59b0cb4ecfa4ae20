/*
 * Computes hot spots for a call tree and shows them in a HotSpotsView. When the action runs, the
 * inherited computeResult queries the call tree and calls createResult, which builds a
 * HotSpotCalculation and fills its cache once with the base's options and events under
 * ViewFilter.DEFAULT. Since acceptsCalculation always answers false, hasResults is false and every
 * non-null result goes to the view instead of an alert. The action starts disabled, targets no
 * methods and turns sorting off.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.TitledMenu;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.analysis.view.AsyncViewBase;
import com.zendeno.frontend.sections.calltree.analysis.HotSpotsView;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class CalculateHotSpotsAction extends ResultDataAction {
    /**
     * Alt plus the platform menu shortcut plus H.
     */
    public static final KeyStroke hotSpotsAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_DOWN_MASK | TitledMenu.MENU_SHORTCUT_MASK);

    public CalculateHotSpotsAction() {
        setActionName(CommonViewsMessages.getString("calculate.hot.spots.action"));
        putValue(ACCELERATOR_KEY, hotSpotsAccelerator);
        putValue(SHORT_DESCRIPTION, CommonViewsMessages.getString("calculate.hot.spots.description"));
    }

    protected HotSpotsView createHotSpotView(BaseView container, HotspotBase base) {
        return new HotSpotsView(container, base, this);
    }

    protected HotSpotCalculation createCalculation(CallTreeNode callTree, HotspotBase base) {
        // The owner's top frame is cast to FrontendFrame, so the action must be owned by a panel
        // inside one.
        FrontendFrame frame = (FrontendFrame) getOwner().getTopFrame();
        SessionPanel session = frame.getSession();
        HotSpotCalculation calculation =
            new HotSpotCalculation(callTree, session, AsyncViewBase.createSessionFilter(frame), base);
        // pre-calculate
        calculation.computeHotSpots(base.getOptions(), base.getEvents(), ViewFilter.DEFAULT);
        return calculation;
    }

    protected String noResultMessage(HotSpotCalculation result) {
        return CommonViewsMessages.getString("no.hot.spots.calculated");
    }

    protected boolean acceptsCalculation(HotSpotCalculation result) {
        return false;
    }

    @Override
    public boolean isEnabledOnStart() {
        return false;
    }

    @Override
    protected TargetScope getTargetScope() {
        return TargetScope.NONE;
    }

    @Override
    protected String getTaskTitle() {
        return CommonViewsMessages.getString("calculating.hot.spots.label");
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    protected String formatResult(AnalysisResult result) {
        return noResultMessage((HotSpotCalculation) result);
    }

    @Override
    protected AnalysisResult createResult(CallTreeNode callTree, HotspotBase base) {
        return createCalculation(callTree, base);
    }

    @Override
    protected ViewPanel createView(BaseView container, HotspotBase base) {
        return createHotSpotView(container, base);
    }

    @Override
    protected boolean hasResults(Object result) {
        return acceptsCalculation((HotSpotCalculation) result);
    }
}

/*
 * Shows a centered sentence asking for a smaller selection, with buttons that open the first,
 * second and third heap walker tabs. onRefresh hides the parts of the sentence that don't apply to
 * the current session, then runs the inherited refresh. The tab has no toolbar buttons, action,
 * menus or object set.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.StepMarker;
import com.zendeno.frontend.heapwalker.ui.base.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Informs the user that a smaller set of objects has to be selected.
 */
public class SelectionNoticeTab extends BaseViewPanel {

    public static final String SELECTION_ID = "selectionNotice";

    /**
     * Kept as fields so that onRefresh can show or hide each optional part of the sentence.
     */
    private JLabel allocationSpotLabel;
    private JLabel biggestObjectsLabel;
    private JButton allocationSpotButton;
    private JButton biggestObjectsButton;

    public SelectionNoticeTab(ProfileView model) {
        super(model, false);
        initComponents();
    }

    @Override
    protected boolean showButtons() {
        return false;
    }

    @Override
    protected ViewAction createAction() {
        return null;
    }

    @Override
    protected JPanel createContentPanel() {
        // hidemode 3 makes hidden labels and buttons take no space, so the sentence closes up
        // around them; push on both sides centers it.
        JPanel panel = new JPanel(new MigLayout("hidemode 3", "push[]push", "push[]push"));
        panel.setBackground(SwingUtils.getControlBackgroundColor());

        ProfileView profileView = getHeapWalker();
        // "split" with no count puts this and every following component into one cell, forming a
        // single line of text and buttons.
        panel.add(new JLabel(HeapWalkerMessages.getString("select.smaller.set.prefix")), "split");
        panel.add(ButtonBars.padButton(profileView.getFirstTab().toAction(false), true));

        allocationSpotLabel = new JLabel(HeapWalkerMessages.getString("select.smaller.set.allocation.spot.infix"));
        panel.add(allocationSpotLabel);
        allocationSpotButton = ButtonBars.padButton(profileView.getSecondTab().toAction(false), true);
        panel.add(allocationSpotButton);

        biggestObjectsLabel = new JLabel(HeapWalkerMessages.getString("select.smaller.set.biggest.objects.infix"));
        panel.add(biggestObjectsLabel);
        biggestObjectsButton = ButtonBars.padButton(profileView.getThirdTab().toAction(false), true);
        panel.add(biggestObjectsButton);

        panel.add(new JLabel(HeapWalkerMessages.getString("select.smaller.set.suffix")));
        return panel;
    }

    @Override
    public void onRefresh(StepMarker prevState) {

        DescriptionContext ctx = getHeapWalker().getContext();

        // The context's parent must be a FrontendContext. The allocation spot label and button are
        // hidden for live sessions.
        boolean liveMemoryMode = ((FrontendContext) ctx.getParent()).getSession().isLive();
        allocationSpotLabel.setVisible(!liveMemoryMode);
        allocationSpotButton.setVisible(!liveMemoryMode);

        // The biggest objects label and button appear only when retained sizes exist.
        boolean sizes = ctx.hasRetainedSizes();
        biggestObjectsLabel.setVisible(sizes);
        biggestObjectsButton.setVisible(sizes);
        // Visibility is set before the inherited refresh runs.
        super.onRefresh(prevState);
    }

    @Override
    protected Action getDefaultAction() {
        return null;
    }

    @Override
    protected MenuBuilder createPrimaryModel() {
        return null;
    }

    @Override
    protected MenuBuilder createSecondaryModel() {
        return null;
    }

    @Override
    public BasePanel getObjectSet() {
        return null;
    }
}

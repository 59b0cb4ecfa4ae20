/*
 * Placeholder panel asking the user to pick a class, an allocation spot or a biggest object before
 * a heap walker view can show data. Its content is one white row of labels and buttons built from
 * the host's classes, allocations and biggest-objects actions. On each selection change it hides
 * the allocation-spot pair when retained size calculation is disabled, and it shows the
 * biggest-object pair only while a snapshot is open. It offers no button panel, actions, menu
 * descriptor or export step, and getTitle returns a key built from viewName.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.ViewModel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SelectionNoticeView
        extends AbstractSelectionPanel
{
    public static final String VIEW_ID = "selectionNotice";
    private static final String KEY_PREFIX = "zendeno.views.heapwalker.";
    private static final String RESTRICTED_SUFFIX = ".restricted";
    private String viewName;
    private JButton lookupButton;
    private JLabel lookupLabel;
    private JButton allocButton;
    private JLabel allocLabel;

    public SelectionNoticeView(ViewHost host, String viewName) {
        super(host, false);
        this.viewName = viewName;
        // viewName is assigned before initComponents runs, so anything it reaches already sees the
        // real name.
        initComponents();
    }

    /**
     * viewName "x" gives the key "zendeno.views.heapwalker.x.restricted".
     */
    @Override
    public String getTitle() {
        return KEY_PREFIX + viewName + RESTRICTED_SUFFIX;
    }

    @Override
    protected boolean hasButtonPanel() {
        return false;
    }

    @Override
    protected ViewModel createAction() {
        return null;
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        // Each component goes into the next cell of row 0 at its natural size, forming one line of
        // text and buttons.
        c.gridx = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.NONE;
        ViewHost host = getView();
        panel.add(new JLabel("Please select a class "), c);
        // The class prompt and its button are always shown; only the allocation and biggest-object
        // pairs are toggled later.
        panel.add(ButtonUtils.applyButtonStyle(host.getClassesAction().createButton(false), true), c);
        // The leading and trailing spaces in the label texts separate the phrases, because the
        // constraints add no gaps.
        lookupLabel = new JLabel("  or an allocation spot ");
        panel.add(lookupLabel, c);
        lookupButton = ButtonUtils.applyButtonStyle(host.getAllocationsAction().createButton(false), true);
        panel.add(lookupButton, c);
        allocLabel = new JLabel("  or a biggest object ");
        panel.add(allocLabel, c);
        allocButton = ButtonUtils.applyButtonStyle(host.getBiggestObjectsAction().createButton(false), true);
        panel.add(allocButton, c);
        panel.add(new JLabel("  first."), c);
        return panel;
    }

    @Override
    public void onSelectionChanged(HeapWalkerViewState info) {
        ViewHost view = getView();
        HeapWalkerView heapWalkerView = view.getHeapWalker();
        // The session must be a FrontendFrame to reach the session control, or the cast throws a
        // ClassCastException.
        FrontendFrame frame = (FrontendFrame) heapWalkerView.getSession();
        boolean disabled = frame.getSessionControl().isRetainedSizeDisabled();
        // For example, with retained sizes disabled and no snapshot open, only the class prompt,
        // its button and the closing text stay visible.
        lookupLabel.setVisible(!disabled);
        lookupButton.setVisible(!disabled);
        boolean snapshot = heapWalkerView.isSnapshotOpen();
        allocLabel.setVisible(snapshot);
        allocButton.setVisible(snapshot);
        // Visibility is updated before the superclass handles the new selection.
        super.onSelectionChanged(info);
    }

    @Override
    protected Action createUseAction() {
        return null;
    }

    @Override
    protected MenuBuilder createDescriptor() {
        return null;
    }

    @Override
    public ExportView getSelectionStep() {
        return null;
    }
}

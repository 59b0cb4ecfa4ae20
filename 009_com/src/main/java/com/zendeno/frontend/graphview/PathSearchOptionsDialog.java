/*
 * Dialog for choosing how a path between two selected heap objects is searched. It offers three
 * direction boxes and a ReferenceOptionsPanel built for the heap walker view. createComponents
 * creates the boxes and the panel, and createMainComponent stacks a titled directions panel above
 * the options panel in one filled column. The getters read the boxes and the panel at the time of
 * the call. Each time the dialog is shown or hidden, the panel's options are saved and the parent
 * frame is refreshed.
 */
package com.zendeno.frontend.graphview;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HelpTooltips;
import com.welneria.framework.gui.LayoutPanel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.views.common.dialogs.TargetDialog;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.panels.references.ReferenceOptionsPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PathSearchOptionsDialog extends TargetDialog {
    
    private static final int NO_LIMIT_DEPTH = -1;
    private static final int DEFAULT_DEPTH = -400;

    private HeapWalkerView walkerView;
    private JCheckBox fromFirstToSecondBox;
    private JCheckBox fromSecondToFirstBox;
    private JCheckBox undirectedBox;
    private ReferenceOptionsPanel settingsPanel;

    public PathSearchOptionsDialog(HeapWalkerView walkerView) {
        // The view's frame is cast to FrontendFrame both for the base dialog and for setupDialog,
        // so it must be one.
        super((FrontendFrame) walkerView.getFrame());
        this.walkerView = walkerView;
        setupDialog((FrontendFrame) walkerView.getFrame(), HeapWalkerMessages.getString("path.search.options.title"));
    }
    
    /**
     * Each getter reads the live component state, so it is only meaningful after createComponents
     * has built the boxes and panel.
     */
    public boolean isFromFirstToSecond() {
        return fromFirstToSecondBox.isSelected();
    }
    
    public boolean isFromSecondToFirst() {
        return fromSecondToFirstBox.isSelected();
    }
    
    public boolean isUndirected() {
        return undirectedBox.isSelected();
    }

    public boolean isFirstOptionSelected() {
        return settingsPanel.isFirstOptionSelected();
    }
    
    public boolean isSecondOptionSelected() {
        return settingsPanel.isSecondOptionSelected();
    }
    
    @Override
    protected int getWidthHint() {
        return NO_LIMIT_DEPTH;
    }
    
    @Override
    protected int getHeightHint() {
        return DEFAULT_DEPTH;
    }
    
    @Override
    protected void createComponents() {
        super.createComponents();
        // Both one-way directions start checked and the undirected search starts unchecked.
        fromFirstToSecondBox = new JCheckBox(HeapWalkerMessages.getString("search.from.first.to.second.checkbox"), true);
        fromSecondToFirstBox = new JCheckBox(HeapWalkerMessages.getString("search.from.second.to.first.checkbox"), true);
        undirectedBox = new JCheckBox(HeapWalkerMessages.getString("search.undirected.checkbox"), false);
        // Built from walkerView, so walkerView must be set before createComponents runs.
        settingsPanel = new ReferenceOptionsPanel(walkerView, false);
        EdtRunner.setTitledBorder(settingsPanel, com.zendeno.frontend.FrontendMessages.getMessage("options.title"));
    }
    
    @Override
    protected JComponent createMainComponent() {
        JPanel panel = new LayoutPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        panel.add(createDirectionsPanel());
        panel.add(settingsPanel);
        return panel;
    }

    private JPanel createDirectionsPanel() {
        JPanel panel = EdtRunner.createTitledPanel(HeapWalkerMessages.getString("search.directions.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(fromFirstToSecondBox);
        panel.add(fromSecondToFirstBox);
        // The undirected box gets a help tooltip whose text comes from the message key, with the
        // inline text given as its fallback.
        HelpTooltips.addWithHelp(undirectedBox, panel, HeapWalkerMessages.getText("heapwalker.path.search.undirected", "Find any kind of connection between the two selected objects <b>even if the direction of the path changes in between</b>. This works well for objects that are closely related, for example, objects that have a common holder that references them both through a low number of outgoing references.<p> If the two objects are not closely related, a found path will likely involve class objects and stack frames and may be of little practical use. That is why this option is not selected by default.</p> "));
        
        return panel;
    }

    @Override
    protected String getHelpTopic() {
        // An empty topic together with isHelpAvailable returning false leaves this dialog without
        // a help entry.
        return "";
    }

    @Override
    protected boolean isHelpAvailable() {
        return false;
    }
    
    @Override
    public void setDialogVisible(boolean visible) {
        // Runs for both showing and hiding: the panel's options are saved and the parent frame
        // refreshed before the base class changes visibility.
        settingsPanel.saveOptions();
        getParentFrame().refresh();
        super.setDialogVisible(visible);
    }

}

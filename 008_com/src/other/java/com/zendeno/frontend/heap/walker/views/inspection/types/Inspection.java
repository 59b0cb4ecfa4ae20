/*
 * Base of every heap-walker inspection: it owns the status label and calculate button, builds the
 * description, configuration and status panels, and turns the subclass's settings into a query.
 * Construction runs createComponents and then addActionListeners, both overridable, so subclasses
 * build their widgets before the base constructor returns. Clicking calculate refreshes the host's
 * state, runs checkSupported and isValid, sets WORKING and calls calculate. calculate reuses a
 * stored object set or inspection result found by the parameter list before falling back to a new
 * request.
 */
package com.zendeno.frontend.heap.walker.views.inspection.types;

import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.heap.walker.views.InspectionHost;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.inspection.InspectionStatus;
import com.zendeno.frontend.report.item.ReportItem;
import com.zendeno.frontend.description.InspectionNode;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.SessionController;
import com.zendeno.core.comm.requests.heap.RetainedQuery;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.AgentInterface;
import com.welneria.framework.gui.HtmlPane;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class Inspection {

    private InspectionType target;

    private InspectionHost context;

    private JLabel statusLabel;

    private JButton calculateButton;

    /**
     * Holds the last status passed to setStatus. reset sets NONE inside createComponents, so the
     * status is set once construction finishes.
     */
    private InspectionStatus status;

    protected Inspection(InspectionType target, InspectionHost context) {
        this.target = target;
        this.context = context;
        // Order matters: createComponents creates the button that addActionListeners wires.
        // Subclass overrides run here, before the bodies of their own constructors.
        createComponents();
        addActionListeners();
    }

    /**
     * Builds the query that will be used to calculate this inspection.
     */
    public abstract RetainedQuery createRequest(int currentSetNr);

    /**
     * Shows an already calculated result if there is one, otherwise sends the request of this inspection.
     */
    public void calculate() {
        HeapWalkerView heapWalker = getSession();
        heapWalker.setCurrentAction(context.getFrontend().getDefaultAction());
        List<ReportItem> parameters = createParameters();
        // The parameter list acts as the lookup key. A stored object set wins over a stored
        // inspection result, and a new request is built for the current set number only when
        // neither exists.
        HeapDumpSetData data = heapWalker.getCurrentModel().findObjectSet(parameters);
        InspectionResult result = heapWalker.getCurrentModel().findInspectionResult(parameters);
        InspectionNode inspectionTree = createResultView();
        if (data != null) {
            heapWalker.showObjectSetWithModel(data, inspectionTree);
        } else if (result != null) {
            heapWalker.showInspectionWithModel(result, inspectionTree);
        } else {
            int setNumber = heapWalker.getCurrentModel().getCurrentSet().getSetNumber();
            RetainedQuery request = createRequest(setNumber);
            // A subclass can return null from createRequest, in which case the user gets an error
            // message instead of a query.
            if (request != null) {
                getContext().onUse(request, inspectionTree);
            } else {
                GuiHelper.showMessage(getSession(), "This inspection is not implemented", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * @return the panel with the results of this inspection
     */
    protected InspectionNode createResultView() {
        return new InspectionNode(this, getSession());
    }

    public void setStatus(InspectionStatus status) {
        this.status = status;

        // Needs both widgets to exist. A null hint or action icon leaves the button's previous
        // text or icon in place.
        statusLabel.setText(status.toString());

        Icon statusIcon = status.getStatusIcon();
        statusLabel.setIcon(statusIcon);

        String hint = status.getHint();
        if (hint != null) {
            calculateButton.setText(hint);
        }

        ImageIcon icon = status.getActionIcon();
        if (icon != null) {
            calculateButton.setIcon(icon);
        }
    }

    public InspectionStatus getStatus() {
        return status;
    }

    protected void createComponents() {
        statusLabel = new JLabel();
        calculateButton = new JButton();
        calculateButton.setName("calculate");
        // reset calls setStatus, which uses both widgets, so it must follow their creation.
        reset();
    }

    protected void addActionListeners() {
        calculateButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The host refresh happens before the checks, so it runs even when a check fails
                // and nothing is calculated.
                context.refreshCalculatedState();

                if (checkSupported() && isValid()) {
                    setStatus(InspectionStatus.WORKING);
                    calculate();
                }
            }
        });
    }

    private boolean checkSupported() {
        SessionController controller = getSession().getMainWindow().getSessionController();
        // Checks run in order and stop at the first failure, each showing its own warning:
        // snapshot mode with a non-built-in target, a required agent interface version the checker
        // does not reach, isZeroLengthArrays without a loaded probe, then the capacity rule.
        if (controller.isLoadingSnapshot() && !target.isBuiltIn()) {
            GuiHelper.showMessage(context, "This inspection is not supported for snapshots, it needs a live profiling session.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        AgentInterface requiredVersion = target.getJvmtiVersion();
        if (requiredVersion != null && !controller.getVersionChecker().isAtLeast(requiredVersion)) {
            GuiHelper.showMessage(context, "This inspection needs at least " + requiredVersion.toString() + " for the profiled JVM.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (target.isZeroLengthArrays() && !controller.isProbeLoaded()) {
            GuiHelper.showMessage(context,
                                  "This inspection requires primitive data to be recorded.\nPlease adjust this overhead option when taking a heap dump.",
                                  JOptionPane.WARNING_MESSAGE);
            return false;
        }

        int capacity = controller.getCapacity();
        // A positive capacity is compared with getDefaultDepth. With capacity 3 and a required 5
        // the inspection is refused; with a required 0 any capacity passes. A capacity of 0 or
        // less falls to the isAvailable check instead.
        if (capacity > 0) {
            int requiredCapacity = target.getDefaultDepth();
            if (requiredCapacity > 0 && capacity < requiredCapacity) {
                GuiHelper.showMessage(context, "The version of ZendeNo that has taken this heap dump is too old for this inspection.", JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } else if (!target.isAvailable()) {
            GuiHelper.showMessage(context, "This inspection is not supported for HPROF snapshots.", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Subclasses add their own validation; the base accepts everything.
     */
    protected boolean isValid() {
        return true;
    }

    public void reset() {
        setStatus(InspectionStatus.NONE);
    }

    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow, fill]"));
        panel.setOpaque(false);
        panel.add(createDescriptionPanel());
        JPanel inspectionPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        inspectionPanel.setOpaque(false);
        // addConfiguration fills this panel. When it adds nothing, as in NullFieldsInspection, the
        // titled configuration section is left out.
        addConfiguration(inspectionPanel);
        // Only show config panel if there's a configurable parameter
        if (inspectionPanel.getComponentCount() > 0) {
            SwingLafUtils.setTitle(inspectionPanel, "Configuration");
            panel.add(inspectionPanel);
        }
        panel.add(createStatusPanel());
        ScreenUtils.finishPanel(panel);
        return panel;
    }

    private JPanel createDescriptionPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Description");
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout());
        panel.add(new HtmlPane(target.getDescription()));
        return panel;
    }

    private JPanel createStatusPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Status");
        panel.setOpaque(false);
        panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]"));
        panel.add(statusLabel);
        panel.add(calculateButton, "alignx right");
        return panel;
    }

    protected abstract void addConfiguration(JPanel panel);

    protected abstract void addParameters(List<ReportItem> parameters);

    public InspectionHost getContext() {
        return context;
    }

    public InspectionType getTarget() {
        return target;
    }

    public void setCalculateEnabled(boolean enabled) {
        calculateButton.setEnabled(enabled);
    }

    /**
     * Lets subclasses update their configuration; does nothing by default.
     */
    public void onApply() {
    }

    public HeapWalkerView getSession() {
        return getContext().getFrontend().getHeapWalker();
    }

    /**
     * Final, so every inspection's list starts with the target item and lookups in calculate stay
     * comparable across subclasses.
     */
    public final List<ReportItem> createParameters() {
        List<ReportItem> l = new ArrayList<ReportItem>();
        l.add(new ReportItem(getTarget()));
        addParameters(l);
        return l;
    }
}

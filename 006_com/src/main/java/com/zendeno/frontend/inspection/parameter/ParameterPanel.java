/*
 * Base for the panels that collect an inspection's inputs, check them and start the inspection.
 * The constructor calls createComponents and then addListeners, so subclasses create their widgets
 * in createComponents. The calculate button leads to calculate, which runs checkPreconditions,
 * then isValid, then runInspection. runInspection reuses a cached result found for the
 * createProperties list, and otherwise sends the message built by createRequest.
 */
package com.zendeno.frontend.inspection.parameter;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.i.c.details.InspectionReport;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionStatus;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.property.Property;
import com.zendeno.frontend.heap.views.actions.ViewModel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ParameterPanel {
    //~ Instance fields ----------------------------------------------------------------------------

    private InspectionType info;
    /**
     * Package-private so listeners in this package, such as CalculateListener, can reach the
     * refresh handler directly.
     */
    RefreshHandler context;
    private JLabel statusLabel;
    private JButton calculateButton;
    private InspectionStatus status;

    //~ Constructors -------------------------------------------------------------------------------

    protected ParameterPanel(InspectionType info, RefreshHandler context) {
        this.info = info;
        this.context = context;
        // This overridable call runs before subclass field initializers. Subclass fields assigned
        // in createComponents must therefore carry no initializers, or those would replace the new
        // components.
        createComponents();
        addListeners();
    }

    //~ Methods ------------------------------------------------------------------------------------

    public abstract BaseMessage createRequest(int step);

    //~ Methods ------------------------------------------------------------------------------------

    protected abstract void addConfiguration(JPanel panel);

    protected abstract void addProperties(List<Property> properties);

    public void runInspection(final ViewModel newSet) {
        HeapWalkerView session = getSession();
        session.setPendingAction(newSet);
        List<Property> properties = createProperties();
        // The property list from createProperties is the lookup key for both caches. A cached
        // object set wins over cached groups, and a request is sent only when neither is found.
        HeapDumpSetData objectSetResponse = session.getCurrentDataCache().getSnapshotFor(properties);
        HeapDumpSetCollection instanceSetResponse
                = session.getCurrentDataCache().getResponseFor(properties);
        InspectionReport handler = createResultHandler();
        if (objectSetResponse != null) {
            session.openObjectSet(objectSetResponse, handler);
        }
        else if (instanceSetResponse != null) {
            session.openObjectGroups(instanceSetResponse, handler);
        }
        else {
            // The number of the object set currently shown becomes the step of the new request.
            BaseMessage request = createRequest(session.getCurrentObjectSet().getSetNumber());
            // If createRequest returns null, the user sees an error message and no request is
            // sent.
            if (request != null) {
                getContext().setObjectSet(request, handler);
            }
            else {
                FrontendUtil.showMessage(getSession(), "This inspection is not implemented", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    protected InspectionReport createResultHandler() {
        return new InspectionReport(this, getSession());
    }

    public void setStatus(InspectionStatus status) {
        // The status label always follows the new status. The button text and icon change only
        // when the status supplies them, so a null description or working icon leaves the previous
        // caption or icon in place.
        this.status = status;
        statusLabel.setText(status.toString());
        statusLabel.setIcon(status.getStatusIcon());
        String caption = status.getDescription();
        if (caption != null) {
            calculateButton.setText(caption);
        }

        ImageIcon icon = status.getWorkingIcon();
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
        // resetStatus goes through setStatus, which needs both statusLabel and calculateButton, so
        // it must come after they are created.
        resetStatus();
    }

    protected void addListeners() {
        calculateButton.addActionListener(new CalculateListener(this));
    }

    public void calculate(ViewModel newSet) {
        // startProgress runs on every call, before and regardless of the checks below.
        getContext().startProgress();
        // Short-circuit order: isValid, which may focus a field or compile a script, runs only
        // after the preconditions pass. The status becomes WORKING only when both succeed.
        if (checkPreconditions() && isValid()) {
            setStatus(InspectionStatus.WORKING);
            runInspection(newSet);
        }
    }

    protected boolean checkPreconditions() {
        ProfilingSessionController control = ((FrontendFrame)getSession().getSession()).getSessionControl();
        // Each check shows its own warning and returns false at the first failing rule, so the
        // user sees one message per attempt.
        if (control.getDefaultAction() && !info.isNotInstanceBased()) {
            FrontendUtil.showMessage(this.context, "This inspection is not supported for snapshots, it needs a live profiling session.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Only the PHD format combined with an inspection that lacks object group support is
        // rejected here.
        FileFormat type = control.dispose();
        if (type == FileFormat.PHD && !info.supportsObjectGroups()) {
            FrontendUtil.showMessage(this.context, "This inspection is not supported for PHD files.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        AgentInterface requiredCapability = info.getRequiredCapability();
        if (requiredCapability != null) {
            // Skipped when the inspection requires no capability; otherwise the session's agent
            // interface must be at least the required one.
            if (!control.getAgentInterface().isAtLeast(requiredCapability)) {
                FrontendUtil.showMessage(this.context, "This inspection needs at least " + requiredCapability.toString() + " for the profiled JVM.",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }

        if (info.isZeroLengthArrays() && !control.isHeapDumpActive()) {
            FrontendUtil.showMessage(this.context, "This inspection requires primitive data to be recorded.\n" +
                    "Please adjust this overhead option when taking a heap dump.", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        int sessionLimit = control.getSessionLimit();
        // A positive session limit is compared with the inspection cutoff. With a limit of 5 and a
        // cutoff of 8 the inspection is refused, while a cutoff of 0 or less never refuses. A
        // limit of 0 or less instead accepts only inspections whose isNotDerivedInstances is true.
        if (sessionLimit > 0) {
            int cutOff = info.getDefaultCutoff();
            if (cutOff > 0 && sessionLimit < cutOff) {
                FrontendUtil.showMessage(this.context, "The version of ZendeNo that has taken this heap dump is too old for this inspection.",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        else {
            if (!info.isNotDerivedInstances()) {
                FrontendUtil.showMessage(this.context, "This inspection is not supported for HPROF snapshots.",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    protected boolean isValid() {
        return true;
    }

    public void resetStatus() {
        setStatus(InspectionStatus.NONE);
    }

    public JPanel createPanel() {
        JPanel mainPanel = new JPanel(new MigLayout("wrap", "[grow, fill]"));
        mainPanel.setOpaque(false);
        mainPanel.add(createDescriptionPanel());

        JPanel configPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        configPanel.setOpaque(false);
        addConfiguration(configPanel);
        // Subclasses that add nothing, such as EmptyParameter, get no empty titled Configuration
        // box.
        if (configPanel.getComponentCount() > 0) {
            SwingUtils.setTitledBorder(configPanel, "Configuration");
            mainPanel.add(configPanel);
        }
        mainPanel.add(createStatusPanel());
        SwingUtils.applyTransparency(mainPanel);
        return mainPanel;
    }

    private JPanel createDescriptionPanel() {
        JPanel descriptionPanel = SwingUtils.createTitledPanel("Description");
        descriptionPanel.setOpaque(false);
        descriptionPanel.setLayout(new BorderLayout());
        descriptionPanel.add(new DetailLabel(info.getDescription()));
        return descriptionPanel;
    }

    private JPanel createStatusPanel() {
        JPanel statusPanel = SwingUtils.createTitledPanel("Status");
        statusPanel.setOpaque(false);
        statusPanel.setLayout(new MigLayout("insets 0", "[]unrel[grow]"));
        statusPanel.add(statusLabel);
        statusPanel.add(calculateButton, "alignx right");
        return statusPanel;
    }

    public RefreshHandler getContext() {
        return context;
    }

    //~ Getter/Setter ------------------------------------------------------------------------------------------

    public InspectionType getInfo() {
        return info;
    }

    public void setCalculateEnabled(boolean enabled) {
        calculateButton.setEnabled(enabled);
    }

    //~ Methods ------------------------------------------------------------------------------------

    public void prepare() {
    }

    public HeapWalkerView getSession() {
        return getContext().getView().getHeapWalker();
    }

    public final List<Property> createProperties() {
        // The first entry carries the inspection type as key and value, with no label and no
        // attribute name. It is therefore neither shown nor written as an attribute, but lists
        // compared through Property.equals also compare the inspection type. Subclass entries
        // follow in the order addProperties adds them.
        List<Property> properties = new ArrayList<Property>();
        properties.add(new Property(getInfo()));
        addProperties(properties);
        return properties;
    }
}

/*
 * Base for heap-walker inspections. It builds the description, configuration and status panel,
 * checks whether the current session supports the inspection, and either shows a cached result or
 * sends a new request. Subclasses create their widgets in initComponents, lay them out in
 * addConfiguration, list their settings in addParameters and build the request in createRequest. A
 * run goes from runInspection through checkSupported and isReadyToRun to execute. The status label
 * and the run button are shared state, changed through applyStatus.
 */
package com.zendeno.frontend.inspection.types;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.DescriptionView;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.navigation.NavigationNode;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.heap.inspection.requests.InspectionRequest;
import com.zendeno.core.heap.results.InspectionResult;
import com.zendeno.core.heap.results.ObjectListResult;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.inspections.InspectionHost;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionContext;
import com.zendeno.frontend.views.heapwalker.inspections.definitions.InspectionStatus;
import com.zendeno.frontend.inspection.params.InspectionParameter;
import com.zendeno.frontend.views.heapwalker.snapshot.view.SnapshotView;
import com.zendeno.frontend.heapwalker.tree.InspectionPanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractInspection implements NavigationNode {
    /**
     * Set as the run button's component name.
     */
    public static final String CALCULATE_INSPECTION_NAME = "calculateInspection";

    /**
     * Title of every unsupported-inspection message, read once when the class loads.
     */
    private static final String notAvailableAlert = FrontendMessages.getMessage("inspection.not.available.alert");

    private InspectionContext context;
    private InspectionHost project;

    private JPanel mainPanel;
    private JLabel statusLabel;
    private JButton runButton;

    protected AbstractInspection(InspectionContext context, InspectionHost project) {
        this.context = context;
        this.project = project;
        // initComponents runs inside this constructor, before subclass constructor bodies and
        // field initializers. A field that a subclass assigns there must not have an initializer,
        // or the initializer would overwrite it afterwards. bindListeners needs runButton, so it
        // comes second.
        initComponents();
        bindListeners();
    }

    public abstract InspectionRequest createRequest(int maxNodes);

    protected abstract void addConfiguration(JPanel panel);

    protected abstract void addParameters(List<InspectionParameter> parameters);

    /**
     * Leaf navigation node: no children, no icon, never dirty and not closable.
     */
    @Override
    public Collection<? extends NavigationNode> getChildren() {
        return null;
    }

    @Override
    public String getTitle() {
        return context.toString();
    }

    @Override
    public Icon getIcon(boolean selected) {
        return null;
    }

    @Override
    public JComponent getComponent() {
        // The panel is built on the first call, which is also when addConfiguration first runs.
        if (mainPanel == null)
            mainPanel = createMainPanel();
        return mainPanel;
    }

    @Override
    public void onShow() {
        onRefresh();
    }

    @Override
    public void onHide() {
        // Empty
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void applyChanges() {
        // Empty
    }

    @Override
    public boolean isClosable() {
        return false;
    }

    public void execute(SnapshotView snapshotView) {
        // The filter view is set to the given snapshot view before any result is looked up or
        // shown.
        HeapWalkerView frontend = getFrontend();
        frontend.setFilterView(snapshotView);

        // The collected parameters are the key for both caches of the current object set. A cached
        // object list wins over a cached inspection result, and a new request is sent only when
        // both miss.
        List<InspectionParameter> parameters = collectParameters();
        ObjectListResult objectListResult = frontend.getCurrentSetState().getCachedObjectList(parameters);
        InspectionResult inspectionResult = frontend.getCurrentSetState().getCachedInspectionResult(parameters);
        InspectionPanel resultHandler = createResultHandler();
        if (objectListResult != null)
            frontend.showResult(objectListResult, resultHandler);
        else if (inspectionResult != null)
            frontend.showResult(inspectionResult, resultHandler);
        else {
            // The request is sized by the current object set's maximum node count. A null request
            // from a subclass brings up a not-implemented message instead of a run.
            InspectionRequest request = createRequest(frontend.getCurrentSetState().getObjectSet().getMaxNodes());
            if (request != null)
                getProject().runRequest(request, resultHandler);
            else
                DialogUtil.showMessage(getFrontend(), FrontendMessages.getMessage("inspection.not.implemented.alert"),
                        null, 0);
        }
    }

    /**
     * The default handler is an InspectionPanel bound to this inspection and the heap walker view;
     * subclasses may override it.
     */
    protected InspectionPanel createResultHandler() {
        return new InspectionPanel<>(this, getFrontend());
    }

    public void applyStatus(InspectionStatus status) {
        // The label always takes the status text and icon. The button's text and icon change only
        // when the status supplies them, so otherwise the earlier ones stay.
        statusLabel.setText(status.toString());
        statusLabel.setIcon(status.getIcon());
        String runButtonText = status.getButtonText();
        if (runButtonText != null)
            runButton.setText(runButtonText);
        ImageIcon runButtonIcon = status.getButtonIcon();
        if (runButtonIcon != null)
            runButton.setIcon(runButtonIcon);
    }

    protected void initComponents() {
        statusLabel = new JLabel();
        runButton = new JButton();
        runButton.setName(CALCULATE_INSPECTION_NAME);
        // Applying the NONE status gives the label and the button their first text.
        resetStatus();
    }

    protected void bindListeners() {
        // The button runs against the owner's current snapshot view.
        runButton.addActionListener(go -> runInspection(getProject().getOwner().getSnapshotView()));
    }

    public void runInspection(SnapshotView snapshotView) {
        // Host state is refreshed first. isReadyToRun is only asked when checkSupported passes,
        // and the WORKING status is set before execute.
        project.updateState();
        if (checkSupported() && isReadyToRun()) {
            applyStatus(InspectionStatus.WORKING);
            execute(snapshotView);
        }
    }

    protected boolean checkSupported() {
        // The checks run in order, and the first that fails shows a warning and returns false:
        // snapshot support, PHD format, VM type, recorded primitive data, then snapshot version.
        ProfilingSession conn = ((MainWindow) getFrontend().getOwnerWindow()).getProfilingSession();
        if (conn.isSnapshot() && !context.isSnapshotSupported()) {
            DialogUtil.showMessage(project, notAvailableAlert,
                    FrontendMessages.getMessage("inspection.not.supported.for.snapshots.message"),
                    2);
            return false;
        }
        if (conn.getConnectionType() == SnapshotFormat.PHD && !context.isPhdSupported()) {
            DialogUtil.showMessage(project, notAvailableAlert,
                    FrontendMessages.getMessage("inspection.not.supported.for.phd.message"),
                    2);
            return false;
        }
        if (!context.isSupportedOn(conn.getVmType())) {
            DialogUtil.showMessage(project, notAvailableAlert,
                    FrontendMessages.getMessage("inspection.not.supported.on.0", conn.getVmType().getDisplayName()),
                    2);
            return false;
        }
        if (context.requiresPrimitiveData(this) && !conn.isPrimitiveDataRecorded()) {
            DialogUtil.showMessage(project, notAvailableAlert,
                    FrontendMessages.getText("inspection.requires.primitive.data.message",
                            "This inspection requires primitive data to be recorded.\n"
                                    + "Please adjust this overhead option when taking a heap dump."),
                    2);
            return false;
        }
        // A positive snapshot version must reach the context's minimum when one is set: version 5
        // with minimum 7 fails, and minimum 0 skips the test. A version of 0 or less goes to the
        // HPROF branch and needs HPROF support.
        int packetVersion = conn.getSnapshotVersion();
        if (packetVersion > 0) {
            int minVersion = context.getMinimumVersion();
            if (minVersion > 0 && packetVersion < minVersion) {
                DialogUtil.showMessage(project, notAvailableAlert,
                        FrontendMessages.getMessage("snapshot.too.old.for.inspection.message"),
                        2);
                return false;
            }
        } else if (!context.isHprofSupported()) {
            DialogUtil.showMessage(project, notAvailableAlert,
                    FrontendMessages.getMessage("inspection.not.supported.for.hprof.message"),
                    2);
            return false;
        }
        return true;
    }

    /**
     * Hook for subclass preconditions; the base has none.
     */
    protected boolean isReadyToRun() {
        return true;
    }

    public void resetStatus() {
        applyStatus(InspectionStatus.NONE);
    }

    private JPanel createMainPanel() {
        // One filling column with each part on its own row: description, optional configuration,
        // then status.
        JPanel mainPanel = new JPanel(new MigLayout("wrap", "[grow, fill]"));
        mainPanel.setOpaque(false);
        mainPanel.add(createDescriptionPanel());
        // Two columns, so each label and its editor share a row and the editor takes the extra
        // width.
        JPanel configPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        configPanel.setOpaque(false);
        addConfiguration(configPanel);
        // An inspection that adds no components gets no configuration section.
        if (configPanel.getComponentCount() > 0) {
            SwingLafUtils.setTitledBorder(configPanel, FrontendMessages.getMessage("configuration.title"));
            mainPanel.add(configPanel);
        }
        mainPanel.add(createStatusPanel());
        GuiUtils.makeTransparentIfNeeded(mainPanel);
        return mainPanel;
    }

    private JPanel createDescriptionPanel() {
        JPanel descriptionPanel = GuiUtils.createPanel(FrontendMessages.getMessage("description.title"));
        descriptionPanel.setOpaque(false);
        descriptionPanel.setLayout(new BorderLayout());
        descriptionPanel.add(new DescriptionView(context.getDescription()));
        return descriptionPanel;
    }

    private JPanel createStatusPanel() {
        JPanel statusPanel = GuiUtils.createPanel(FrontendMessages.getMessage("status.title"));
        statusPanel.setOpaque(false);
        // The second column grows and the run button aligns right in it, so the button sits at the
        // far edge from the label.
        statusPanel.setLayout(new MigLayout("insets 0", "[]unrel[grow]"));
        statusPanel.add(statusLabel);
        statusPanel.add(runButton, "alignx right");
        return statusPanel;
    }

    public InspectionHost getProject() {
        return project;
    }

    public InspectionContext getContext() {
        return context;
    }

    public void setActionEnabled(boolean enabled) {
        runButton.setEnabled(enabled);
    }

    public void onRefresh() {}

    public HeapWalkerView getFrontend() {
        // Resolved on each call through the host's owner.
        return getProject().getOwner().getHeapWalkerView();
    }

    public final List<InspectionParameter> collectParameters() {
        // Because the method is final, subclasses can't change that the context parameter comes
        // first, before whatever addParameters adds.
        List<InspectionParameter> parameters = new ArrayList<>();
        parameters.add(new InspectionParameter(getContext()));
        addParameters(parameters);
        return parameters;
    }
}

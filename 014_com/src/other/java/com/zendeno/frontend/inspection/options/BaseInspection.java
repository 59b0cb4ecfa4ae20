/*
 * Provides the shared life cycle for heap walker inspections shown as navigation nodes. The
 * constructor creates a status label and a calculate button through init, then wires the button,
 * whose press runs calculate. calculate checks availability and subclass validation, marks the
 * state WORKING and hands off to runInspection. runInspection builds the option list from the
 * definition plus the subclass parameters, and first tries to reuse an object set or groups found
 * for those options; only when neither is found does it ask the subclass for a request.
 */
package com.zendeno.frontend.inspection.options;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.nav.NavigationNode;
import com.zendeno.core.model.AgentType;
import com.zendeno.core.model.JvmVersion;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.views.details.InspectionTask;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.CalculationStatus;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class BaseInspection implements NavigationNode {
    /**
     * Set as the calculate button's component name so the button can be located by that name.
     */
    public static final String CALCULATE_NAME = "calculateInspection";
    private static final String NOT_AVAILABLE_TITLE = "Inspection not available";

	private InspectionDefinition definition;
    private InspectionsView context;
    private JLabel statusLabel;
    private JButton calculateButton;
    /**
     * Last status passed to setState; it starts as NONE because init calls resetState.
     */
    private CalculationStatus state;
	private JPanel configPanel;

	/**
	 * definition and context are assigned before init, so subclass init overrides can already use
	 * getDefinition, getContext and getProfilerContext. Because init runs from this constructor,
	 * subclass fields set in init must have no initializers, or those initializers would run
	 * afterwards and overwrite them. bindActions runs last because it needs the button made in
	 * init.
	 */
	protected BaseInspection(InspectionDefinition definition, InspectionsView context) {
		this.definition = definition;
		this.context = context;
		init();
        bindActions();
    }

	@Override
	public Collection<? extends NavigationNode> getChildren() {
		return null;
	}

	@Override
	public String getTitle() {
		return definition.toString();
	}

	@Override
	public Icon getIcon(boolean b) {
		return null;
	}

	@Override
	public JComponent getComponent() {
		if (configPanel != null)
			configPanel = buildContentPanel();
		return buildContentPanel();
	}

	@Override
	public void save() {
	}

	@Override
	public boolean isExpandedByDefault() {
		return false;
	}

	/**
	 * Activation calls the beforeCalculate hook, which ScriptInspection and SetInspection use to
	 * refresh their widgets.
	 */
	@Override
	public void activate() {
		beforeCalculate();
	}

	@Override
	public void deactivate() {
	}

	@Override
	public boolean isModified() {
		return false;
	}

	/**
	 * Builds the request used when no matching object set or groups are found; returning null
	 * makes runInspection show a not-implemented error.
	 */
	public abstract BaseRequest createRequest(int id);

    protected abstract void addConfiguration(JPanel panel);

    protected abstract void addParameters(List<InspectionOption> descriptions);

	/**
	 * The pending action is set first so the heap walker holds it whichever of the three paths
	 * runs. A matching object set takes precedence over groups, and both take precedence over a
	 * new request.
	 */
	public void runInspection(ViewAction viewAction) {
		HeapWalkerView heapWalkerView = getProfilerContext();
		heapWalkerView.setPendingAction(viewAction);
		List<InspectionOption> params = buildParameters();
		HeapDumpSetData selectedSet = heapWalkerView.getCurrentView().findObjectSet(params);
		HeapDumpSetCollection groups = heapWalkerView.getCurrentView().findGroups(params);
		InspectionTask inspectionTask = createTask();
		if (selectedSet != null) {
			heapWalkerView.runInspection(selectedSet, inspectionTask);
		} else if (groups != null) {
			heapWalkerView.runInspection(groups, inspectionTask);
		} else {
			// The id handed to createRequest is the kind of the current view's selection, and the
			// request is run through the inspections view rather than the heap walker.
			BaseRequest request = createRequest(heapWalkerView.getCurrentView().getSelection().getKind());
			if (request != null) {
				getContext().runInspection(request, inspectionTask);
			} else {
				IconLoader.showMessage(getProfilerContext(), "This inspection is not implemented", null, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	protected InspectionTask createTask() {
		return new InspectionTask(this, getProfilerContext());
	}

	/**
	 * Needs the label and button created in init. The label text and icon always follow the state,
	 * but the button's text and icon change only when the state supplies a description or an
	 * action icon; otherwise the previous ones stay.
	 */
	public void setState(CalculationStatus state) {
		this.state = state;
		statusLabel.setText(state.toString());
		statusLabel.setIcon(state.getStatusIcon());
		String desc = state.getDescription();
		if (desc != null)
			calculateButton.setText(desc);
		ImageIcon actionIcon = state.getActionIcon();
		if (actionIcon != null)
			calculateButton.setIcon(actionIcon);
	}

	public CalculationStatus getState() {
		return state;
	}

	/**
	 * The label and button must exist before resetState, because setState writes to both.
	 */
	protected void init() {
		statusLabel = new JLabel();
		calculateButton = new JButton();
        calculateButton.setName(CALCULATE_NAME);
		resetState();
	}

	protected void bindActions() {
		// Each press reads the view action from the heap walker pane at that moment rather than
		// using a stored one.
		calculateButton.addActionListener(e -> calculate(context.getHeapWalkerPane().getCalculateAction()));
	}

	/**
	 * startProgress is called before the checks, so it runs even when the inspection is rejected;
	 * the state becomes WORKING only after both checks pass.
	 */
	public void calculate(ViewAction viewAction) {
		context.startProgress();
		if (checkAvailability() && validate()) {
			setState(CalculationStatus.WORKING);
			runInspection(viewAction);
		}
	}

	/**
	 * Checks run in this order, and the first failure shows a warning on the context view and
	 * returns false: snapshot support, PHD support, minimum JVM version, primitive data, then the
	 * recorded version or HPROF support.
	 */
	protected boolean checkAvailability() {
		ProfilingController controller = ((SessionFrame)getProfilerContext().getFrame()).getController();
		if (controller.isSnapshotOpen() && !definition.supportsSnapshots()) {
			IconLoader.showMessage(context, NOT_AVAILABLE_TITLE,
					"This inspection is not supported for snapshots, it needs a live profiling session.", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		if (controller.getMode() == AgentType.PHD && !definition.supportsPhd()) {
			IconLoader.showMessage(context, NOT_AVAILABLE_TITLE, "This inspection is not supported for PHD files.", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		JvmVersion minimumJvmVersion = definition.getMinimumJvmVersion();
		if (minimumJvmVersion != null && !controller.getAgentInfo().supportsVersion(minimumJvmVersion)) {
			IconLoader.showMessage(context, NOT_AVAILABLE_TITLE,
					"This inspection needs at least " + minimumJvmVersion.toString() + " for the profiled JVM.", JOptionPane.WARNING_MESSAGE);
			return false;
		}
        if (definition.requiresPrimitiveData() && !controller.isCpuRecording()) {
            IconLoader.showMessage(context, NOT_AVAILABLE_TITLE,
                    "This inspection requires primitive data to be recorded.\nPlease adjust this overhead option when taking a heap dump.", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // A positive value is compared with the definition's minimum. For example, 5 against a
        // minimum of 7 fails, while a minimum of 0 skips the comparison. A value of zero or less
        // takes the HPROF branch instead.
        int version = controller.getMaxRecordBytes();
		if (version > 0) {
			int minimumVersion = definition.getMinimumVersion();
			if (minimumVersion > 0 && version < minimumVersion) {
				IconLoader.showMessage(context, NOT_AVAILABLE_TITLE,
						"The version of ZendeNo that has taken this heap dump is too old for this inspection.", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		} else {
			if (!definition.supportsHprof()) {
				IconLoader.showMessage(context, NOT_AVAILABLE_TITLE, "This inspection is not supported for HPROF snapshots.", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		return true;
	}

	/**
	 * Hook for subclasses; the base accepts everything, and the overrides here end by calling
	 * super.validate.
	 */
	protected boolean validate() {
		return true;
	}

	public void resetState() {
		setState(CalculationStatus.NONE);
	}

	private JPanel buildContentPanel() {
		// One filled column, where wrap places the description, configuration and status panels on
		// separate rows.
		JPanel contentPanel = new JPanel(new MigLayout("wrap", "[grow, fill]"));
		contentPanel.setOpaque(false);
		contentPanel.add(buildDescriptionPanel());
		JPanel configurationPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
		configurationPanel.setOpaque(false);
        addConfiguration(configurationPanel);
        // Inspections that add no widgets, such as SimpleInspection, get no Configuration section.
        if (configurationPanel.getComponentCount() > 0) {
        	SwingLafUtils.setTitledBorder(configurationPanel, "Configuration");
            contentPanel.add(configurationPanel);
        }
		contentPanel.add(buildStatusPanel());
		SwingLafUtils.makeTransparentIfStyled(contentPanel);
		return contentPanel;
	}

	private JPanel buildDescriptionPanel() {
		JPanel descriptionPanel = SwingLafUtils.createTitledPanel("Description");
		descriptionPanel.setOpaque(false);
		descriptionPanel.setLayout(new BorderLayout());
		descriptionPanel.add(new HtmlTextPane(definition.getDescription()));
		return descriptionPanel;
	}

	private JPanel buildStatusPanel() {
		JPanel statusPanel = SwingLafUtils.createTitledPanel("Status");
		statusPanel.setOpaque(false);
		// unrel inserts unrelated-component spacing between the label and the growing column that
		// holds the right-aligned button.
		statusPanel.setLayout(new MigLayout("insets 0", "[]unrel[grow]"));
		statusPanel.add(statusLabel);
		statusPanel.add(calculateButton, "alignx right");
		return statusPanel;
	}

	public InspectionsView getContext() {
		return context;
	}

	public InspectionDefinition getDefinition() {
		return definition;
	}

	public void setCalculateEnabled(boolean b) {
		calculateButton.setEnabled(b);
	}

	public void beforeCalculate() {
	}

	public HeapWalkerView getProfilerContext() {
		return getContext().getHeapWalkerPane().getHeapWalker();
	}

	/**
	 * Being final keeps the definition's own option as the first entry, followed by the subclass
	 * options in the order addParameters appends them. A new list is built on each call.
	 */
	public final List<InspectionOption> buildParameters() {
		List<InspectionOption> inspectionOptions = new ArrayList<>();
		inspectionOptions.add(new InspectionOption(getDefinition()));
		addParameters(inspectionOptions);
		return inspectionOptions;
	}
}

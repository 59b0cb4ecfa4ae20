/*
 * Gives every inspection panel a shared frame: a description box, an optional configuration box
 * filled by subclasses, and a status box with a run button. The constructor calls initComponents
 * and then addListeners, so subclasses create their controls in an initComponents override after
 * calling super. A run goes through requestRun, which checks preconditions and canRun, marks the
 * status as working and calls execute. execute uses buildEntries as a cache key and asks
 * createOperation for a new query only when no cached data or collection matches.
 */
package com.zendeno.frontend.inspection.panel;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.description.InspectionDescription;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionStatus;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for all inspection panels.
 *
 */
public abstract class InspectionBase implements Node2 {

    public static final String BUTTON_NAME = "calculateInspection";

    protected static final String NOT_AVAILABLE_TITLE = HeapWalkerMessages.getString("inspection.not.available.alert");

    /**
     * The inspection type behind this panel. It drives the availability checks, the description
     * text and the kind that subclasses put into their queries.
     */
    private InspectionType host;
    private InspectionsTab view;
    private JLabel statusLabel;
    private JButton runButton;
    private JPanel panel;

    /**
     * initComponents runs before any subclass field initializers would apply. Subclasses therefore
     * assign their controls there and leave those fields without initializers.
     */
    protected InspectionBase(InspectionType host, InspectionsTab view) {
        this.host = host;
        this.view = view;
        initComponents();
        // Must come after initComponents, because it attaches a listener to runButton, which
        // initComponents creates.
        addListeners();
    }

    public abstract Query createOperation(int id);

    protected abstract void addConfiguration(JPanel panel);

    protected abstract void addEntries(List<InspectionEntry> entries);

    @Override
    public Collection<? extends Node2> getChildren() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return host.toString();
    }

    @Override
    public Icon getIcon(boolean open) {
        return null;
    }

    @Override
    public JComponent getComponent() {
        // Built on first request and reused after that, so addConfiguration runs only once per
        // panel.
        if (panel == null) {
            panel = buildPanel();
        }
        return panel;
    }

    @Override
    public void nodeSelected() {
        refresh();
    }

    @Override
    public void nodeDeselected() {}

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public void remove() {}

    @Override
    public boolean isExpandedByDefault() {
        return false;
    }

    public void execute(ViewAction roleFilter) {
        DescriptionContext descriptionContext = getProject();
        // The view action is stored on the shared context before the cache lookups and before any
        // query is built.
        descriptionContext.setViewAction(roleFilter);
        List<InspectionEntry> entries = buildEntries();

        // First check whether the result is already cached, no need to perform
        // a request that needs to traverse all objects.
        HeapDumpSetData cachedData = descriptionContext.getHeapDumpSets().findCachedData(entries);
        // Both lookups use the same entry list. Cached data wins over a cached collection, and a
        // new query for the current set's id is built only when neither matches.
        HeapDumpSetCollection cachedCollection = descriptionContext.getHeapDumpSets().findCachedCollection(entries);
        InspectionDescription description = createResultHandler();
        if (cachedData != null) {
            descriptionContext.showCachedData(cachedData, description);
        } else if (cachedCollection != null) {
            descriptionContext.showCachedCollection(cachedCollection, description);
        } else {
            Query operation = createOperation(descriptionContext.getHeapDumpSets().getCurrentSet().getId());
            // If createOperation returns null, an error dialog is shown instead of running a
            // query.
            if (operation != null) {
                getView().runQuery(operation, description);
            } else {
                com.zendeno.frontend.Dialogs.showMessage(
                        getProject(),
                        HeapWalkerMessages.getString("inspection.not.implemented.alert"),
                        null,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    protected InspectionDescription createResultHandler() {
        return new InspectionDescription<>(this, getProject());
    }

    public void setStatus(InspectionStatus status) {
        // The label's text and icon always follow the status. The button keeps its previous text
        // or icon whenever the status supplies none.
        statusLabel.setText(status.toString());
        statusLabel.setIcon(status.getStatusIcon());
        String buttonLabel = status.getButtonLabel();
        if (buttonLabel != null) {
            runButton.setText(buttonLabel);
        }
        Icon actionIcon = status.getActionIcon();
        if (actionIcon != null) {
            runButton.setIcon(actionIcon);
        }
    }

    protected void initComponents() {
        statusLabel = new JLabel();
        runButton = new JButton();
        runButton.setName(BUTTON_NAME);
        // Sets the NONE status, which needs statusLabel and runButton to exist already.
        resetStatus();
    }

    protected void addListeners() {
        // Each click uses the view action the heap walker holds at the moment of the click.
        runButton.addActionListener(actionEvent -> requestRun(view.getHeapWalker().getViewAction()));
    }

    public void requestRun(ViewAction userFilter) {
        // showProgress is called before the checks, so it happens even when a check stops the run.
        view.showProgress();
        // The && short-circuits, so canRun and any dialog it shows are reached only when every
        // precondition holds. The status becomes WORKING before execute, even when the results
        // later come from a cache.
        if (checkPreconditions() && canRun()) {
            setStatus(InspectionStatus.WORKING);
            execute(userFilter);
        }
    }

    protected boolean checkPreconditions() {
        // The checks run in a fixed order, and the first that fails shows its warning and returns
        // false, so each attempt produces at most one message.
        EventBus eventBus = ((FrontendContext) getProject().getContext()).getEventBus();
        if (eventBus.isSnapshot() && !host.isInstanceLevel()) {
            com.zendeno.frontend.Dialogs.showMessage(
                    view,
                    NOT_AVAILABLE_TITLE,
                    HeapWalkerMessages.getString("inspection.not.supported.for.snapshots.message"),
                    JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        if (eventBus.getAgentType() == AgentType.PHD && !host.isSized()) {
            com.zendeno.frontend.Dialogs.showMessage(
                    view,
                    NOT_AVAILABLE_TITLE,
                    HeapWalkerMessages.getString("inspection.not.supported.for.phd.message"),
                    JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        if (!host.isAvailableFor(eventBus.getPlatform())) {
            com.zendeno.frontend.Dialogs.showMessage(
                    view,
                    NOT_AVAILABLE_TITLE,
                    HeapWalkerMessages.getString("inspection.not.supported.on.0", eventBus.getPlatform().getDisplayName()),
                    JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        if (host.acceptsGroup(this) && !eventBus.getHeapDumpInfo().hasPrimitiveData()) {
            com.zendeno.frontend.Dialogs.showMessage(
                    view,
                    NOT_AVAILABLE_TITLE,
                    HeapWalkerMessages.getText("inspection.requires.primitive.data.message",
                            "This inspection requires primitive data to be recorded.\n" +
                            "Please adjust this overhead option when taking a heap dump."),
                    JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        // A positive format version is compared with the type's threshold, and a threshold of zero
        // or less sets no minimum. For example, version 5 with threshold 7 is rejected, while
        // version 7, or any version with threshold 0, passes. A version of zero or less skips the
        // threshold check and requires supportsGrouping instead.
        int snapshotAge = eventBus.getHeapDumpInfo().getFormatVersion();
        if (snapshotAge > 0) {
            int minimumAge = host.getThreshold();
            if (minimumAge > 0 && snapshotAge < minimumAge) {
                com.zendeno.frontend.Dialogs.showMessage(
                        view,
                        NOT_AVAILABLE_TITLE,
                        HeapWalkerMessages.getString("snapshot.too.old.for.inspection.message"),
                        JOptionPane.WARNING_MESSAGE
                );
                return false;
            }
        } else if (!host.supportsGrouping()) {
            com.zendeno.frontend.Dialogs.showMessage(
                    view,
                    NOT_AVAILABLE_TITLE,
                    HeapWalkerMessages.getString("inspection.not.supported.for.hprof.message"),
                    JOptionPane.WARNING_MESSAGE
            );
            return false;
        }
        return true;
    }

    protected boolean canRun() {
        return true;
    }

    public void resetStatus() {
        setStatus(InspectionStatus.NONE);
    }

    private JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow, fill]"));
        panel.setOpaque(false);
        panel.add(createDescriptionPanel());
        JPanel configurationPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        configurationPanel.setOpaque(false);
        addConfiguration(configurationPanel);
        // A subclass that adds no components gets no titled configuration box.
        if (configurationPanel.getComponentCount() > 0) {
            SwingUtils.setTitledBorder(configurationPanel, HeapWalkerMessages.getString("configuration.title"));
            panel.add(configurationPanel);
        }
        panel.add(createStatusPanel());
        SwingUtils.makeTransparent(panel);
        return panel;
    }

    private JPanel createDescriptionPanel() {
        JPanel descriptionPanel = SwingUtils.createTitledPanel(HeapWalkerMessages.getString("description.title"));
        descriptionPanel.setOpaque(false);
        descriptionPanel.setLayout(new BorderLayout());
        descriptionPanel.add(new HtmlLabel(host.getDescription()));
        return descriptionPanel;
    }

    private JPanel createStatusPanel() {
        JPanel statusPanel = SwingUtils.createTitledPanel(HeapWalkerMessages.getString("status.title"));
        statusPanel.setOpaque(false);
        statusPanel.setLayout(new MigLayout("insets 0", "[]unrel[grow]"));
        statusPanel.add(statusLabel);
        statusPanel.add(runButton, "alignx right");
        return statusPanel;
    }

    public InspectionsTab getView() {
        return view;
    }

    public InspectionType getInspectionContext() {
        return host;
    }

    public void setButtonEnabled(boolean enabled) {
        runButton.setEnabled(enabled);
    }

    public void refresh() {}

    public DescriptionContext getProject() {
        // Looked up through the view on every call rather than kept in a field.
        return getView().getHeapWalker().getDescriptionContext();
    }

    /**
     * Final, so every entry list starts with the kind entry. That entry has no label or attribute
     * name: it is hidden in the panel, HTML and XML but still takes part in equality.
     */
    public final List<InspectionEntry> buildEntries() {
        List<InspectionEntry> results = new ArrayList<InspectionEntry>();
        results.add(new InspectionEntry(getInspectionContext()));
        addEntries(results);
        return results;
    }

}

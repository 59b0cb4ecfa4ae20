/*
 * Builds a heap-walker view as a header above a content panel that subclasses supply, and routes
 * every request through the HeapWalkerView controller that the ViewContainerPanel owns. The header
 * holds a "Current object set:" label, a scrolling ObjectSetPanel, the subclass icon and an
 * optional button bar. initialize() must run preInit, createComponents, buildLayout and
 * bindDefaultAction in that order, because each step uses fields the step before it assigns. A
 * selection change first refreshes the object-set panel, then installs a fresh table filter and
 * reloads. Pressing the button runs the subclass main action under the controller's lock and
 * records a pending HeapView. SelectionAction turns either a list of object IDs or a class filter
 * into a request and starts it.
 */
package com.zendeno.frontend.heapview;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.comm.requests.BatchRequest;
import com.zendeno.core.comm.requests.Request;
import com.zendeno.core.comm.requests.SnapshotRequest;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.data.TypeTag;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.chart.TimeUnits;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.ui.detail.table.ImportContext;
import com.zendeno.frontend.ui.detail.table.MenuBuilder;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.ui.heapwalker.heapview.action.HeapView;
import com.zendeno.frontend.heapwalker.ComponentBase;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.panel.InstanceRow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Base class for the view panels of the heap walker. The header shows the current object set,
 * the content panel below it is provided by subclasses.
 */
public abstract class AbstractHeapViewPanel extends JPanel {

    public static final int MARGIN = 10;

    protected static final Icon MENU_ICON =
            FrontendUtil.loadImage("menu_12.png");

    /**
     * Used as both the preferred and the minimum size of the header, so the header stays 87 pixels
     * tall and the scroll pane inside it takes any overflow.
     */
    private static final Dimension PANEL_SIZE = new Dimension(100, 87);

    private ViewContainerPanel container;
    private JButton actionButton;
    private ObjectSetPanel objectSetPanel;
    private JLabel titleLabel;
    private JPanel contentPanel;
    private JPanel contentWrapper;
    /**
     * Action handed to the controller when the main action runs. If null, a new one is created.
     */
    private HeapView currentAction;

    /**
     * Created in createComponents; updateTableModel replaces its ImportContext on every selection
     * change.
     */
    private MenuBuilder objectTable;

    /**
     * With init false, initialize() is deferred. When it runs from this constructor, the abstract
     * hooks it calls (createAction, createContentPanel, getIcon) execute before any subclass field
     * initializers have run.
     */
    public AbstractHeapViewPanel(ViewContainerPanel container, boolean init) {
        this.container = container;
        if (init)
            initialize();
    }

    public ViewContainerPanel getContainer() {
        return container;
    }

    public String getViewTypeName() {
        return getClass().getName();
    }

    /**
     * Needs initialize() to have run, because it dereferences both actionButton and
     * objectSetPanel.
     */
    public void setActionsEnabled(boolean enabled) {
        actionButton.getAction().setEnabled(enabled);
        objectSetPanel.setCalculateEnabled(enabled);
    }

    public void onShown() {
    }

    /**
     * When the controller's toggle is selected, the steps cell links to the "selection" anchor,
     * which writeSelectionSection emits under the same condition, so the link target exists
     * exactly when the link does.
     */
    public void addSummaryRows(List<MenuEntry> entries) {
        HeapWalkerView controller = container.getController();
        ComponentBase selection = controller.getSelection();
        entries.add(new MenuEntry("Current object set", selection.getLabelText()));
        String text = controller.isToggleSelected() ?
                "<a href=\"#selection\">See below</a>" :
                selection.getDescription();
        entries.add(new MenuEntry("Selection steps", text).markSelected());
    }

    public void writeSelectionSection(PrintWriter writer, File menuFolder) {
        if (container.getController().isToggleSelected()) {
            writer.print("<br /><br />");
            writer.print("<a name=\"selection\">");
            container.getTreeView().writeHtml(writer, menuFolder);
            writer.print("</a>");
        }
    }

    protected void onDeactivate() {
    }

    /**
     * Refreshes the object-set header before reloading the table.
     */
    public void onSelectionChanged(ViewState entry) {
        updateObjectSetPanel();
        updateTableModel();
    }

    protected abstract ImportContext createTableFilter();

    public MenuBuilder getObjectTable() {
        return objectTable;
    }

    /**
     * The new filter is set before reload() so the reload already sees it, and the secondary
     * action is handed over only afterwards.
     */
    protected void updateTableModel() {
        HeapWalkerView controller = container.getController();
        objectTable.setImportContext(createTableFilter());
        controller.reload();
        controller.setAction(getSecondaryAction());
    }

    protected abstract Action getSecondaryAction();

    public ViewState getViewState() {
        return null;
    }

    public void onSelectionBound(ViewState entry) {
    }

    /**
     * setObjectSet may be called off the event thread; it forwards the update to it.
     */
    public void updateObjectSetPanel() {
        HeapWalkerView controller = container.getController();
        objectSetPanel.setObjectSet(controller.getSelection());
    }

    public void resetSelection() {
        container.getController().getSummaryPanel().setPage(1);
    }

    public void onObjectSetEvent(NamedEvent event) {
    }

    /**
     * markDirty is ignored here. With the field null, the next runAction falls back to a freshly
     * created action.
     */
    public void clearCurrentAction(boolean markDirty) {
        currentAction = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // to be implemented in subclasses

    public abstract String getTitle();

    /**
     * Returns the icon used in the upper right part of the view.
     */
    public abstract Icon getIcon();

    /**
     * Creates the action that is handed to the controller when the main action runs. Its name is
     * used for the title label.
     */
    protected abstract HeapView createAction();

    /**
     * Creates the main panel for the view.
     */
    protected abstract JPanel createContentPanel();

    /**
     * Returns the main action executed by the button in the view.
     */
    protected abstract Action getMainAction();

    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void initialize() {
        // createComponents must precede buildLayout because createHeader wraps objectSetPanel and
        // the button bar adds actionButton. bindDefaultAction comes last because it replaces the
        // action of the button that already exists.
        preInit();
        createComponents();
        buildLayout();
        bindDefaultAction();
    }

    /**
     * The vertical strut gives the bar at least the toolbar spacer height even when the button is
     * shorter.
     */
    protected void addButtons(Box buttonBar) {
        buttonBar.add(Box.createVerticalStrut(ToolbarAction.SPACER_SIZE.height));
        buttonBar.add(actionButton);
    }

    /**
     * Hook for buttons placed at the right end of the bar, after the stretching glue.
     */
    protected void addExtraButtons(Box buttonBar) {
    }

    protected void preInit() {
    }

    protected void createComponents() {
        actionButton = new JButton("Use Selected");
        ButtonUtils.whiteBackground(actionButton);
        // Calling getActionName here invokes createAction once during initialization, only to read
        // its NAME.
        titleLabel = new JLabel(getActionName());
        final Font labelFont = titleLabel.getFont();
        // Bold at 1.3 times the base size, for example 12 pt becomes 15.6 pt.
        titleLabel.setFont(labelFont.deriveFont(Font.BOLD, (1.3f * labelFont.getSize())));

        objectSetPanel = new ObjectSetPanel(this);
        objectSetPanel.setBackground(container.getBackground());

        objectTable = new MenuBuilder(getContainer().getController().getMenu(), null);
    }

    /**
     * Row 0 (header) keeps weighty 0 and so keeps its size, while row 1 (content) gets weighty 1
     * and takes all remaining height. Changing gc after add is fine because GridBagLayout copies
     * the constraints when a component is added.
     */
    protected void buildLayout() {
        setBackground(container.getBackground());
        setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.weightx = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        add(createHeader(), gc);

        contentPanel = createContentPanel();
        contentWrapper = new JPanel(new BorderLayout());
        // Reuses the background set a few lines above from the container.
        contentWrapper.setBackground(getBackground());
        contentWrapper.add(contentPanel);
        gc.gridy = 1;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets.left = gc.insets.right = 5;
        add(contentWrapper, gc);
    }

    /**
     * Row 0 has three cells: the main buttons anchored south-west, horizontal glue, and the extra
     * buttons.
     */
    private JPanel createButtonBar() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(getBackground());
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gc2 = new GridBagConstraints();
        gc2.gridy = 0;
        gc2.gridx = GridBagConstraints.RELATIVE;
        gc2.anchor = GridBagConstraints.SOUTHWEST;

        Box box = Box.createHorizontalBox();
        addButtons(box);
        panel.add(box, gc2);

        // Only the glue gets weight, which pushes the extra box to the right edge. Weight and fill
        // are reset so the extra box does not stretch.
        gc2.weightx = 1.0;
        gc2.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createHorizontalGlue(), gc2);
        gc2.weightx = 0.0;
        gc2.fill = GridBagConstraints.NONE;

        box = Box.createHorizontalBox();
        addExtraButtons(box);
        panel.add(box, gc2);
        return panel;
    }

    /**
     * Uses a three-column grid. Row 0 holds the bold label, the stretching scroll pane and the
     * icon. Row 1 optionally holds the button bar across all three columns.
     */
    private JPanel createHeader() {
        JPanel headerPanel = new JPanel(new GridBagLayout());
        headerPanel.setBackground(getBackground());
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;

        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets = new Insets(2, 5, 0, 5);
        JLabel jl = new JLabel("Current object set:");
        final Font labelFont = jl.getFont();
        // Text is 1.1 times the base size under the Aqua look and feel and 1.3 times otherwise.
        jl.setFont(
                labelFont.deriveFont(Font.BOLD, (labelFont.getSize() * (PlatformInfo.isAquaLookAndFeel() ? 1.1f : 1.3f))));
        headerPanel.add(jl, gc);

        gc.gridx = 1;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(0, 0, 0, 0);
        // ObjectSetPanel tracks the viewport width, so its text wraps instead of scrolling
        // sideways. The border is removed so the pane blends into the header.
        JScrollPane scroll = new JScrollPane(objectSetPanel);
        objectSetPanel.setBackground(getBackground());
        scroll.getViewport().setBackground(getBackground());
        scroll.setBorder(BorderFactory.createEmptyBorder());
        headerPanel.add(scroll, gc);

        gc.weightx = 0.0;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.NONE;
        gc.gridx = 2;
        gc.insets = new Insets(5, 10, 5, 5);
        headerPanel.add(new JLabel(getIcon()), gc);

        gc.gridy = 1;
        gc.gridx = 0;
        gc.gridwidth = 3;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gc.insets = new Insets(0, 5, 0, 5);
        if (showButtonBar()) {
            headerPanel.add(createButtonBar(), gc);
        }
        headerPanel.setPreferredSize(PANEL_SIZE);
        headerPanel.setMinimumSize(PANEL_SIZE);
        return headerPanel;
    }

    protected boolean showButtonBar() {
        return true;
    }

    /**
     * Does nothing when getMainAction() returns null. setAction takes the text from the new
     * action, which has no name, so the saved "Use Selected" text is put back afterwards. The
     * button goes through runAction rather than calling the main action directly.
     */
    protected void bindDefaultAction() {
        if (getMainAction() != null) {
            String name = actionButton.getText();
            actionButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent actionEvent) {
                    runAction();
                }
            });
            actionButton.setText(name);
        }
    }

    protected Component createHorizontalSpacer() {
        return Box.createHorizontalStrut(6);
    }

    protected Component createVerticalSpacer() {
        return Box.createVerticalStrut(6);
    }

    protected void setCurrentAction(HeapView action) {
        this.currentAction = action;
    }

    /**
     * Enabled only when requested and the session is active. The null check covers calls made
     * before createComponents.
     */
    protected void updateButtonEnabled(boolean set) {
        if (actionButton != null) {
            actionButton
                    .getAction().setEnabled(set && getSessionState().isActive());
        }
    }

    /**
     * Size of the controller's current set; SnapshotRequest receives it as its first argument.
     */
    protected int getSelectionCount() {
        return container.getController().getCurrentSet().size();
    }

    protected void runRequest(Request request, ComponentBase selection) {
        container.getController().beginSelection(request, selection);
    }

    protected SessionController getSessionState() {
        return container.getController().getContext().getSession();
    }

    protected JButton getActionButton() {
        return actionButton;
    }

    /**
     * Returns "N/A" for 0. Otherwise ticks are divided by 10 with integer truncation (25 becomes
     * 2), the frontend start time is subtracted, and the rest is split into hours, minutes,
     * zero-padded seconds and tenths. For example, 1 HOUR + 2 MINUTE + 5 SECOND + 3 tenths gives
     * "1:2:05.3 (h:m:s)".
     */
    public String formatTime(int jvmticks) {
        if (jvmticks == 0)
            return "N/A";
        int uiticks = jvmticks / 10;
        int delta = uiticks - container.getController().getFrontend().getStartTime();
        StringBuffer b = new StringBuffer();
        int parts;
        parts = (int)(delta / TimeUnits.HOUR);
        delta -= parts * TimeUnits.HOUR;
        b.append(parts);
        b.append(':');
        parts = (int)(delta / TimeUnits.MINUTE);
        delta -= parts * TimeUnits.MINUTE;
        b.append(parts);
        b.append(':');
        parts = (int)(delta / TimeUnits.SECOND);
        delta -= parts * TimeUnits.SECOND;
        if (parts < 10)
            b.append('0');
        b.append(parts);
        b.append('.');
        parts = (int)(delta / (TimeUnits.SECOND / 10.0));
        b.append(parts);
        b.append(" (h:m:s)");
        return b.toString();
    }

    /**
     * Runs only when a current action was set, the button is enabled and canAutoRun() allows it.
     */
    protected void runIfReady() {
        if (currentAction != null)
            if (actionButton.isEnabled() && canAutoRun())
                runAction();
    }

    protected boolean canAutoRun() {
        return true;
    }

    /**
     * Holding the controller's monitor keeps running the main action and recording the pending
     * action together. The HeapView is chosen before the main action runs and is registered only
     * after it returns.
     */
    protected void runAction() {
        synchronized (container.getController()) {
            HeapView action = currentAction != null ? currentAction : createAction();
            ActionEvent event = new ActionEvent(this, 0, null);
            getMainAction().actionPerformed(event);
            container.getController().setPendingAction(action);
        }
    }

    /**
     * An empty string is used when createAction() returns null.
     */
    private String getActionName() {
        HeapView action = createAction();
        return action != null ? (String)action.getValue(Action.NAME) : "";
    }

    /**
     * Base class for actions that show the wait cursor when performed.
     */
    public class BusyCursorAction extends AbstractAction {
        /**
         * Create the busy cursor action.
         */
        protected BusyCursorAction() {
        }

        /**
         * Switches to the wait cursor.
         * @param event the action that was performed
         */
        public void actionPerformed(final ActionEvent event) {
            // The wait cursor is set on the controller; nothing in this class resets it.
            final Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            container.getController().setCursor(cursor);
        }
    }

    /**
     * This action creates a request for a set of objects or for the instances of a class and
     * hands it to the controller together with a new {@link InstanceRow}.
     */
    public class SelectionAction extends BusyCursorAction {
        /**
         * Ignored once a filter is set, because a filter takes precedence in actionPerformed.
         */
        private Collection<Long> selectedIds;
        private String[] columns;
        private ClassInfo filter;

        /**
         * Create the selection action.
         */
        public SelectionAction() {
            super();
        }

        /**
         * Select an object
         * @param selectedId object ID to select
         */
        public void selectObject(Long selectedId) {
            setSelection(Collections.singletonList(selectedId));
        }

        /**
         * Setups the set of selected objects.
         * @param selectedIds set of selected objects
         */
        public void setSelection(Collection<Long> selectedIds) {
            // Selecting objects clears the filter, but setFilter leaves the IDs alone, so
            // whichever of the two was set last with a filter wins.
            filter = null;
            this.selectedIds = selectedIds;
        }

        /**
         * Configures the column of the result.
         * @param columns array of column names
         */
        public void setColumns(String[] columns) {
            this.columns = columns;
        }

        /**
         * Creates the request for the selected objects and performs it.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // Returns without any effect, not even the wait cursor, only when there are no IDs and
            // no filter.
            if (selectedIds == null || selectedIds.size() == 0) {
                if (filter == null)
                    return;
            }
            super.actionPerformed(event);

            Request request;
            if (filter == null) {
                // The object-ID path sends a snapshot request sized by the current set.
                request = new SnapshotRequest(getSelectionCount(), selectedIds, false, false);
            }
            else {
                // The filter path asks for all instances of the filter class by its ID, wrapped as
                // a single-item batch.
                ClassHeapStats item = new ClassHeapStats(TypeTag.INSTANCE_OF_CLASS, filter
                        .getId());
                request = new BatchRequest(0, Collections.singletonList(item), true);
            }
            // columns stays null unless setColumns was called; it goes unchanged into the new
            // InstanceRow.
            runRequest(request, new InstanceRow(columns));
        }

        public void setFilter(ClassInfo filter) {
            this.filter = filter;
        }
    }
}

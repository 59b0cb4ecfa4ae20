/*
 * Shows the details of one selected heap object or class and the table of its fields. Swing
 * widgets are built in preInit, createComponents and createPopupMenu, wired in bindDefaultAction
 * and laid out in createInfoPanel. The instance combo box switches the table between two
 * HeapSource objects, instanceSource and classSource, by way of setSource. The flag controls and
 * the flagged/unflagged menu actions read and change the controller's ObjectSetModel.
 * ignoringEvents, lastSelected and keyStep together let the combo step past its separator item
 * without switching the source twice.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.ButtonUtils;
import com.app.ui.ContextMenu;
import com.app.ui.AutoWidthComboBox;
import com.app.ui.swing.MenuButton;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassNode;
import com.zendeno.core.model.Node;
import com.zendeno.core.comm.messages.DataUpdate;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.core.comm.requests.Request;
import com.zendeno.core.comm.requests.SnapshotRequest;
import com.zendeno.frontend.view.components.filter.ImportContext;
import com.zendeno.frontend.heapwalker.ObjectSetModel;
import com.zendeno.frontend.view.heapwalker.SizeFormatter;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.view.heapwalker.detail.HeapActions;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.view.heapwalker.detail.classes.source.ClassSource;
import com.zendeno.frontend.view.heapwalker.detail.classes.source.ComboRenderer;
import com.zendeno.frontend.view.heapwalker.detail.classes.source.HeapSource;
import com.zendeno.frontend.view.heapwalker.detail.classes.source.InstanceSource;
import com.zendeno.frontend.view.heapwalker.detail.views.HeapView;
import com.zendeno.frontend.panel.InstanceRow;
import com.zendeno.frontend.state.LimitState;
import com.zendeno.frontend.view.HeapWalkerView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class InstanceDetailsPanel extends SortableViewPanel implements ActionListener
{
    /**
     * Combo item whose class is guarded by getSelectedClass, which casts only items beyond index
     * 1.
     */
    public static final String DATA = "data";

    private static final Icon HEAP_ICON = FrontendUtil.loadImage("heap_data_48.png");

    private static final int COMBO_WIDTH = 200;

    private static final String SHALLOW_SIZE_TOOLTIP = "The size of the object in memory, this does not include references objects and arrays";

    private static final String DEEP_SIZE_TOOLTIP = "The size of the object and all objects that are referenced by this object (also indirectly)";

    private static final String EXCLUSIVE_SIZE_TOOLTIP =
            "<html>The size of the object and all objects that are exclusively referenced by this object.<br>" +
            "If this object were garbage collected, you would save this amount of memory.</html>";

    private static final String ALLOCATION_TIME_TOOLTIP =
        "<html>The allocation time is only available for recorded objects.<br>" +
        "You have to enable allocation time recording on the \"Features\" tab of the <br>" +
        "profiling settings in order to see allocation times.</html>";


    /**
     * Returned by canSelect; only setFieldSelection changes it.
     */
    private boolean selectable = true;

    // while set, selection changes in the combo box do not switch the current source
    private boolean ignoringEvents;

    // last selected combo item, restored when the separator item gets selected
    private Object lastSelected;

    // direction of the last up/down key press in the combo box, used to step over the separator item
    private int keyStep;

    private JLabel shallowSizeLabel, deepSizeLabel, exclusiveDeepSizeLabel, allocationTimeLabel;
    private JCheckBox flaggedCheckBox;
    private JComboBox instanceCombo;

    private JMenuItem
            selectedFieldItem,
            thisInstanceItem,
            classObjectItem,
            flaggedItem,
            unflaggedItem;

    private InstanceSource instanceSource;
    private ClassSource classSource;
    /**
     * The source the table currently shows; always one of the two sources built in
     * createInstanceSource, and it is the instance source again after every reset.
     */
    private HeapSource currentSource;

    private HeapActions.ShowObjectAction selectFieldAction;
    /**
     * flaggedAction is built with false and unflaggedAction with true, so the flag each one passes
     * into its SnapshotRequest is the reverse of its menu text.
     */
    private SelectionAction flaggedAction;
    private SelectionAction unflaggedAction;
    private JLabel classNameLabel;

    private MenuButton flagMenuButton;
    private JMenuItem removeAllFlagsItem;
    private JMenuItem flagUpToIndexItem;


    public InstanceDetailsPanel(ViewContainerPanel container)
    {
        super(container);
    }


    /**
     * Takes the title from whichever source is current, so it changes when the combo box switches
     * sources.
     */
    public String getTitle()
    {
        return currentSource.getSourceTitle();
    }


    /**
     * Handles the two "show" menu items and the three flag controls; each flag change is followed
     * by updateFlagActions so the flagged and unflagged actions track whether any flag is still
     * set.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // The table selection is cleared so runAction works on the instance or class itself rather
        // than on a selected field.
        if (source == thisInstanceItem || source == classObjectItem) {
            getTable().clearSelection();
            setTargetView(getContainer().getInstanceView());
            runAction();
        } else if (source == flaggedCheckBox) {
            // Flags or unflags only the instance at the current index, matching the checkbox state
            // the user just set.
            getContainer().getController().getSetState().setExpanded(getInstanceIndex(), flaggedCheckBox.isSelected());
            updateFlagActions();
        } else if (source == removeAllFlagsItem) {
            // The checkbox is updated by hand because collapseAll does not touch the widget.
            getContainer().getController().getSetState().collapseAll();
            flaggedCheckBox.setSelected(false);
            updateFlagActions();
        } else if (source == flagUpToIndexItem) {
            // Flags every instance from the start through the current index, which includes the
            // current one, so the checkbox is set to checked.
            getContainer().getController().getSetState().expandUpTo(getInstanceIndex());
            flaggedCheckBox.setSelected(true);
            updateFlagActions();
        }
    }


    private void updateFlagActions()
    {
        boolean hasExpanded = getContainer().getController().getSetState().hasExpanded();
        flaggedAction.setEnabled(hasExpanded);
        unflaggedAction.setEnabled(hasExpanded);
    }


    /**
     * Reloads the current source's items; onSelectionChanged calls it after restoring the sort
     * order.
     */
    public synchronized void onShown()
    {
        currentSource.refreshItems();
    }


    /**
     * Switches to the class source only when the message carries a ClassNode; a null message or
     * any other data selects the instance source. The combo is rebuilt from that source and
     * lastSelected is cleared so the separator logic cannot restore an item from the old model.
     */
    public synchronized void setSelectedObject(StatusMessage msg)
    {
        refreshActions();
        HeapSource source = msg == null || !(msg.getData() instanceof ClassNode) ? instanceSource : classSource;
        setSource(source);
        Object[] items = source.getComboItems(msg);
        instanceCombo.setModel(new DefaultComboBoxModel<Object>(items));
        lastSelected = null;
        // A null message leaves the panel with its actions disabled and keeps the previous size
        // labels and checkbox state.
        setActionsEnabled(msg != null);

        if (msg != null) {
            dismissSortDialog();
            updateSizes(source);
            boolean expanded = getContainer().getController().getSetState().getObject(getInstanceIndex()).isFlagged();
            flaggedCheckBox.setSelected(expanded);
        }
    }


    /**
     * New instance data always goes to classSource, whichever source is current, and is followed
     * by the same button update as a finished sort.
     */
    public synchronized void setInstanceData(DataUpdate p)
    {
        refreshActions();
        classSource.updateData(p);
        onAfterSort();
    }


    public void setActionsEnabled(boolean enable)
    {
        super.setActionsEnabled(enable);

        // The flag checkbox, flag menu and "This Instance" item need both enabling and canSort();
        // the flagged/unflagged actions depend only on whether any instance is flagged, even when
        // enable is false.
        boolean sortEnabled = enable && canSort();
        flaggedCheckBox.setEnabled(sortEnabled);
        flagMenuButton.setEnabled(sortEnabled);
        thisInstanceItem.setEnabled(sortEnabled);

        boolean instancesEnabled = hasInstances();
        flaggedAction.setEnabled(instancesEnabled);
        unflaggedAction.setEnabled(instancesEnabled);

        instanceCombo.setEnabled(enable);
    }


    /**
     * Returns false when there is no set state as well as when no object ids are flagged.
     */
    protected boolean hasInstances()
    {
        ObjectSetModel setState = getContainer().getController().getSetState();
        return setState != null && !setState.getExpandedObjectIds().isEmpty();
    }


    /**
     * Always resets the combo to the instance source, but clears the string cache only on a full
     * reset; the cast requires the data model to be a FieldValueTableModel.
     */
    public void clearCurrentAction(boolean reset)
    {
        super.clearCurrentAction(reset);
        reset();
        if (reset)
            ((FieldValueTableModel) getDataModel()).clearCache();
    }


    /**
     * Each bound selection gets a new LimitState so the combo index can be stored with it.
     */
    public ViewState getSelectionPanel()
    {
        return new LimitState();
    }


    public void onSelectionBound(ViewState c)
    {
        // Stores the combo's selected index as the limit, which onSelectionChanged puts back.
        super.onSelectionBound(c);
        ((LimitState) c).setLimit(instanceCombo.getSelectedIndex());
    }


    /**
     * Restores a stored selection: the sort order from the state's index and then the combo index
     * from its limit. A null state only refreshes the items.
     */
    public void onSelectionChanged(ViewState c)
    {
        if (c != null) {
            LimitState field = (LimitState) c;
            int index = field.getIndex();
            // An index past the current object count falls back to 0; for example a stored index
            // of 7 with five objects restores index 0.
            if (index >= getContainer().getController().getSetState().getObjectCount()) {
                index = 0;
            }
            setSortOrder(index);
            onShown();
            instanceCombo.setSelectedIndex(field.getLimit());
        } else {
            onShown();
        }

        super.onSelectionChanged(c);
    }


    /**
     * Passing null asks the current source whether it accepts an empty selection, and the main
     * button's enabled state follows that answer.
     */
    public void onAfterSort()
    {
        updateButtonEnabled(acceptsSelection(null));
    }


    public void onBeforeSort()
    {
        reset();
    }


    /**
     * A null object id clears the target view, so the main action has nothing to navigate to;
     * selectable is stored for canSelect.
     */
    public void setFieldSelection(Long objectId, String[] fieldNames, HeapView view, boolean selectable)
    {
        this.selectable = selectable;
        selectFieldAction.setObjectId(objectId);
        selectFieldAction.setFieldNames(fieldNames);
        if (objectId != null) {
            setTargetView(view);
        } else {
            setTargetView(null);
        }
    }


    public ClassInfo getSelectedClass()
    {
        // the first two combo items are not classes
        if (instanceCombo.getSelectedIndex() > 1) {
            // The cast assumes every item after index 1 is a ClassInfo.
            return (ClassInfo) instanceCombo.getSelectedItem();
        }
        return null;
    }


    /**
     * reset makes instanceSource current, so the rows cleared here are always the instance
     * source's rows.
     */
    protected void startSorting()
    {
        reset();
        currentSource.getRowModel().clearRows();
        super.startSorting();
    }


    protected void addButtons(Box b)
    {
        // The combo box is added before the superclass buttons so it sits ahead of them in the
        // box.
        b.add(new ComboWrapper(instanceCombo, false));
        super.addButtons(b);
    }


    protected Action getMainAction()
    {
        return selectFieldAction;
    }


    protected JPanel createContentPanel()
    {
        JPanel contentPanel = super.createContentPanel();
        contentPanel.add(createTopPanel(), BorderLayout.NORTH);
        return contentPanel;
    }


    /**
     * The info panel gets all extra horizontal space through weightx 1 and horizontal fill.
     */
    protected JPanel createTopPanel()
    {
        JPanel topPanel = new JPanel();
        topPanel.setBackground(getBackground());
        topPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.WEST;

        JPanel infoPanel = createInfoPanel();
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        topPanel.add(infoPanel, c);
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.SOUTHWEST;
        return topPanel;
    }


    /**
     * Lays out caption/value pairs in rows 0 to 4 (class name, shallow, deep, exclusive deep,
     * allocation time), using labels built in createComponents, so that method must have run
     * first.
     */
    protected JPanel createInfoPanel()
    {
        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBackground(getBackground());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 5);

        JLabel classNameCaptionLabel = new JLabel("Class name:");
        // The bold font is derived once and reused for every caption label.
        Font font = classNameCaptionLabel.getFont().deriveFont(Font.BOLD);
        classNameCaptionLabel.setFont(font);
        infoPanel.add(classNameCaptionLabel, c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        infoPanel.add(classNameLabel, c);
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;

        c.gridy++;
        c.gridx = 0;
        JLabel shallowSizeCaptionLabel = new JLabel("Shallow size:");
        shallowSizeCaptionLabel.setFont(font);
        infoPanel.add(shallowSizeCaptionLabel, c);

        c.gridx = 1;
        infoPanel.add(shallowSizeLabel, c);
        shallowSizeCaptionLabel.setToolTipText(SHALLOW_SIZE_TOOLTIP);
        shallowSizeLabel.setToolTipText(SHALLOW_SIZE_TOOLTIP);

        c.gridy++;
        c.gridx = 0;
        JLabel deepSizeCaptionLabel = new JLabel("Deep size:");
        deepSizeCaptionLabel.setFont(font);
        infoPanel.add(deepSizeCaptionLabel, c);

        c.gridx = 1;
        infoPanel.add(deepSizeLabel, c);
        deepSizeCaptionLabel.setToolTipText(DEEP_SIZE_TOOLTIP);
        deepSizeLabel.setToolTipText(DEEP_SIZE_TOOLTIP);

        c.gridy++;
        c.gridx = 0;
        JLabel exclusiveDeepSizeCaptionLabel = new JLabel("Exclusive deep size:");
        exclusiveDeepSizeCaptionLabel.setFont(font);
        infoPanel.add(exclusiveDeepSizeCaptionLabel, c);

        c.gridx = 1;
        infoPanel.add(exclusiveDeepSizeLabel, c);
        exclusiveDeepSizeCaptionLabel.setToolTipText(EXCLUSIVE_SIZE_TOOLTIP);
        exclusiveDeepSizeLabel.setToolTipText(EXCLUSIVE_SIZE_TOOLTIP);

        c.gridy++;
        c.gridx = 0;
        JLabel allocationTimeCaptionLabel = new JLabel("Allocation time:");
        allocationTimeCaptionLabel.setFont(font);
        infoPanel.add(allocationTimeCaptionLabel, c);

        c.gridx = 1;
        infoPanel.add(allocationTimeLabel, c);
        allocationTimeCaptionLabel.setToolTipText(ALLOCATION_TIME_TOOLTIP);
        allocationTimeLabel.setToolTipText(ALLOCATION_TIME_TOOLTIP);

        // gridy goes from 4 back to 3 and gridheight 2 makes the flag box in column 2 span the
        // exclusive-size and allocation-time rows, anchored to their bottom right.
        c.gridy--;
        c.gridheight = 2;
        c.gridx = 2;
        c.weightx = 0;
        c.anchor = GridBagConstraints.SOUTHEAST;
        Box infoBox = Box.createHorizontalBox();
        infoBox.add(flaggedCheckBox);
        infoBox.add(flagMenuButton);
        infoPanel.add(infoBox, c);
        // The checkbox takes the panel's background so it blends with the info area.
        flaggedCheckBox.setBackground(infoPanel.getBackground());

        return infoPanel;
    }


    /**
     * The actions are created here because createPopupMenu passes flaggedAction and
     * unflaggedAction to its menu items, so they must exist before the popup menu is built.
     */
    protected void preInit()
    {
        super.preInit();
        selectFieldAction = new HeapActions.ShowObjectAction();
        flaggedAction = new SelectionAction(false);
        unflaggedAction = new SelectionAction(true);
    }


    protected void createComponents()
    {
        super.createComponents();

        // A single space rather than empty text gives each label a line of height before any value
        // is set.
        shallowSizeLabel = new JLabel(" ");
        deepSizeLabel = new JLabel(" ");
        exclusiveDeepSizeLabel = new JLabel(" ");
        allocationTimeLabel = new JLabel(" ");

        flaggedCheckBox = new JCheckBox("Flagged");
        flaggedCheckBox.setMnemonic('f');

        JPopupMenu flagMenu = new JPopupMenu();
        removeAllFlagsItem = new JMenuItem("Remove All Flags");
        flagUpToIndexItem = new JMenuItem("Flag All Instances Up To This Index");
        flagMenu.add(removeAllFlagsItem);
        flagMenu.add(flagUpToIndexItem);
        // The button shows the flag menu, and its size is locked at 18 by 18 so it stays a small
        // icon next to the checkbox.
        flagMenuButton = new MenuButton(null, MENU_ICON, flagMenu);
        ButtonUtils.whiteBackground(flagMenuButton);
        flagMenuButton.setPreferredSize(new Dimension(18, 18));
        ButtonUtils.lockSize(flagMenuButton);

        // Starts with one placeholder item; setSelectedObject replaces the model with the source's
        // combo items.
        instanceCombo = new AutoWidthComboBox(new String[]{ "Instance data" });
        instanceCombo.setRenderer(new ComboRenderer());
        // Only the width is forced to COMBO_WIDTH; the height stays at the combo's own preferred
        // height.
        Dimension dim = instanceCombo.getPreferredSize();
        dim.width = COMBO_WIDTH;
        instanceCombo.setPreferredSize(dim);

        classNameLabel = new JLabel(" ");
    }


    protected JPopupMenu createPopupMenu()
    {
        selectedFieldItem = new JMenuItem("Selected Field");
        thisInstanceItem = new JMenuItem("This Instance");
        classObjectItem = new JMenuItem("This java.lang.Class object");
        // Hidden at first because the instance source is current; setSource toggles it together
        // with thisInstanceItem.
        classObjectItem.setVisible(false);

        // The text set here replaces the action's own name on the menu item.
        flaggedItem = new JMenuItem(flaggedAction);
        flaggedItem.setText("Flagged Instances");
        unflaggedItem = new JMenuItem(unflaggedAction);
        unflaggedItem.setText("Unflagged Instances");

        JPopupMenu popupMenu = new ContextMenu();
        popupMenu.add(selectedFieldItem);
        popupMenu.add(thisInstanceItem);
        popupMenu.add(classObjectItem);
        popupMenu.addSeparator();
        popupMenu.add(flaggedItem);
        popupMenu.add(unflaggedItem);
        return popupMenu;
    }


    /**
     * Uses whichever source is current when the filter is created.
     */
    protected ImportContext createTableFilter()
    {
        return currentSource.getFilter();
    }


    /**
     * A trailing space is appended, so getClassName returns the name with that space.
     */
    public void setClassName(String className)
    {
        classNameLabel.setText(className + " ");
    }


    public String getClassName()
    {
        return classNameLabel.getText();
    }


    public String getShallowSize()
    {
        return shallowSizeLabel.getText();
    }


    public String getDeepSize()
    {
        return deepSizeLabel.getText();
    }


    public String getExclusiveDeepSize()
    {
        return exclusiveDeepSizeLabel.getText();
    }


    public String getAllocationTime()
    {
        return allocationTimeLabel.getText();
    }


    public Icon getIcon()
    {
        return HEAP_ICON;
    }


    protected HeapView getTargetView()
    {
        return getContainer().getCurrentView();
    }


    /**
     * Builds both sources against the same panel and view; the instance source is made current and
     * returned, so the table starts in instance mode.
     */
    protected HeapSource createInstanceSource()
    {
        instanceSource = new InstanceSource(this, (HeapWalkerView) getContainer().getController().getView());
        classSource = new ClassSource(this, (HeapWalkerView) getContainer().getController().getView());
        currentSource = instanceSource;
        return currentSource;
    }


    protected boolean acceptsSelection(Object[] objects)
    {
        // Only the first selected object is checked, and a null array passes null to the source.
        return currentSource.accepts(objects == null ? null : objects[0]);
    }


    protected void bindDefaultAction()
    {
        super.bindDefaultAction();

        // make sure the selected field item is clickable and shows the correct text
        String text = selectedFieldItem.getText();
        selectedFieldItem.setAction(getActionButton().getAction());
        selectedFieldItem.setText(text);

        // Both show items go to actionPerformed; selectedFieldItem instead uses the main action
        // button's action.
        thisInstanceItem.addActionListener(this);
        classObjectItem.addActionListener(this);

        instanceCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // When the separator gets selected, the combo moves on: one more step in the arrow
                // key's direction, otherwise back to the last item, or to index 0 if there is
                // none. With keyStep 1 and the separator at index 1, index 2 is selected.
                if (instanceCombo.getSelectedItem() == ComboRenderer.SEPARATOR) {
                    ignoringEvents = true;
                    // The nested selection fires this listener again; with ignoringEvents set,
                    // that inner call records lastSelected and clears keyStep without switching
                    // the source, so the outer call switches it once.
                    if (keyStep != 0)
                        instanceCombo.setSelectedIndex(instanceCombo.getSelectedIndex() + keyStep);
                    else if (lastSelected == null)
                        instanceCombo.setSelectedIndex(0);
                    else
                        instanceCombo.setSelectedItem(lastSelected);

                    ignoringEvents = false;
                }

                // Skipped while reset or the separator handling changes the selection in code.
                if (!ignoringEvents) {
                    applySelectedSource();
                }
                // Recorded after every event so a later separator selection can return to it;
                // keyStep is cleared so mouse selections are not mistaken for key steps.
                lastSelected = instanceCombo.getSelectedItem();
                keyStep = 0;
            }
        });

        // Records the arrow direction on key press, before the combo changes its selection, so the
        // action listener can tell which way to step past the separator.
        instanceCombo.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                int code = e.getKeyCode();
                if (code == KeyEvent.VK_UP) {
                    keyStep = -1;
                } else if (code == KeyEvent.VK_DOWN) {
                    keyStep = 1;
                } else {
                    keyStep = 0;
                }
            }
        });

        flaggedCheckBox.addActionListener(this);
        removeAllFlagsItem.addActionListener(this);
        flagUpToIndexItem.addActionListener(this);
    }


    /**
     * Shows the flagged object ids from the set state as an instance list, passing the
     * constructor's flag into the SnapshotRequest.
     */
    public class SelectionAction extends HeapActions.BusyCursorAction
    {
        private boolean flagged;

        public SelectionAction(boolean flagged)
        {
            this.flagged = flagged;
        }

        public void actionPerformed(ActionEvent e)
        {
            super.actionPerformed(e);

            // The expanded ids of the set state are the flagged instances, which are sent with the
            // request.
            Collection selectedIndices = getContainer().getController().getSetState().getExpandedObjectIds();
            InstanceRow row = new InstanceRow(new String[] {"Manually selected instances", "", ""});

            Request r = new SnapshotRequest(getFieldCount(), selectedIndices, flagged, false);
            showInstanceList(r, row);
        }
    }


    /**
     * Reflects the selectable value given to the last setFieldSelection call.
     */
    protected boolean canSelect()
    {
        return selectable;
    }


    /**
     * Node values map as follows: start to deep size, end to exclusive deep size, index to shallow
     * size, and count to allocation time.
     */
    private void updateSizes(HeapSource<?> source)
    {
        Node node = source.getNode();
        if (node != null) {
            deepSizeLabel.setText(SizeFormatter.formatSize(node.getStart()));
            exclusiveDeepSizeLabel.setText(SizeFormatter.formatSize(node.getEnd()));
            shallowSizeLabel.setText(SizeFormatter.formatSize(node.getIndex()));
            allocationTimeLabel.setText(formatTime(node.getCount()));
        } else {
            // Without a node the three sizes show a formatted zero and the allocation time is
            // blank.
            deepSizeLabel.setText(SizeFormatter.formatSize(0L));
            exclusiveDeepSizeLabel.setText(SizeFormatter.formatSize(0L));
            shallowSizeLabel.setText(SizeFormatter.formatSize(0L));
            allocationTimeLabel.setText("");
        }
    }


    /**
     * Index 0 selects the instance source and any other index selects the class source, and the
     * new source's items are then reloaded.
     */
    @SuppressWarnings({"unchecked"})
    private void applySelectedSource()
    {
        if (instanceCombo.getSelectedIndex() == 0) {
            setSource(instanceSource);
        } else {
            setSource(classSource);
        }
        currentSource.refreshItems();
    }


    @SuppressWarnings({"unchecked"})
    private void setSource(HeapSource source)
    {
        // Only the show item that fits the new source stays visible before the view is rebuilt.
        currentSource = source;
        thisInstanceItem.setVisible(currentSource == instanceSource);
        classObjectItem.setVisible(currentSource == classSource);
        setView(currentSource);
        refreshDisplay();
    }


    /**
     * Returns to the instance source without calling applySelectedSource. The flag keeps the combo
     * listener from switching sources while index 0 is selected, so the source is set directly and
     * its items are not refreshed here.
     */
    private void reset()
    {
        ignoringEvents = true;
        instanceCombo.setSelectedIndex(0);
        ignoringEvents = false;
        currentSource = instanceSource;
        setView(currentSource);
        refreshDisplay();
    }


    /**
     * The table's model is the current source, created together with both sources.
     */
    protected Model createView()
    {
        return createInstanceSource();
    }
}

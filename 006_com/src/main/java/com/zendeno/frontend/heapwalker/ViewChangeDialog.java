/*
 * Modal dialog that asks which initial view to open for a new object set. It offers six radio
 * buttons, plus mode combo boxes for allocations and references. Choosing a button or a mode moves
 * an arrow and a hint text beside it to describe that view, and enables only the combo box that
 * belongs to the selected button. On confirmation, isCreateAllowed maps the selected button to the
 * object set's matching view model, which callers read through getSelectedView. createComponents
 * must fill the fields before bindListeners and createContent use them.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.CompactComboBox;
import com.welneria.framework.gui.ConnectorLineComponent;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.i.a.table.TitledFormPanel;
import com.zendeno.frontend.selection.view.ViewHost;
import com.zendeno.frontend.heap.views.actions.AllocationsAction;
import com.zendeno.frontend.heap.views.actions.BiggestObjectsAction;
import com.zendeno.frontend.heap.views.actions.ClassesAction;
import com.zendeno.frontend.heap.views.actions.InspectionsAction;
import com.zendeno.frontend.heap.views.actions.ReferencesAction;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.heapwalker.allocations.AllocationViewMode;
import com.zendeno.frontend.heapwalker.references.ReferenceKind;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({"FieldCanBeLocal", "UnusedParameters"})
public class ViewChangeDialog extends TitledFormPanel {
    // Returned by getTitle in place of a visible title string.
    private static final String preferenceKey = "zendeno.views.heapwalker.viewChangeDialog";
    // Base width in pixels; getDefaultWidth adds 40 on macOS, giving 540.
    private static final int defaultWidth = 500;

    // Number of grid rows the arrow and the hint text span in createContent. That is eight rows:
    // six buttons plus the two combo rows.
    private static final int spanSize = 8;

    private ViewHost objectSet;

    private WrappingTextLabel mainText;
    // The buttons are package-visible so DialogShowListener can read which one is selected.
    JRadioButton classesButton;
    JRadioButton allocationsButton;
    private JComboBox allocationModeBox;
    JRadioButton biggestObjectsButton;
    JRadioButton referencesButton;
    private JComboBox referenceModeBox;
    JRadioButton timeButton;
    JRadioButton inspectionsButton;
    private ButtonGroup viewGroup;
    private ConnectorLineComponent arrow;
    private WrappingTextLabel hintText;

    // Set by isCreateAllowed from the selected button and nulled by isPersistent; it is null until
    // a confirmation sets it.
    private ViewModel selectedView;
    private JCheckBox doNotShowAgain;

    public ViewChangeDialog(ViewHost objectSet) {
        // Both the superclass and initialize receive the heap walker's session cast to
        // FrontendFrame, so the session must be one.
        super((FrontendFrame) objectSet.getHeapWalker().getSession());

        this.objectSet = objectSet;

        initialize((FrontendFrame) objectSet.getHeapWalker().getSession(), "New Object Set");
        // The dialog blocks: the heap walker reads getSelectedView() right after showing it.
        setModal(true);
    }

    public ViewModel getSelectedView() {
        return selectedView;
    }

    public void setReferenceMode(ReferenceKind mode) {
        referenceModeBox.setSelectedItem(mode);
    }

    public ReferenceKind getReferenceMode() {
        return (ReferenceKind) referenceModeBox.getSelectedItem();
    }

    public void setAllocationMode(AllocationViewMode mode) {
        allocationModeBox.setSelectedItem(mode);
    }

    public AllocationViewMode getAllocationMode() {
        return (AllocationViewMode) allocationModeBox.getSelectedItem();
    }

    public void setMainText(String text) {
        mainText.setText(text);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source == classesButton || source == allocationsButton || source == biggestObjectsButton ||
                source == allocationModeBox || source == referencesButton || source == referenceModeBox ||
                source == timeButton || source == inspectionsButton) {
            // The cast holds because every source matched above is a radio button or a combo box.
            positionHint((JComponent) source);
            updateComboEnabled();
        } else {
            super.actionPerformed(evt);
        }
    }

    // Only the combo belonging to the selected button stays enabled. For example, selecting Time
    // disables both combos.
    private void updateComboEnabled() {
        referenceModeBox.setEnabled(referencesButton.isSelected());
        allocationModeBox.setEnabled(allocationsButton.isSelected());
    }

    // Preselects the button matching the given model. The inspection model maps to its button,
    // and unknown models fall back to classes. The opt-out box is reset each time.
    public void selectViewButton(ViewModel view) {
        if (view instanceof ClassesAction) {
            classesButton.setSelected(true);
        } else if (view instanceof AllocationsAction) {
            allocationsButton.setSelected(true);
        } else if (view instanceof BiggestObjectsAction) {
            biggestObjectsButton.setSelected(true);
        } else if (view instanceof ReferencesAction) {
            referencesButton.setSelected(true);
        } else if (view instanceof InspectionsAction) {
            inspectionsButton.setSelected(true);
        } else {
            classesButton.setSelected(true);
        }
        // setSelected on a radio button fires no action event, so the opt-out box reset and the
        // combo enablement have to be done explicitly here rather than in actionPerformed.
        doNotShowAgain.setSelected(false);
        updateComboEnabled();
    }

    public boolean isDoNotShowAgain() {
        return doNotShowAgain.isSelected();
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected int getDefaultWidth() {
        // macOS gets 40 extra pixels of width.
        if (InstallerUtil.isMacOS()) {
            return defaultWidth + 40;
        }
        return defaultWidth;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        mainText = new WrappingTextLabel();
        mainText.withFontStyle(Font.BOLD);

        classesButton = new JRadioButton("Classes");
        allocationsButton = new JRadioButton("Allocations");
        biggestObjectsButton = new JRadioButton("Biggest objects");
        referencesButton = new JRadioButton("References");
        timeButton = new JRadioButton("Time");
        inspectionsButton = new JRadioButton("Inspections");
        referenceModeBox = new CompactComboBox(ReferenceKind.values());
        allocationModeBox = new CompactComboBox(AllocationViewMode.values());
        // The group makes the six buttons mutually exclusive. None is selected until
        // selectViewButton or the user picks one.
        viewGroup = new ButtonGroup();
        viewGroup.add(classesButton);
        viewGroup.add(allocationsButton);
        viewGroup.add(biggestObjectsButton);
        viewGroup.add(referencesButton);
        viewGroup.add(timeButton);
        viewGroup.add(inspectionsButton);

        // The arrow's preferred and minimum sizes are fixed at 50 by 50; createContent lets it
        // grow vertically across the spanned rows.
        arrow = new ConnectorLineComponent(1);
        Dimension arrowSize = new Dimension(50, 50);
        arrow.setPreferredSize(arrowSize);
        arrow.setMinimumSize(arrowSize);
        hintText = new WrappingTextLabel();

        doNotShowAgain = new JCheckBox("Do not show this dialog again");

        // No button is selected yet, so both combos start disabled.
        updateComboEnabled();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        classesButton.addActionListener(this);
        allocationsButton.addActionListener(this);
        biggestObjectsButton.addActionListener(this);
        referencesButton.addActionListener(this);
        timeButton.addActionListener(this);
        inspectionsButton.addActionListener(this);
        referenceModeBox.addActionListener(this);
        allocationModeBox.addActionListener(this);
        // positionHint reads component coordinates, which only hold real values once the dialog
        // has been laid out and shown, so the first placement waits for that event.
        addResizeListener(new DialogShowListener(this));
    }

    @Override
    protected JPanel createHeader() {
        JPanel header = new JPanel(new MigLayout("", "[grow, fill]", "[]"));
        header.add(mainText);
        return header;
    }

    @Override
    protected JComponent createContent() {
        // Four columns: radio button, icon, arrow, and a growing column for the hint text.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][][][grow]"));
        panel.add(new JLabel("Please choose the initial view for the object set:"), "spanx, wrap unrel");
        String componentConstraints = "newline, gapleft unrel";
        // The combos span the button and icon columns and are indented by the gap plus the radio
        // button width, so they line up under the button labels.
        String comboConstraints = "newline, spanx 2, growx, gapleft (unrel +" + SwingUtils.RADIO_BUTTON_WIDTH + ")";
        String iconConstraints = "align right";
        panel.add(classesButton, componentConstraints);
        panel.add(createIconLabel(objectSet.getClassesAction()), iconConstraints);
        // The arrow and the hint are added in the first button row and span spanSize rows, which
        // leaves columns 2 and 3 to them in every later row.
        panel.add(arrow, "growy, spany " + spanSize);
        // These are the initial arrow positions; positionHint replaces them once a button is
        // selected.
        arrow.setStartPosition(10);
        arrow.setEndPosition(30);
        panel.add(hintText, "grow, spany " + spanSize);
        panel.add(allocationsButton, componentConstraints);
        panel.add(createIconLabel(objectSet.getAllocationsAction()), iconConstraints);
        panel.add(allocationModeBox, comboConstraints);
        panel.add(biggestObjectsButton, componentConstraints);
        panel.add(createIconLabel(objectSet.getBiggestObjectsAction()), iconConstraints);
        panel.add(referencesButton, componentConstraints);
        panel.add(createIconLabel(objectSet.getReferencesAction()), iconConstraints);
        panel.add(referenceModeBox, comboConstraints);
        panel.add(timeButton, componentConstraints);
        panel.add(createIconLabel(objectSet.getChronoAction()), iconConstraints);
        panel.add(inspectionsButton, componentConstraints);
        panel.add(createIconLabel(objectSet.getInspectionsAction()), iconConstraints);
        panel.add(doNotShowAgain, "newline para, spanx, align right");
        return panel;
    }

    @Override
    protected String getTitleText() {
        return "";
    }

    @Override
    protected String getTitle() {
        return preferenceKey;
    }

    @Override
    protected boolean shouldDecorate() {
        return false;
    }

    @Override
    protected boolean isCreateAllowed() {
        // The buttons are checked in the same order DialogShowListener uses. If none is selected,
        // selectedView keeps its previous value, and confirmation is always allowed.
        if (classesButton.isSelected()) {
            selectedView = objectSet.getClassesAction();
        } else if (allocationsButton.isSelected()) {
            selectedView = objectSet.getAllocationsAction();
        } else if (biggestObjectsButton.isSelected()) {
            selectedView = objectSet.getBiggestObjectsAction();
        } else if (referencesButton.isSelected()) {
            selectedView = objectSet.getReferencesAction();
        } else if (timeButton.isSelected()) {
            selectedView = objectSet.getChronoAction();
        } else if (inspectionsButton.isSelected()) {
            selectedView = objectSet.getInspectionsAction();
        }
        return true;
    }

    @Override
    public boolean isPersistent() {
        // Any call here discards the recorded choice, so getSelectedView has to be read before
        // isPersistent is called.
        selectedView = null;
        return true;
    }

    void positionHint(JComponent source) {
        // For references and allocations, the hint points at the mode combo rather than the
        // button, because the description depends on the selected mode.
        if (source == referencesButton) {
            source = referenceModeBox;
        } else if (source == allocationsButton) {
            source = allocationModeBox;
        }

        // Worked example: classes button at y 30 with height 20 gives top 11 and an arrow end
        // position of 19. A source at y 90 with height 20 gives y 80 and a start position of 69.
        int top = classesButton.getY() - classesButton.getHeight() + 1;
        arrow.setEndPosition(classesButton.getY() - top);
        int y = source.getY() - source.getHeight() / 2;
        arrow.setStartPosition(y - top);
        hintText.setText(descriptionFor(source));
    }

    private String descriptionFor(JComponent source) {
        // Chooses the hint text by component identity. The two combo branches further choose by
        // the currently selected mode.
        if (source == classesButton) {
            return "The classes view shows all classes that occur in the current object set. "
                    + "You can then further drill down to single classes.";
        } else if (source == allocationModeBox) {
            switch (getAllocationMode()) {
                case TREE:
                    return "This view mode of the allocations view shows a call tree with all allocation spots of the "
                            + "objects in the current object set. You can then drill down to single allocation spots.";
                case CUMULATED_TREE:
                    return "This view mode of the allocations view shows a call tree with all allocation spots of the "
                            + "objects in the current object set, cumulated for a descendant nodes. You can then drill "
                            + "down to single cumulated allocation spots.";
                case TREE_MAP:
                    return "This view mode of the allocations view shows a tree map with all allocation spots of the "
                            + "objects in the current object set. You can then drill down to single allocation spots.";
                case HOTSPOTS:
                    return "This view mode of the allocations view shows a list of allocation hot spots of the "
                            + "objects in the current object set. You can then drill down to single allocation hot "
                            + "spots.";
            }
            // Reached only for an allocation mode without a case above, so a new
            // AllocationViewMode constant needs a text here.
            throw new RuntimeException(getAllocationMode().toString());
        } else if (source == biggestObjectsButton) {
            return "The biggest objects view shows the objects with the largest retained size and the reference tree of "
                    + "retained objects (\"dominator tree\"). You can then select single objects and use the reference graph "
                    + "to find the path to a garbage collector root.";
        } else if (source == referenceModeBox) {
            switch (getReferenceMode()) {
                case OUTGOING:
                    return "This view mode of the references view shows trees of outgoing references "
                            + "from the single instances in the current object set. "
                            + "You can navigate to other instances in the reference tree.";
                case INCOMING:
                    return "This view mode of the references view shows trees of incoming references "
                            + "towards the single instances in the current object set. "
                            + "You can find the path to garbage collector views and navigate to other instances "
                            + "in the reference tree.";
                case CUMULATED_OUT:
                    return "This view mode of the references view shows a tree of all outgoing references, "
                            + "cumulated for the current object set. "
                            + "You can navigate to referenced objects based on the type of reference.";
                case CUMULATED_IN:
                    return "This view mode of the references view shows a tree of all incoming references, "
                            + "cumulated for the current object set. "
                            + "You can navigate to referenced objects or reference holders based on the type of reference.";
            }
            // Reached only for a reference kind without a case above, so a new ReferenceKind
            // constant needs a text here.
            throw new RuntimeException(getReferenceMode().toString());
        } else if (source == inspectionsButton) {
            return "The inspections view allows you to filter objects according to a set of pre-defined "
                   + "inspections or custom filters defined by Java code snippets that are directly entered "
                   + "in the ZendeNo GUI.";
        } else if (source == timeButton) {
            return "The time view shows a time-resolved histogram of all recorded objects in the current object "
                   + "set. You can select a time range and drill down to the selected objects.";
        } else {
            // Any other component gets empty text. The references and allocations buttons never
            // arrive here, because positionHint swaps them for their combos first.
            return "";
        }
    }

    private JLabel createIconLabel(ViewModel view) {
        JLabel label = new JLabel();
        // The action's SMALL_ICON value must be an Icon or null; null leaves the label empty.
        label.setIcon((Icon) view.getValue(Action.SMALL_ICON));
        return label;
    }
}

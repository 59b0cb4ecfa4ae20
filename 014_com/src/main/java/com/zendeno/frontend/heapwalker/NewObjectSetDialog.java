/*
 * Modal dialog that asks which view a new object set opens in. A radio group over the ViewType
 * values picks the view, and two combo boxes pick the allocations mode and the reference query.
 * Radio and combo events come back to actionPerformed, which enables only the combo of the chosen
 * type, moves an elbow arrow from the first radio button to the chosen control, and shows a
 * matching hint text. updateSelectedView stores the ObjectSetView action for the chosen type,
 * which is read back through getSelectedView, and clearSelectedView resets it to null.
 * createComponents must run before bindListeners and createViewChooserPanel, because both read the
 * fields it sets.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.ElbowLine;
import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.ui.common.dialogs.BaseDialog;
import com.zendeno.frontend.ui.heapwalker.objectset.ObjectSetView;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.ui.heapwalker.views.allocations.AllocationTreeNode;
import com.zendeno.frontend.pathtogc.ReferenceQuery;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class NewObjectSetDialog extends BaseDialog
{
    public static final String REFERENCES_VIEW_NAME = "referencesView";
    public static final String ALLOCATIONS_VIEW_NAME = "allocationsView";

    private static final int DEFAULT_WIDTH = 500;
    /**
     * Row count that the arrow and hint span: the six radio rows plus the two combo rows under the
     * Allocations and References buttons.
     */
    private static final int SPAN_ROWS = 8;
    private ObjectSetView objectSet;
    private PlainTextArea infoLabel;
    private RadioButtonGroup<ViewType> viewSelector;
    private JComboBox<AllocationTreeNode> allocationsBox;
    private JComboBox<ReferenceQuery> referencesBox;
    private ElbowLine arrowPanel;
    private PlainTextArea hintLabel;
    /**
     * Action for the chosen view; updateSelectedView sets it, and it is null before that runs or
     * after clearSelectedView.
     */
    private ViewAction selectedView;
    private JCheckBox doNotShowAgain;

    public NewObjectSetDialog(ObjectSetView objectSet)
    {
        // The frame is cast to SessionFrame, so an object set whose context frame is of another
        // type fails here with ClassCastException.
        super((SessionFrame) objectSet.getContext().getFrame());
        this.objectSet = objectSet;
        initDialog((SessionFrame) objectSet.getContext().getFrame(), "New Object Set");
    }

    public ViewAction getSelectedView()
    {
        return selectedView;
    }

    public void selectReferencesView(ReferenceQuery type)
    {
        referencesBox.setSelectedItem(type);
    }

    public ReferenceQuery getSelectedReferencesView()
    {
        return (ReferenceQuery) referencesBox.getSelectedItem();
    }

    public void selectAllocationsView(AllocationTreeNode type)
    {
        allocationsBox.setSelectedItem(type);
    }

    public AllocationTreeNode getSelectedAllocationsView()
    {
        return (AllocationTreeNode) allocationsBox.getSelectedItem();
    }

    /**
     * A null argument fails with NullPointerException in replace. The non-breaking space keeps a
     * bracketed blank from being split by line wrapping.
     */
    public void setInfoText(String infoText)
    {
        // Spaces inside "[ ]" are replaced by non-breaking spaces.
        infoText = infoText.replace("[ ]", "[\u00A0]");
        infoLabel.setText(infoText);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Radio and combo events only redraw the arrow, the hint and the combo states; events from
        // any other source go to BaseDialog.
        if (viewSelector.containsSource(source) || source == allocationsBox || source == referencesBox) {
            updatePositions();
            updateComboEnabledState();
        }
        else {
            super.actionPerformed(e);
        }
    }

    private void updateComboEnabledState()
    {
        // At most one combo is enabled, the one whose radio button is selected; for Classes,
        // Biggest objects, Time and Inspections both are disabled.
        referencesBox.setEnabled(viewSelector.isSelected(ViewType.REFERENCES));
        allocationsBox.setEnabled(viewSelector.isSelected(ViewType.ALLOCATIONS));
    }

    public void selectView(ViewAction viewAction)
    {
        viewSelector.setSelected(ViewType.fromView(viewAction));
        // Each call clears the checkbox, so a reused dialog starts unticked; fromView falls back
        // to CLASSES for a null or unmatched action.
        doNotShowAgain.setSelected(false);
        updateComboEnabledState();
    }

    public boolean isDoNotShowAgainSelected()
    {
        return doNotShowAgain.isSelected();
    }

    @Override
    protected int getMaximumWidth()
    {
        return -1;
    }

    @Override
    protected int getPreferredWidth()
    {
        // macOS gets 540 pixels and other systems get 500.
        return InstallerUtil.isMacOS() ? DEFAULT_WIDTH + 40 : DEFAULT_WIDTH;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        infoLabel = new PlainTextArea();
        infoLabel.setTextStyle(1);
        viewSelector = new RadioButtonGroup<ViewType>(ViewType.values());
        referencesBox = new GenericComboBox<ReferenceQuery>(ReferenceQuery.values());
        referencesBox.setName(REFERENCES_VIEW_NAME);
        allocationsBox = new GenericComboBox<AllocationTreeNode>(AllocationTreeNode.values());
        allocationsBox.setName(ALLOCATIONS_VIEW_NAME);
        arrowPanel = new ElbowLine(1);
        // The fixed 50 by 50 size keeps the arrow column narrow; its height comes from spanning
        // rows in the chooser panel.
        Dimension smallDimension = new Dimension(50, 50);
        arrowPanel.setPreferredSize(smallDimension);
        arrowPanel.setMinimumSize(smallDimension);
        hintLabel = new PlainTextArea();
        doNotShowAgain = new JCheckBox("Do not show this dialog again");
        // This call comes last because it needs the radio group and both combos; it sets the
        // combos' first enabled state from whatever the group selects at creation.
        updateComboEnabledState();
    }

    @Override
    protected void bindListeners()
    {
        super.bindListeners();
        viewSelector.addActionListener(this);
        referencesBox.addActionListener(this);
        allocationsBox.addActionListener(this);
        addWindowComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent e)
            {
                // Component y and height are only set once the dialog is laid out, so the arrow is
                // first placed here, when the window is shown.
                getInitialFocusComponent().requestFocus();
                updatePositions();
            }
        });
    }

    @Override
    protected boolean isModal()
    {
        return true;
    }

    @Override
    protected JPanel createInfoPanel()
    {
        JPanel panel = new JPanel(new MigLayout("", "[grow, fill]", "[]"));
        panel.add(infoLabel);
        return panel;
    }

    @Override
    protected JComponent createViewChooserPanel()
    {
        // Four columns: radio button, view icon, arrow, and the hint text, which takes the spare
        // width.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][][][grow]"));
        JLabel headerLabel = new JLabel("Please choose the initial view for the object set:");
        panel.add(headerLabel, "spanx, wrap unrel");
        String rbConstraints = "newline, gapleft unrel";
        // Combos span the radio and icon columns and sit one Dimens.INDENT further right than the
        // radio buttons.
        String comboConstraints = "newline, spanx 2, growx, gapleft (unrel +" + Dimens.INDENT + ")";
        String iconConstraints = "align right";
        panel.add(viewSelector.getButton(ViewType.CLASSES), rbConstraints);
        panel.add(createIconLabel(objectSet.getClassesAction()), iconConstraints);
        // The arrow is added on the Classes row and spans SPAN_ROWS rows, so it and the hint cover
        // every radio and combo row; the start of 10 and end of 30 hold until updatePositions
        // runs.
        panel.add(arrowPanel, "growy, spany " + SPAN_ROWS);
        arrowPanel.setStart(10);
        arrowPanel.setEnd(30);
        panel.add(hintLabel, "grow, spany " + SPAN_ROWS);
        panel.add(viewSelector.getButton(ViewType.ALLOCATIONS), rbConstraints);
        panel.add(createIconLabel(objectSet.getAllocationsAction()), iconConstraints);
        panel.add(allocationsBox, comboConstraints);
        panel.add(viewSelector.getButton(ViewType.BIGGEST_OBJECTS), rbConstraints);
        panel.add(createIconLabel(objectSet.getBiggestObjectsAction()), iconConstraints);
        panel.add(viewSelector.getButton(ViewType.REFERENCES), rbConstraints);
        panel.add(createIconLabel(objectSet.getReferencesAction()), iconConstraints);
        panel.add(referencesBox, comboConstraints);
        panel.add(viewSelector.getButton(ViewType.TIME), rbConstraints);
        panel.add(createIconLabel(objectSet.getTimeAction()), iconConstraints);
        panel.add(viewSelector.getButton(ViewType.INSPECTIONS), rbConstraints);
        panel.add(createIconLabel(objectSet.getInspectionsAction()), iconConstraints);
        panel.add(doNotShowAgain, "newline para, spanx, align right");
        return panel;
    }

    @Override
    protected String getHelpKey()
    {
        return "";
    }

    @Override
    protected boolean isAutoSized()
    {
        return false;
    }

    @Override
    protected boolean updateSelectedView()
    {
        // A null selection throws NullPointerException at this switch.
        switch (viewSelector.getSelected()) {
            case CLASSES:
                selectedView = objectSet.getClassesAction();
                break;
            case ALLOCATIONS:
                selectedView = objectSet.getAllocationsAction();
                break;
            case BIGGEST_OBJECTS:
                selectedView = objectSet.getBiggestObjectsAction();
                break;
            case REFERENCES:
                selectedView = objectSet.getReferencesAction();
                break;
            case TIME:
                selectedView = objectSet.getTimeAction();
                break;
            case INSPECTIONS:
                selectedView = objectSet.getInspectionsAction();
                break;
        }
        return true;
    }

    @Override
    protected boolean clearSelectedView()
    {
        selectedView = null;
        return true;
    }

    private void updatePositions()
    {
        ViewType currentViewType = viewSelector.getSelected();
        JComponent viewSelectorCombo;
        if (currentViewType == ViewType.REFERENCES) {
            viewSelectorCombo = referencesBox;
        }
        else if (currentViewType == ViewType.ALLOCATIONS) {
            viewSelectorCombo = allocationsBox;
        }
        else {
            // For the other four types the arrow points at the selected radio button itself.
            viewSelectorCombo = viewSelector.getSelectedButton();
        }
        JRadioButton firstRb = (JRadioButton) viewSelector.getButtons().iterator().next();
        // offset is the first button's y minus its height plus one, so the end always comes out as
        // that button's height minus one, whatever its y. Example: a button at y 30 with height 20
        // gives offset 11 and end 19, and a combo at y 110 with height 24 gives start 110 - 12 -
        // 11 = 87.
        int offset = firstRb.getY() - firstRb.getHeight() + 1;
        arrowPanel.setEnd(firstRb.getY() - offset);
        arrowPanel.setStart(viewSelectorCombo.getY() - viewSelectorCombo.getHeight()/2 - offset);
        hintLabel.setText(describeView(currentViewType));
    }

    private String describeView(ViewType viewType)
    {
        if (viewType == ViewType.CLASSES) {
            return "The classes view shows all classes that occur in the current object set. You can then further drill down to single " +
                    "classes.";
        }
        else if (viewType == ViewType.ALLOCATIONS) {
            // The hint depends on the chosen allocation mode; a mode not listed throws
            // RuntimeException naming it, and a null selection fails at the switch with
            // NullPointerException.
            switch (getSelectedAllocationsView()) {
                case TREE:
                    return "This view mode of the allocations view shows a call tree with all allocation spots of the objects " +
                            "in the current object set. You can then drill down to single allocation spots.";
                case CUMULATED_TREE:
                    return "This view mode of the allocations view shows a call tree with all allocation spots of the objects " +
                            "in the current object set, cumulated for a descendant nodes. You can then drill down to single " +
                            "cumulated allocation spots.";
                case TREE_MAP:
                    return "This view mode of the allocations view shows a tree map with all allocation spots of the objects " +
                            "in the current object set. You can then drill down to single allocation spots.";
                case HOTSPOTS:
                    return "This view mode of the allocations view shows a list of allocation hot spots of the objects " +
                            "in the current object set. You can then drill down to single allocation hot spots.";
                default:
                    throw new RuntimeException(getSelectedAllocationsView().toString());
            }
        }
        else if (viewType == ViewType.BIGGEST_OBJECTS) {
            return "The biggest objects view shows the objects with the largest retained size and the reference tree of retained objects " +
                    "(\"dominator tree\"). You can then select single objects and use the reference graph to find the path to a garbage " +
                    "collector root.";
        }
        else if (viewType == ViewType.REFERENCES) {
            // The reference hint comes from the selected query's own description.
            return getSelectedReferencesView().getDescription();
        }
        else if (viewType == ViewType.INSPECTIONS) {
            return "The inspections view allows you to filter objects according to a set of pre-defined inspections or " +
                    "custom filters defined by Java code snippets that are directly entered in the ZendeNo GUI.";
        }
        else if (viewType == ViewType.TIME) {
            return "The time view shows a time-resolved histogram of all recorded objects in the current object set. You can select " +
                    "a time range and drill down to the selected objects.";
        }
        else {
            // Reached only for a type not tested above, such as a null selection, and gives an
            // empty hint.
            return "";
        }
    }

    private JLabel createIconLabel(ViewAction view)
    {
        JLabel label = new JLabel();
        // Uses the action's small icon, so each radio row shows the same icon as its view's
        // action; an action without one gives an empty label.
        label.setIcon((Icon) view.getValue(Action.SMALL_ICON));
        return label;
    }
}

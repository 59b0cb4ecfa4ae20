/*
 * Dialog for choosing the initial view of a new heap walker object set. It offers a radio group
 * over all HeapWalkerViewType constants, combos for the allocations and references view modes, an
 * arrow indicator and description label that explain the current choice, and a "do not show again"
 * check box. Events from the group and the combos refresh both the hint and the combos' enabled
 * states. applySelection maps the chosen type to the matching view of the ObjectSetViews given to
 * the constructor, and callers read that view through getSelectedView.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.ArrowIndicator;
import com.welneria.framework.gui.DescriptionLabel;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.MessageArea;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.ViewTypeGroup;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.gui.common.dialogs.BaseDialog;
import com.zendeno.frontend.gui.heapwalker.objectset.ObjectSetViews;
import com.zendeno.frontend.references.ReferencesViewType;
import com.zendeno.frontend.gui.heapwalker.viewtypes.allocations.AllocationsViewType;
import com.zendeno.frontend.gui.heapwalker.objectset.views.ObjectSetView;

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

public class NewObjectSetPanel extends BaseDialog
{
    
    
    /**
     * Creates every control that createMainPanel places. The arrow indicator gets the same 50 by
     * 50 preferred and minimum size, so the layout cannot shrink it below that.
     * updateEnabledStates runs last, so the combos start in the state the group reports for their
     * view types.
     */
    @Override protected void initComponents()
    {
        super.initComponents();

        messageLabel = new MessageArea();
        messageLabel.setColumns(1);

        viewTypeGroup = new ViewTypeGroup<HeapWalkerViewType>(HeapWalkerViewType.values());
        referencesCombo = new EnumComboBox<ReferencesViewType>(ReferencesViewType.values());
        referencesCombo.setName(REFERENCES_VIEW_NAME);
        allocationsCombo = new EnumComboBox<AllocationsViewType>(AllocationsViewType.values());
        allocationsCombo.setName(ALLOCATIONS_VIEW_NAME);
        arrowIndicator = new ArrowIndicator(1);
        Dimension d = new Dimension(50, 50);
        arrowIndicator.setPreferredSize(d);
        arrowIndicator.setMinimumSize(d);
        descriptionLabel = new DescriptionLabel();
        dontShowAgainBox = new JCheckBox(FrontendMessages.getMessage("do.not.show.dialog.again.checkbox"));


        updateEnabledStates();
    }


    @Override protected void addListeners()
    {
        super.addListeners();
        viewTypeGroup.addActionListener(this);
        referencesCombo.addActionListener(this);
        allocationsCombo.addActionListener(this);
        // The hint is recomputed once the dialog is shown because updateHintLayout reads the
        // on-screen positions of buttons and fields, which only mean something after layout has
        // placed them.
        addListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent e)
            {
                getFocusTarget().requestFocus();
                updateHintLayout();
            }
        });
    }


    /**
     * Null until applySelection has run, and null again after clearSelection.
     */
    public ObjectSetView getSelectedView()
    {
        return selectedView;
    }


    public void setReferencesSelection(ReferencesViewType t)
    {
        referencesCombo.setSelectedItem(t);
    }


    public ReferencesViewType getReferencesSelection()
    {
        return (ReferencesViewType) referencesCombo.getSelectedItem();
    }
    
    
    public void setAllocationsSelection(AllocationsViewType t)
    {
        allocationsCombo.setSelectedItem(t);
    }


    public AllocationsViewType getAllocationsSelection()
    {
        return (AllocationsViewType) allocationsCombo.getSelectedItem();
    }


    /**
     * U+00A0 is a no-break space, so text wrapping cannot split a "[ ]" pair; text must not be
     * null, since replace is called on it.
     */
    public void setMessageText(String text)
    {
        messageLabel.setText(text.replace("[ ]", "[\u00A0]"));
    }


    @Override public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Only events from the radio group or either combo are handled here; events from any other
        // source go to BaseDialog.
        if (viewTypeGroup.contains(source) || source == allocationsCombo || source == referencesCombo ) {
            updateHintLayout();
            updateEnabledStates();
        } else
            super.actionPerformed(e);
    }


    /**
     * Each combo's enabled state follows what the radio group reports for its view type:
     * REFERENCES for the references combo and ALLOCATIONS for the allocations combo. This runs
     * after initialization, after each handled event and from setSelectedView.
     */
    private void updateEnabledStates()
    {
        referencesCombo.setEnabled(viewTypeGroup.isEnabledFor(HeapWalkerViewType.REFERENCES));
        allocationsCombo.setEnabled(viewTypeGroup.isEnabledFor(HeapWalkerViewType.ALLOCATIONS));
    }


    /**
     * Selects the radio button that belongs to <code>view</code>
     * and clears the "do not show again" check box.
     */
    public void setSelectedView(ObjectSetView view)
    {
        viewTypeGroup.select(HeapWalkerViewType.forView(view));
        dontShowAgainBox.setSelected(false);
        updateEnabledStates();
    }


    public boolean isDoNotShowAgainSelected()
    {
        return dontShowAgainBox.isSelected();
    }


    /**
     * Points the arrow from the first radio button to the control that belongs to the selected
     * type, then sets the description text. That control is the mode combo for REFERENCES and
     * ALLOCATIONS and the selected radio component otherwise.
     */
    private void updateHintLayout()
    {
        HeapWalkerViewType viewType = viewTypeGroup.getSelected();
        JComponent viewTypeField;
        if (viewType == HeapWalkerViewType.REFERENCES)
            viewTypeField = referencesCombo;
        else if (viewType == HeapWalkerViewType.ALLOCATIONS)
            viewTypeField = allocationsCombo;
        else
            viewTypeField = viewTypeGroup.getSelectedComponent();
        // The group must hold at least one button, since iterator().next() throws on an empty
        // collection.
        JRadioButton firstButton = (JRadioButton) viewTypeGroup.getButtons().iterator().next();
        // Offsets are measured from a point height minus one above the first button's top. For a
        // button at y 30 with height 20, offset is 11 and the lower offset is 19. A combo at y 100
        // with height 24 then gives an upper offset of 100 - 12 - 11 = 77.
        int offset = firstButton.getY() - firstButton.getHeight() + 1;
        arrowIndicator.setLowerOffset(firstButton.getY() - offset);
        arrowIndicator.setUpperOffset(viewTypeField.getY() - viewTypeField.getHeight() / 2 - offset);
        descriptionLabel.setText(describeView(viewType));
    }


    /**
     * Each fixed type has a message key and an English text handed to FrontendMessages.getText.
     * For ALLOCATIONS and REFERENCES, the text depends on the mode currently selected in the
     * matching combo.
     */
    private String describeView(HeapWalkerViewType t)
    {
        if (t == HeapWalkerViewType.CLASSES) {
            return FrontendMessages.getText("heapwalker.view.change.classes", 
                    "The classes view shows all classes that occur in the current object set. " +
                    "You can then further drill down to single classes.");
        } else if (t == HeapWalkerViewType.ALLOCATIONS) {
            // The allocations combo must have a selection, because switching on null throws a
            // NullPointerException; a mode other than the three handled throws a RuntimeException
            // carrying the mode's name.
            switch (getAllocationsSelection()) {
                case TREE:
                    return FrontendMessages.getText("heapwalker.view.change.alloc.tree", 
                            "This view mode of the allocations view shows a call tree with all allocation spots of the objects " +
                            "in the current object set. You can then drill down to single allocation spots.");
                case HOTSPOTS:
                    return FrontendMessages.getText("heapwalker.view.change.alloc.hot.spots", 
                            "This view mode of the allocations view shows a list of allocation hot spots " +
                            "of the objects in the current object set. You can then drill down to single " +
                            "allocation hot spots.");
                case CUMULATED_TREE:
                    return FrontendMessages.getText("heapwalker.view.change.alloc.cumulated.tree", 
                            "This view mode of the allocations view shows a call tree with all allocation spots " +
                            "of the objects in the current object set, cumulated for a descendant nodes. " +
                            "You can then drill down to single cumulated allocation spots.");
                default: throw new RuntimeException(getAllocationsSelection().toString());
            }
        } else if (t == HeapWalkerViewType.BIGGEST_OBJECTS) {
            return FrontendMessages.getText("heapwalker.view.change.biggest.objects", 
                    "The biggest objects view shows the objects with the largest retained size and the reference tree " +
                    "of retained objects (\"dominator tree\"). You can then select single " +
                    "objects and use the reference graph to find the path to a garbage collector root.");
        } else if (t == HeapWalkerViewType.REFERENCES) {
            // The references text comes from the selected ReferencesViewType's own getDescription,
            // so this combo also needs a selection.
            return getReferencesSelection().getDescription();
        } else if (t == HeapWalkerViewType.INSPECTIONS) {
            return FrontendMessages.getText("heapwalker.view.change.inspections", 
                    "The inspections view allows you to filter objects according to a set of pre-defined " +
                    "inspections or custom filters defined by Java code snippets that are directly entered in the ZendeNo GUI.");
        } else if (t == HeapWalkerViewType.TIME) {
            return FrontendMessages.getText("heapwalker.view.change.time", 
                    "The time view shows a time-resolved histogram of all recorded objects in the " +
                    "current object set. You can select a time range and drill down to the selected objects.");
        } else {
            // Reached only for a null type, since all six constants are handled above.
            return "";
        }
    }


    public static final String REFERENCES_VIEW_NAME = "referencesView";
    public static final String ALLOCATIONS_VIEW_NAME = "allocationsView";


    /**
     * Create the label panel for this dialog.
     */
    @Override protected JPanel createMessagePanel()
    {
        // One growing, filling column, so the message area takes the panel's full width.
        JPanel result = new JPanel(new MigLayout("", "[grow, fill]", "[]"));
        result.add(messageLabel);
        return result;
    }


    @Override protected boolean isOkEnabled()
    {
        return true;
    }


    @Override protected boolean isHelpEnabled()
    {
        return false;
    }


    @Override protected String getHelpText()
    {
        return "";
    }


    /**
     * Shows the icon the view stores under Action.SMALL_ICON; that value must be an Icon or null,
     * or the cast throws.
     */
    private JLabel createIconLabel(ObjectSetView view)
    {
        JLabel result = new JLabel();
        result.setIcon((Icon) view.getValue(Action.SMALL_ICON));
        return result;
    }


    @Override protected JComponent createMainPanel()
    {
        // Four columns: radio button, view icon, arrow indicator, and a growing column for the
        // description label.
        JPanel result = new JPanel(new MigLayout("insets 0", "[][][][grow]"));
        result.add(new JLabel(FrontendMessages.getMessage("initial.view.for.object.set.label")), "spanx, wrap unrel");
        String triggerColumn = "newline, gapleft unrel";
        // Mode combos start on a new row and span the first two columns, indented by an unrelated
        // gap plus one radio button width so they line up under the radio text.
        String fieldColumn = "newline, spanx 2, growx, gapleft (unrel +" + UiConstants.radioButtonWidth + ")";
        String iconColumn = "align right";
        result.add(viewTypeGroup.createLabel(HeapWalkerViewType.CLASSES), triggerColumn);
        result.add(createIconLabel(objectSet.classesView()), iconColumn);
        // The arrow and the description both sit in the Classes row and span ROW_SPAN rows, so
        // they stand beside every radio and combo row below it.
        result.add(arrowIndicator, "growy, spany " + ROW_SPAN);
        // Placeholder offsets, used until updateHintLayout recomputes them from real positions
        // when the dialog is shown.
        arrowIndicator.setUpperOffset(10);
        arrowIndicator.setLowerOffset(30);
        result.add(descriptionLabel, "grow, spany " + ROW_SPAN);
        result.add(viewTypeGroup.createLabel(HeapWalkerViewType.ALLOCATIONS), triggerColumn);
        result.add(createIconLabel(objectSet.allocationsView()), iconColumn);
        result.add(allocationsCombo, fieldColumn);
        result.add(viewTypeGroup.createLabel(HeapWalkerViewType.BIGGEST_OBJECTS), triggerColumn);
        result.add(createIconLabel(objectSet.biggestObjectsView()), iconColumn);
        result.add(viewTypeGroup.createLabel(HeapWalkerViewType.REFERENCES), triggerColumn);
        result.add(createIconLabel(objectSet.referencesView()), iconColumn);
        result.add(referencesCombo, fieldColumn);
        result.add(viewTypeGroup.createLabel(HeapWalkerViewType.TIME), triggerColumn);
        result.add(createIconLabel(objectSet.timeView()), iconColumn);
        result.add(viewTypeGroup.createLabel(HeapWalkerViewType.INSPECTIONS), triggerColumn);
        result.add(createIconLabel(objectSet.inspectionsView()), iconColumn);
        result.add(dontShowAgainBox, "newline para, spanx, align right");
        return result;
    }


    /**
     * Eight rows: one for each of the six view types plus the two combo rows, covering Classes
     * through Inspections.
     */
    private static final int ROW_SPAN = 8;


    /**
     * Maps the selected type to the matching view from the object set and always returns true; a
     * type must be selected, since switching on null throws.
     */
    @Override protected boolean applySelection()
    {
        switch (viewTypeGroup.getSelected()) {
            case CLASSES:
                selectedView = objectSet.classesView();
                break;
            case ALLOCATIONS:
                selectedView = objectSet.allocationsView();
                break;
            case BIGGEST_OBJECTS:
                selectedView = objectSet.biggestObjectsView();
                break;
            case REFERENCES:
                selectedView = objectSet.referencesView();
                break;
            case TIME:
                selectedView = objectSet.timeView();
                break;
            case INSPECTIONS:
                selectedView = objectSet.inspectionsView();
        }
        return true;
    }


    /**
     * Drops any earlier choice, so getSelectedView returns null afterwards.
     */
    @Override protected boolean clearSelection()
    {
        selectedView = null;
        return true;
    }


    private ObjectSetViews objectSet;
    private MessageArea messageLabel;
    private ViewTypeGroup<HeapWalkerViewType> viewTypeGroup;
    private JComboBox<AllocationsViewType> allocationsCombo;
    private JComboBox<ReferencesViewType> referencesCombo;
    private ArrowIndicator arrowIndicator;
    private DescriptionLabel descriptionLabel;
    private ObjectSetView selectedView;

    private JCheckBox dontShowAgainBox;


    private static final int DEFAULT_WIDTH = 600;


    /**
     * The owner's main window, cast to MainWindow, serves as the dialog parent and is passed to
     * initDialog. objectSet is stored before initDialog runs, so any panel-building method called
     * from there already sees it.
     */
    public NewObjectSetPanel(ObjectSetViews objectSet)
    {
        super((MainWindow) objectSet.getOwner().getMainWindow());
        this.objectSet = objectSet;
        initDialog((MainWindow) objectSet.getOwner().getMainWindow(), FrontendMessages.getMessage("new.object.set.title"));
    }
    

    @Override protected int getPreferredHeight()
    {
        return -1;
    }


    @Override protected int getPreferredWidth()
    {
        return DEFAULT_WIDTH;
    }

}

/*
 * Builds a panel that asks which view a new object set should open in. It shows one radio button
 * per ViewType, each beside its tab's icon, plus combo boxes for the allocations and references
 * sub-modes and an elbow line leading to an HTML hint about the current choice. Events from the
 * radio group or either combo go through actionPerformed, which moves the pointer, rewrites the
 * hint and sets the combos' enabled state. prepareCurrentView turns the selected constant into one
 * of the model's six tabs and stores it for getCurrentView, and clearCurrentView resets it to
 * null. selectView preselects the constant matching an existing view action, and the getters
 * expose the chosen sub-modes and the do-not-show-again flag.
 */
package com.zendeno.frontend.heap.selection;

import com.welneria.framework.gui.ElbowLineComponent;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.allocation.view.AllocationViewType;
import com.zendeno.frontend.references.view.ReferenceViewType;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.table.bar.TitledActionPanel;

import java.awt.Dimension;
import java.awt.EventQueue;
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

public class NewObjectSetDialog extends TitledActionPanel {
    /**
     * Component names that createControls gives the references and allocations combo boxes.
     */
    public final static String REFERENCES_VIEW_NAME = "referencesView"; //$NON-NLS-1$
    public final static String ALLOCATIONS_VIEW_NAME = "allocationsView"; //$NON-NLS-1$

    /**
     * Fixed width reported by getDefaultWidth, while getDefaultHeight reports -1 instead of a
     * size.
     */
    private static final int PREFERRED_WIDTH = 600;
    /**
     * Rows spanned by the pointer and hint, one per entry from the CLASSES row down: CLASSES,
     * ALLOCATIONS, allocations combo, BIGGEST_OBJECTS, REFERENCES, references combo, TIME and
     * INSPECTIONS make 8.
     */
    private static final int SPAN_ROWS = 8;

    private ProfileView model;
    private MessageLabel descriptionLabel;
    private EnumRadioButtonGroup<ViewType> viewSelector;
    private JComboBox<AllocationViewType> allocationsCombo;
    private JComboBox<ReferenceViewType> referencesCombo;
    private ElbowLineComponent pointer;
    private HtmlLabel hintLabel;
    /**
     * Tab chosen by prepareCurrentView; null at first and again after clearCurrentView.
     */
    private ViewAction currentView;
    private JCheckBox doNotShowAgainBox;

    public NewObjectSetDialog(ProfileView model) {
        // The model's frame context must be a FrontendContext, otherwise both casts throw
        // ClassCastException.
        super((FrontendContext) model.getFrame().getContext());

        // createContent and createIconLabel dereference model, so it has to be set before any call
        // that builds the content.
        this.model = model;
        initialize((FrontendContext) model.getFrame().getContext(), HeapWalkerMessages.getString("new.object.set.title")); //$NON-NLS-1$
    }

    public ViewAction getCurrentView() {
        return currentView;
    }

    public void setReferencesType(ReferenceViewType type) {
        // JComboBox fires an action event from setSelectedItem, so once bindEvents has registered
        // this panel, the hint and enabled state refresh as well.
        referencesCombo.setSelectedItem(type);
    }

    public ReferenceViewType getReferencesType() {
        return (ReferenceViewType) referencesCombo.getSelectedItem();
    }

    public void setAllocationType(AllocationViewType type) {
        allocationsCombo.setSelectedItem(type);
    }

    public AllocationViewType getAllocationType() {
        return (AllocationViewType) allocationsCombo.getSelectedItem();
    }

    public void setInfoText(String text) {
        // Swaps the space inside "[ ]" for a non-breaking space, so the bracket pair is not split
        // across lines. A null text throws NullPointerException.
        descriptionLabel.setText(text.replace("[ ]", "[\u00A0]")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only the radio buttons and the two combos trigger the hint refresh; every other event
        // source goes to the superclass handling.
        if (viewSelector.isButtonSource(source) || source == allocationsCombo || source == referencesCombo) {
            updateHintPosition();
            updateEnabledState();
        }
        else {
            super.actionPerformed(e);
        }
    }

    private void updateEnabledState() {
        // Each combo's enabled state comes from the radio group's isSelectable answer for the view
        // that owns it.
        referencesCombo.setEnabled(viewSelector.isSelectable(ViewType.REFERENCES));
        allocationsCombo.setEnabled(viewSelector.isSelectable(ViewType.ALLOCATIONS));
    }

    public void selectView(ViewAction view) {
        // A null or unrecognized view selects CLASSES through forView. Every call also clears the
        // do-not-show-again box, so an earlier tick does not carry over.
        viewSelector.setSelected(ViewType.forView(view));
        doNotShowAgainBox.setSelected(false);
        updateEnabledState();
    }

    public boolean isDoNotShowAgain() {
        return doNotShowAgainBox.isSelected();
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected int getDefaultWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected void createControls() {
        super.createControls();

        descriptionLabel = new MessageLabel();
        descriptionLabel.setup();

        viewSelector = new EnumRadioButtonGroup<ViewType>(ViewType.values());

        referencesCombo = new EnumComboBox<ReferenceViewType>(ReferenceViewType.values());
        referencesCombo.setName(REFERENCES_VIEW_NAME);

        allocationsCombo = new EnumComboBox<AllocationViewType>(AllocationViewType.values());
        allocationsCombo.setName(ALLOCATIONS_VIEW_NAME);

        // The pointer gets the same preferred and minimum size, so its column keeps its 50 pixel
        // width when space runs short.
        pointer = new ElbowLineComponent(1);
        Dimension pointerSize = new Dimension(50, 50);
        pointer.setPreferredSize(pointerSize);
        pointer.setMinimumSize(pointerSize);

        hintLabel = new HtmlLabel();

        doNotShowAgainBox = new JCheckBox(HeapWalkerMessages.getString("do.not.show.dialog.again.checkbox")); //$NON-NLS-1$

        // Runs last, because it touches the radio group and both combos, which must all exist by
        // then.
        updateEnabledState();
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        viewSelector.addActionListener(this);
        referencesCombo.addActionListener(this);
        allocationsCombo.addActionListener(this);

        // updateHintPosition reads component y positions, which only hold real values after
        // layout, so the pointer and hint are recomputed whenever the panel becomes visible.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                getFocusTarget().requestFocus();
                updateHintPosition();
            }
        });
    }

    @Override
    protected JPanel createDescriptionPanel() {
        // A single growing, filling column lets the description label take the full width of the
        // panel.
        JPanel panel = new JPanel(new MigLayout("", "[grow, fill]", "[]")); //$NON-NLS-1$ //$NON-NLS-2$

        panel.add(descriptionLabel);

        return panel;
    }

    @Override
    protected JComponent createContent() {
        // Columns are radio button, icon, pointer and a growing hint column.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][][][grow]")) { //$NON-NLS-1$ //$NON-NLS-2$

            @Override
            public void invalidate() {
                // Every invalidation of the content also queues an invalidation of the description
                // label on the event thread, after the current call returns, so the description is
                // laid out again along with the content.
                super.invalidate();
                EventQueue.invokeLater(() -> descriptionLabel.invalidate());
            }

        };

        String spanParam;
        spanParam = "spanx, wrap unrel"; //$NON-NLS-1$
        panel.add(new JLabel(HeapWalkerMessages.getString("initial.view.for.object.set.label")), spanParam); //$NON-NLS-1$

        String labelParam = "newline, gapleft unrel"; //$NON-NLS-1$
        // Starts a new row, spans the radio and icon columns, and indents by an unrelated gap plus
        // a radio button's width.
        String comboParam = "newline, spanx 2, growx, gapleft (unrel +" + ThemeColors.radioButtonWidth + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        String iconParam = "align right"; //$NON-NLS-1$

        panel.add(viewSelector.getButton(ViewType.CLASSES), labelParam);
        panel.add(createIconLabel(model.getFirstTab()), iconParam);

        // The pointer and hint are added in the CLASSES row after its icon, so they take columns
        // three and four for the next SPAN_ROWS rows. Later rows fill only the first two columns,
        // and the initial offsets are replaced by updateHintPosition.
        panel.add(pointer, "growy, spany " + SPAN_ROWS); //$NON-NLS-1$
        pointer.setStartOffset(10);
        pointer.setEndOffset(30);
        panel.add(hintLabel, "grow, spany " + SPAN_ROWS); //$NON-NLS-1$

        panel.add(viewSelector.getButton(ViewType.ALLOCATIONS), labelParam);
        panel.add(createIconLabel(model.getSecondTab()), iconParam);
        panel.add(allocationsCombo, comboParam);

        panel.add(viewSelector.getButton(ViewType.BIGGEST_OBJECTS), labelParam);
        panel.add(createIconLabel(model.getThirdTab()), iconParam);
        panel.add(viewSelector.getButton(ViewType.REFERENCES), labelParam);
        panel.add(createIconLabel(model.getFourthTab()), iconParam);

        panel.add(referencesCombo, comboParam);
        panel.add(viewSelector.getButton(ViewType.TIME), labelParam);
        panel.add(createIconLabel(model.getFifthTab()), iconParam);

        panel.add(viewSelector.getButton(ViewType.INSPECTIONS), labelParam);
        panel.add(createIconLabel(model.getSixthTab()), iconParam);

        panel.add(doNotShowAgainBox, "newline para, spanx, align right"); //$NON-NLS-1$

        return panel;
    }

    @Override
    protected String getTooltip() {
        return ""; //$NON-NLS-1$
    }

    @Override
    protected boolean hasTooltip() {
        return false;
    }

    @Override
    protected boolean prepareCurrentView() {
        // Uses the same tab pairing as the icons in createContent: first to CLASSES, second to
        // ALLOCATIONS, third to BIGGEST_OBJECTS, fourth to REFERENCES, fifth to TIME and sixth to
        // INSPECTIONS. It always reports success, and a null selection would make the enum switch
        // throw NullPointerException.
        switch (viewSelector.getSelected()) {
            case CLASSES:
                currentView = model.getFirstTab();
                break;
            case TIME:
                currentView = model.getFifthTab();
                break;
            case ALLOCATIONS:
                currentView = model.getSecondTab();
                break;
            case BIGGEST_OBJECTS:
                currentView = model.getThirdTab();
                break;
            case REFERENCES:
                currentView = model.getFourthTab();
                break;
            case INSPECTIONS:
                currentView = model.getSixthTab();
                break;
        }

        return true;
    }

    @Override
    protected boolean clearCurrentView() {
        currentView = null;
        return true;
    }

    // Points the elbow line from the first radio button to the component of the selected view
    private void updateHintPosition() {
        ViewType viewType = viewSelector.getSelected();
        JComponent component;
        // For the two views with a sub-mode, the pointer targets the combo box instead of the
        // radio button.
        if (viewType == ViewType.REFERENCES) {
            component = referencesCombo;
        }
        else if (viewType == ViewType.ALLOCATIONS) {
            component = allocationsCombo;
        }
        else {
            component = viewSelector.getSelectedComponent();
        }
        JRadioButton button = (JRadioButton) viewSelector.getButtons().iterator().next();
        // Offsets are measured from a point one button height above the first button. For a button
        // at y 40 and height 20, buttonY is 21 and the end offset is 19. A target at y 100 and
        // height 24 gives a start offset of 100 - 12 - 21 = 67.
        int buttonY = button.getY() - button.getHeight() + 1;
        pointer.setEndOffset(button.getY() - buttonY);
        pointer.setStartOffset(component.getY() - component.getHeight() / 2 - buttonY);
        hintLabel.setText(describeView(viewType));
    }

    private String describeView(ViewType viewType) {
        if (viewType == ViewType.CLASSES) {
            return HeapWalkerMessages.getHtml("heapwalker.view.change.classes", //$NON-NLS-1$
                "The classes view shows all classes that occur in the current object set. You can then further drill down to single classes."); //$NON-NLS-1$
        }
        else if (viewType == ViewType.ALLOCATIONS) {
            // The text depends on the allocation sub-mode. An AllocationViewType constant outside
            // the three cases throws a RuntimeException carrying its name.
            switch (getAllocationType()) {
                case TREE:
                    return HeapWalkerMessages.getHtml("heapwalker.view.change.alloc.tree", //$NON-NLS-1$
                        "This view mode of the allocations view shows a call tree with all allocation spots of the objects in the current object set. You can then drill down to single allocation spots."); //$NON-NLS-1$
                case CUMULATED_TREE:
                    return HeapWalkerMessages.getHtml("heapwalker.view.change.alloc.cumulated.tree", //$NON-NLS-1$
                        "This view mode of the allocations view shows a call tree with all allocation spots of the objects in the current object set, cumulated for a descendant nodes. You can then drill down to single cumulated allocation spots."); //$NON-NLS-1$
                case HOTSPOTS:
                    return HeapWalkerMessages.getHtml("heapwalker.view.change.alloc.hot.spots", //$NON-NLS-1$
                        "This view mode of the allocations view shows a list of allocation hot spots of the objects in the current object set. You can then drill down to single allocation hot spots."); //$NON-NLS-1$
                default:
                    throw new RuntimeException(getAllocationType().toString());
            }
        }
        else if (viewType == ViewType.BIGGEST_OBJECTS) {
            return HeapWalkerMessages.getHtml("heapwalker.view.change.biggest.objects", //$NON-NLS-1$
                "The biggest objects view shows the objects with the largest retained size and the reference tree of retained objects (\"dominator tree\"). You can then select single objects and use the reference graph to find the path to a garbage collector root."); //$NON-NLS-1$
        }
        else if (viewType == ViewType.REFERENCES) {
            // The references description comes from the ReferenceViewType constant itself rather
            // than from the message bundle.
            return getReferencesType().getDescription();
        }
        else if (viewType == ViewType.INSPECTIONS) {
            return HeapWalkerMessages.getHtml("heapwalker.view.change.inspections", //$NON-NLS-1$
                "The inspections view allows you to filter objects according to a set of pre-defined inspections or custom filters defined by Java code snippets that are directly entered in the ZendeNo GUI."); //$NON-NLS-1$
        }
        else if (viewType == ViewType.TIME) {
            return HeapWalkerMessages.getHtml("heapwalker.view.change.time", //$NON-NLS-1$
                "The time view shows a time-resolved histogram of all recorded objects in the current object set. You can select a time range and drill down to the selected objects."); //$NON-NLS-1$
        }
        else {
            // Any other value, null included, yields an empty hint.
            return ""; //$NON-NLS-1$
        }
    }

    private JLabel createIconLabel(ViewAction view) {
        JLabel label = new JLabel();
        // Reuses the tab action's small icon, so the icon next to each radio button matches the
        // view it opens.
        label.setIcon((Icon) view.getValue(Action.SMALL_ICON));
        return label;
    }

}

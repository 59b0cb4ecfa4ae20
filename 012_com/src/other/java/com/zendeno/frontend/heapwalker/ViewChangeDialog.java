/*
 * Dialog shown after a new object set is created that asks which view to open it in. Five radio
 * buttons in one group pick the view, each with an icon from the ViewContainerPanel beside it.
 * Picking a button puts its help text next to an arrow whose offsets follow that button's
 * position. On OK the selected button is turned into the matching HeapView, read through
 * getSelectedView, while a checkbox read through isSuppressed lets the user suppress the dialog.
 * selectView preselects a button and resets that checkbox.
 */
package com.zendeno.frontend.heapwalker;

import com.app.ui.ElbowConnector;
import com.app.ui.MessageLabel;
import com.app.ui.TreeValidatingPanel;
import com.zendeno.frontend.tables.OptionPanel;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.ui.heapwalker.heapview.views.AllocationsView;
import com.zendeno.frontend.ui.heapwalker.heapview.views.ClassesView;
import com.zendeno.frontend.ui.heapwalker.heapview.views.DataView;
import com.zendeno.frontend.ui.heapwalker.heapview.views.HeapView;
import com.zendeno.frontend.ui.heapwalker.heapview.views.ReferencesView;
import com.zendeno.frontend.ui.heapwalker.heapview.views.ResetMenuAction;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ViewChangeDialog extends OptionPanel {
    /**
     * Settings key handed to OptionPanel through getSettingsKey.
     */
    private static final String DIALOG_KEY = "zendeno.views.heapwalker.viewChangeDialog";

    /**
     * Client property key under which each radio button carries its help text; showHelpFor reads
     * it back as a String.
     */
    private static final String VIEW_HELP_KEY = "viewHelp";

    /**
     * Handed to OptionPanel as the default width.
     */
    private static final int DIALOG_WIDTH = 440;

    private ViewContainerPanel heapWalker;

    private MessageLabel heading;

    private JRadioButton classesButton;
    private JRadioButton allocationsButton;
    private JRadioButton referencesButton;
    private JRadioButton dataButton;
    private JRadioButton timeButton;
    private ButtonGroup viewGroup;

    private ElbowConnector helpArrow;
    private MessageLabel helpText;

    /**
     * Result of the dialog: onOk sets it, onCancel clears it, and it stays null until OK is
     * pressed.
     */
    private HeapView selectedView;
    private JCheckBox doNotShowAgain;

    public ViewChangeDialog(ViewContainerPanel heapWalker) {
        super(heapWalker.getController().getContext());
        this.heapWalker = heapWalker;
        initWithTitle(heapWalker.getController().getContext(), "New Object Set");
    }

    public HeapView getSelectedView() {
        return selectedView;
    }

    /**
     * The text is inserted as is into the heading sentence, so the caller supplies a phrase that
     * reads correctly after "It consists of".
     */
    public void showObjectSetCreated(String text) {
        heading.setText("A new object set has been created. It consists of " + text + ".");
    }

    /**
     * Radio button clicks only refresh the help text, since the button group handles the selection
     * itself. Any other event source goes to OptionPanel's handling.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == classesButton ||
                source == allocationsButton ||
                source == referencesButton ||
                source == dataButton ||
                source == timeButton) {
            showHelpFor((JRadioButton) source);
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Maps the view's type to its radio button and falls back to Classes for any type not listed.
     * It also unticks the checkbox on every call, so suppression must be chosen again each time.
     */
    public void selectView(HeapView view) {
        if (view instanceof ClassesView) {
            classesButton.setSelected(true);
        } else if (view instanceof AllocationsView) {
            allocationsButton.setSelected(true);
        } else if (view instanceof ReferencesView) {
            referencesButton.setSelected(true);
        } else if (view instanceof DataView) {
            dataButton.setSelected(true);
        } else if (view instanceof ResetMenuAction) {
            dataButton.setSelected(true);

        } else {
            classesButton.setSelected(true);
        }

        doNotShowAgain.setSelected(false);
    }

    public boolean isSuppressed() {
        return doNotShowAgain.isSelected();
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected int getDefaultWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();

        heading = new MessageLabel();
        heading.setStyle(Font.BOLD);

        classesButton = new JRadioButton("Classes");
        // Keeping the help text on the button itself means showHelpFor needs only the button to
        // find it.
        classesButton.putClientProperty(
                VIEW_HELP_KEY, "The classes view shows all classes that occur in the current object set. "
                + "You can then further drill down to a single class.");

        allocationsButton = new JRadioButton("Allocations");
        allocationsButton.putClientProperty(
                VIEW_HELP_KEY, "The allocations view show a call tree with all allocation spots of the "
                + "objects in the current object set. You can then drill down to a single allocation spot.");

        referencesButton = new JRadioButton("References");
        referencesButton.putClientProperty(
                VIEW_HELP_KEY, "The references view shows graphs of the single instances in the current "
                + "object set together with their outgoing and incoming references. You can find the path "
                + "to garbage collector views and navigate to other instances in the reference graph.");

        dataButton = new JRadioButton("Data");
        dataButton.putClientProperty(
                VIEW_HELP_KEY, "The data view shows the single instances in the current object set together "
                + "with all instance fields and class data. You can evaluate size and deep size of the instances "
                + "and drill down to a single object.");

        timeButton = new JRadioButton("Time");
        timeButton.putClientProperty(
                VIEW_HELP_KEY, "The time view shows a time-resolved histogram of all recorded objects in the "
                + "current object set. You can select a time range and drill down to the selected objects.");

        // Grouping makes the five buttons mutually exclusive; this method selects none of them.
        viewGroup = new ButtonGroup();
        viewGroup.add(classesButton);
        viewGroup.add(allocationsButton);
        viewGroup.add(referencesButton);
        viewGroup.add(dataButton);
        viewGroup.add(timeButton);

        // The arrow has a fixed 50 by 50 size; createContentPanel and showHelpFor set its offsets.
        helpArrow = new ElbowConnector(1);
        Dimension size = new Dimension(50, 50);
        helpArrow.setPreferredSize(size);
        helpArrow.setMinimumSize(size);

        helpText = new MessageLabel();
        doNotShowAgain = new JCheckBox("Do not show this dialog again");
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        classesButton.addActionListener(this);
        allocationsButton.addActionListener(this);
        referencesButton.addActionListener(this);
        dataButton.addActionListener(this);
        timeButton.addActionListener(this);

        // When the dialog appears, focus goes to OK and the help for the selected button is shown,
        // using button positions that layout has set by then. With no button selected, no help
        // text appears.
        addListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                getOkButton().requestFocus();

                if (classesButton.isSelected()) {
                    showHelpFor(classesButton);
                } else if (allocationsButton.isSelected()) {
                    showHelpFor(allocationsButton);
                } else if (referencesButton.isSelected()) {
                    showHelpFor(referencesButton);
                } else if (dataButton.isSelected()) {
                    showHelpFor(dataButton);
                } else if (timeButton.isSelected()) {
                    showHelpFor(timeButton);
                }
            }
        });
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel contentPanel = new TreeValidatingPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        contentPanel.add(heading, gbc);

        gbc.gridy++;
        gbc.insets.top = 10;
        gbc.insets.bottom = 10;
        contentPanel.add(new JLabel("Please choose the initial view for the object set:"), gbc);
        // The bottom inset goes back to zero, so only the prompt gets the extra gap below it.
        gbc.insets.bottom = 0;

        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.insets.top = 3;
        gbc.insets.left = 10;
        contentPanel.add(classesButton, gbc);
        gbc.gridy++;

        contentPanel.add(allocationsButton, gbc);
        gbc.gridy++;

        contentPanel.add(referencesButton, gbc);
        gbc.gridy++;

        contentPanel.add(dataButton, gbc);
        gbc.gridy++;

        contentPanel.add(timeButton, gbc);
        gbc.gridy++;

        // Row 7 is a filler that takes spare height below the five button rows, rows 2 to 6.
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.weighty = 1;
        contentPanel.add(new JPanel(), gbc);
        gbc.gridy++;

        gbc.fill = GridBagConstraints.NONE;
        gbc.weighty = 0;
        gbc.insets.left = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.EAST;
        contentPanel.add(doNotShowAgain, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.gridx = 1;
        // The checkbox sits in row 8, so subtracting 6 returns to row 2 and the five icon labels
        // in column 1 line up with the buttons.
        gbc.gridy -= 6;
        // Icon labels follow button order, Classes through Time, using the panel's export, filter,
        // search, sort and reset items; onOk maps the selected button to the item in the same row.
        contentPanel.add(createIconLabel(heapWalker.getExportItem()), gbc);
        gbc.gridy++;

        contentPanel.add(createIconLabel(heapWalker.getFilterItem()), gbc);
        gbc.gridy++;

        contentPanel.add(createIconLabel(heapWalker.getSearchItem()), gbc);
        gbc.gridy++;

        contentPanel.add(createIconLabel(heapWalker.getSortItem()), gbc);
        gbc.gridy++;

        contentPanel.add(createIconLabel(heapWalker.getResetItem()), gbc);

        gbc.gridx = 2;
        // After the last icon gridy is 6, so subtracting 4 returns to row 2. The arrow in column 2
        // and the help text in column 3 each span six rows, rows 2 through 7.
        gbc.gridy -= 4;
        gbc.gridheight = 6;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.weightx = 0;
        gbc.weighty = 1;
        gbc.insets.left = 5;
        contentPanel.add(helpArrow, gbc);
        // Initial offsets, which showHelpFor replaces once the dialog is shown.
        helpArrow.setFirstOffset(10);
        helpArrow.setSecondOffset(30);

        gbc.gridx = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        contentPanel.add(helpText, gbc);

        gbc.gridheight = 1;

        return contentPanel;
    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected String getSettingsKey() {
        return DIALOG_KEY;
    }

    @Override
    protected boolean isCancelEnabled() {
        return false;
    }

    /**
     * Checks the buttons in row order and stores the item shown beside the selected one. With no
     * button selected, selectedView keeps its earlier value. It always returns true.
     */
    @Override
    protected boolean onOk() {
        if (classesButton.isSelected()) {
            selectedView = heapWalker.getExportItem();
        } else if (allocationsButton.isSelected()) {
            selectedView = heapWalker.getFilterItem();
        } else if (referencesButton.isSelected()) {
            selectedView = heapWalker.getSearchItem();
        } else if (dataButton.isSelected()) {
            selectedView = heapWalker.getSortItem();
        } else if (timeButton.isSelected()) {
            selectedView = heapWalker.getResetItem();
        }

        return true;
    }

    /**
     * Clears the choice so callers see that no view was picked.
     */
    @Override
    protected boolean onCancel() {
        selectedView = null;
        return true;
    }

    /**
     * Both offsets are measured from top, one button height above the Classes button, so the
     * second offset always equals the Classes button's height. For example, with Classes at y 60
     * and height 20, top is 40 and the second offset is 20. For a button at y 120 with height 20,
     * baseline is 110 and the first offset is 70.
     */
    private void showHelpFor(JRadioButton button) {
        int baseline = button.getY() - button.getHeight() / 2;
        int top = classesButton.getY() - classesButton.getHeight();
        helpArrow.setSecondOffset(classesButton.getY() - top);
        helpArrow.setFirstOffset(baseline - top);
        helpText.setText((String) button.getClientProperty(VIEW_HELP_KEY));
    }

    /**
     * The label shows only the view's Action.SMALL_ICON value, with no text.
     */
    private JLabel createIconLabel(HeapView heapView) {
        JLabel label = new JLabel();
        label.setIcon((Icon) heapView.getValue(Action.SMALL_ICON));
        return label;
    }
}

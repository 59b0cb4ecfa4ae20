/*
 * Header panel of ClassTrackerView showing the object source, the liveness mode (only for recorded
 * objects) and a combo box of tracked items with add and remove buttons. refresh rebuilds the
 * labels and combo from the session's CustomView and then calls view.refreshView2. Adding or
 * removing edits both the combo and the configuration list, saves through ConfigStore and
 * refreshes the view too. Picking another combo entry calls refreshView2 so the graph switches to
 * that item's counter. The remove button stays disabled while the combo holds one item or none.
 */
package com.zendeno.frontend.views.memory.classtracker;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.g.selection.PackageSelectionPanelDialog;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.config.CustomView;
import com.zendeno.session.config.TrackedItem;
import com.zendeno.chart.options.ObjectSource;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The panel at the top of {@link ClassTrackerView} which lists all class/package items which the
 * class tracker shall display.
 */
public class TrackedItemsPanel extends JPanel
        implements ActionListener
{
    private ClassTrackerView view;
    private JLabel objectTypeLabel;
    private JLabel livenessLabel;
    private JComboBox itemCombo;
    private JButton addButton;
    private JButton removeButton;
    private PackageSelectionPanelDialog addDialog;

    public TrackedItemsPanel(ClassTrackerView view)
    {
        this.view = view;

        // Components must exist before they are laid out and before listeners are attached to
        // them.
        initComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        if (src == addButton) {
            addTrackedItem();
        } else if (src == removeButton) {
            removeTrackedItem();
        } else if (src == itemCombo) {
            onSelectionChanged();
        }
    }

    public void selectItem(TrackedItem item)
    {
        itemCombo.setSelectedItem(item);
    }

    public TrackedItem getSelectedItem()
    {
        return (TrackedItem) itemCombo.getSelectedItem();
    }

    public void refresh()
    {
        CustomView data = getTrackerData();
        ObjectSource source = data.getObjectSource();

        objectTypeLabel.setText(source.toString());
        boolean liveness_visible = source == ObjectSource.RECORDED_OBJECTS;
        // Hidden unless the source is RECORDED_OBJECTS, but its text is still updated so it is
        // current when shown again.
        livenessLabel.setVisible(liveness_visible);
        livenessLabel.setText(data.getLivenessMode().toString());

        // A new model replaces the old one, so the combo always mirrors the configuration list in
        // its order.
        itemCombo.setModel(new DefaultComboBoxModel(data.getItems().toArray()));
        updateRemoveButton();

        view.refreshView2();
    }

    private CustomView getTrackerData()
    {
        FrontendFrame frame = (FrontendFrame) view.getSession();
        return frame.getSession2().getClassTrackerConfig();
    }

    private void initComponents()
    {
        // Non-empty placeholder text gives the labels a line height before refresh sets the real
        // text.
        objectTypeLabel = new JLabel(" ");
        livenessLabel = new JLabel(" ");

        Font font = objectTypeLabel.getFont().deriveFont(Font.BOLD);
        objectTypeLabel.setFont(font);
        livenessLabel.setFont(font);

        itemCombo = SwingUtils.setMacPopDown(new JComboBox());
        itemCombo.setRenderer(new TrackedItemRenderer());

        addButton = new JButton(IconLoader.addIcon);
        addButton.setToolTipText("Add a new class or package to track");
        ToolbarAction.applySize(false, addButton);
        removeButton = new JButton(IconLoader.removeIcon);
        removeButton.setToolTipText("Remove the currently tracked class or package");
        ToolbarAction.applySize(false, removeButton);
        // Called once here so the button starts disabled, since the combo is still empty.
        updateRemoveButton();
    }

    private void layoutComponents()
    {
        setLayout(
                new MigLayout(
                        SwingUtils.tightInsetsSpec(Edge.TOP) + ", hidemode 3",
                        "[]unrel[grow][]",
                        "[][]"));

        add(new JLabel("Objects:"));
        add(objectTypeLabel, "h " + SwingUtils.COMBO_BOX_HEIGHT);

        // The add and remove buttons span the rows of the right column and sit at its bottom.
        add(addButton, "spany, split, aligny bottom");
        add(removeButton, "gapleft 0, aligny bottom");

        add(
                SwingUtils.bindVisibility(
                        new JLabel("Liveness mode:"),
                        livenessLabel),
                "newline");
        add(livenessLabel);

        add(new JLabel("Show:"), "newline");
        add(itemCombo, "growx, split");
    }

    private void addListeners()
    {
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        itemCombo.addActionListener(this);
    }

    private void addTrackedItem()
    {
        // The selection dialog is created on first use and reused afterwards.
        if (addDialog == null) {
            FrontendFrame frame;
            frame = (FrontendFrame) view.getSession();
            addDialog = new PackageSelectionPanelDialog(view.getSession(), frame.getSessionView());
        }
        addDialog.setShown(true);

        // Dialog is canceled?
        if (addDialog.wasCancelled()) {
            return;
        }

        FrontendFrame frame;
        frame = (FrontendFrame) view.getSession();
        TrackedItem item = AddTrackedItemDialog.createTrackedItem(
                addDialog.getSelection(),
                frame.getSessionView());

        // Add new item to list model
        itemCombo.addItem(item);
        itemCombo.setSelectedItem(item);
        updateRemoveButton();

        // Store item in the configuration.
        getTrackerData().getItems().add(item);
        ConfigStore.getInstance().saveDefault();

        view.refreshView2();
    }

    private void removeTrackedItem()
    {
        // At least one item is always kept, matching the rule in updateRemoveButton.
        if (itemCombo.getItemCount() == 1) {
            return;
        }

        YesNo confirm =
                (YesNo) FrontendUtil.askEnumOption(
                        view,
                        "Really delete the graph for the current selection?",
                        YesNo.YES,
                        YesNo.NO,
                        3);
        // Only an explicit No aborts; any other answer goes on to delete.
        if (confirm == YesNo.NO) {
            return;
        }

        // Remove current view from combo box
        TrackedItem item = (TrackedItem) itemCombo.getSelectedItem();
        itemCombo.removeItem(item);
        updateRemoveButton();

        // Remove item from session
        getTrackerData().getItems().remove(item);
        ConfigStore.getInstance().saveDefault();

        view.refreshView2();
    }

    private void onSelectionChanged()
    {
        view.refreshView2();
    }

    private void updateRemoveButton()
    {
        // Two items enable the button; one or none disables it.
        removeButton.setEnabled(itemCombo.getItemCount() > 1);
    }
}

/*
 * Top strip of the class tracker view that shows the liveness mode, a combo of tracked entries and
 * add and remove buttons. refresh rebuilds the combo from the session's class tracker
 * configuration. Each add or remove edits that configuration list directly and saves the shared
 * Configuration. Each add, remove or selection change calls back into the owning view's
 * refreshResults, so the chart follows the selected entry. Remove stays disabled while only one
 * entry is left, and both buttons are disabled while a snapshot is opening.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.ButtonIcons;
import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.MessageOption;
import com.welneria.framework.gui.TypedComboBox;
import com.zendeno.cli.CliParser;
import com.zendeno.config.ClassTrackerConfig;
import com.zendeno.model.Configuration;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.classselect.ClassSelectPane;
import com.zendeno.frontend.allocation2.Messages2;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The panel on the upper part of the class tracker window, displaying the
 * tracked classes.
 */
public class TrackedClassesPanel extends JPanel
        implements ActionListener
{
    public static final String DROP_DOWN_NAME = "classFeedsDropDown";

    private ClassTrackerView owner;

    private JLabel infoLabel;
    private TypedComboBox<ClassTrackerConfig.Entry> classCombo;
    private JButton addButton, removeButton;
    private ClassSelectPane trackerDialog;

    public TrackedClassesPanel(ClassTrackerView owner)
    {
        this.owner = owner;

        createComponents();
        layoutComponents();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // One listener serves both buttons and the combo, so the source object decides which
        // handler runs.
        Object source = e.getSource();
        if (source == addButton) {
            onAdd();
        } else if (source == removeButton) {
            onRemove();
        } else if (source == classCombo) {
            onSelectionChanged();
        }
    }

    public void selectClass(ClassTrackerConfig.Entry entry)
    {
        classCombo.setSelectedItem(entry);
    }

    public ClassTrackerConfig.Entry getSelectedClass()
    {
        return (ClassTrackerConfig.Entry)classCombo.getSelectedItem();
    }

    public void refresh()
    {
        ClassTrackerConfig sessionConf3 = getConf();

        // The mode label and the combo are both rebuilt from the configuration, so the combo lists
        // entries in configuration order.
        infoLabel.setText(sessionConf3.getLivenessMode().toString());
        List<ClassTrackerConfig.Entry> classes = sessionConf3.getEntries();
        // The model is built from an array copy of the list, so later changes to the configuration
        // list reach the combo only through the next refresh.
        classCombo.setModel(new DefaultComboBoxModel<ClassTrackerConfig.Entry>(classes.toArray(new ClassTrackerConfig.Entry[0])));
        updateButtons();

        // refreshResults prunes stale feeds and sets the data source for the newly selected entry.
        owner.refreshResults();
        updateButtons();
    }

    private ClassTrackerConfig getConf()
    {
        return owner.getSessionConf3();
    }

    private void createComponents()
    {
        infoLabel = EdtRunner.prepareLabel(new JLabel(" "));
        classCombo = new TypedComboBox<ClassTrackerConfig.Entry>();
        classCombo.setRenderer(new TrackedClassRenderer());
        classCombo.setName(DROP_DOWN_NAME);

        addButton = new JButton(ButtonIcons.ADD);
        addButton.setToolTipText(Messages2.getMessage("add.class.to.track.action"));
        ButtonSpec.configure(false, addButton);
        removeButton = new JButton(ButtonIcons.REMOVE);
        removeButton.setToolTipText(Messages2.getMessage("remove.tracked.class.action"));
        ButtonSpec.configure(false, removeButton);

        updateButtons();
    }

    private void layoutComponents()
    {
        // Columns hold the label, a growing field and the buttons. MigLayout hidemode 3 makes
        // invisible components take no space.
        setLayout(new MigLayout(EdtRunner.insetsConstraint(EdtRunner.Side.TOP)+", hidemode 3", "[]unrel[grow][]"));

        // row 1
        add(EdtRunner.attachLabel((Component)new JLabel(Messages2.getMessage("liveness.mode.label")), (JComponent)infoLabel), "newline");
        add(infoLabel);
        // spany lets the button cell cover both rows, and split puts the remove button into the
        // same cell.
        add(addButton, "spany, split, aligny bottom");
        add(removeButton, "gapleft 0, aligny bottom");

        // row 2
        add(new JLabel(FrontendMessages.getMessage("show.label")), "newline");
        add(classCombo, "growx, split");
    }

    private void registerListeners()
    {
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        classCombo.addActionListener(this);
    }

    private void onAdd()
    {
        // The selection pane is built on first use and reused for later adds.
        if (trackerDialog == null) {
            trackerDialog = new ClassSelectPane(
                    owner.getFrame(), ((MainFrame)owner.getFrame()).getSessionPanel(), ((MainFrame)owner.getFrame()).getSessionPanel().isRecordingActive());
        }
        trackerDialog.setDialogVisible(true);
        if (trackerDialog.isCanceled()) {
            return;
        }

        // The selection becomes a class or package entry by the same rule the add dialog helper
        // uses.
        ClassTrackerConfig.Entry entry = AddClassDialogHelper.fromSelection(
                trackerDialog.getSelection(), ((MainFrame)owner.getFrame()).getSessionPanel());

        // The combo is updated directly and the same entry is appended to the configuration list,
        // which keeps both in step without a full refresh.
        classCombo.addItem(entry);
        classCombo.setSelectedItem(entry);
        updateButtons();

        List<ClassTrackerConfig.Entry> conf = getConf().getEntries();
        conf.add(entry);

        Configuration.getInstance().save();
        owner.refreshResults();
    }

    private void onRemove()
    {
        // The last remaining entry cannot be removed, in line with the remove button being
        // disabled at one entry.
        if (classCombo.getItemCount() == 1) {
            return;
        }

        MessageOption confirmOpt = Resources.showConfirmDialog(
                owner.getDialogParent(),
                FrontendMessages.getMessage("confirm.delete.alert"),
                Messages2.getMessage("confirm.delete.class.tracker.message"),
                MessageOption.YES, MessageOption.NO, 3);
        // Only an explicit NO aborts; any other returned option goes on with the removal.
        if (confirmOpt == MessageOption.NO) {
            return;
        }

        ClassTrackerConfig.Entry toRemove = (ClassTrackerConfig.Entry)classCombo.getSelectedItem();
        classCombo.removeItem(toRemove);
        updateButtons();

        List<ClassTrackerConfig.Entry> classes = getConf().getEntries();
        // Removed from the configuration by equality; refreshResults then drops that entry's feed.
        classes.remove(toRemove);

        Configuration.getInstance().save();
        owner.refreshResults();
    }

    private void onSelectionChanged()
    {
        owner.refreshResults();
    }

    private void updateButtons()
    {
        // With one entry only add is enabled; with two or more both buttons are enabled, unless a
        // snapshot is opening, which disables both.
        boolean isOpening = ((MainFrame)owner.getFrame()).getSessionController().isOpeningSnapshot();
        addButton.setEnabled(!isOpening);
        removeButton.setEnabled(!isOpening && classCombo.getItemCount() > 1);
    }

    /**
     * Selects the class tracker entry with the given class or package name.
     * If there is no such entry, an error is printed.
     *
     * @param name the class name or package name in regular format.
     * @return false if no class tracker entry was found for the class or
     * package, true otherwise.
     */
    public boolean selectClassByName(String name)
    {
        // Compares against the exact stored name, and the first match wins.
        int itemCount = classCombo.getItemCount();
        for (int i=0; i<itemCount; i++) {
            ClassTrackerConfig.Entry conf = classCombo.getItemAt(i);
            if (conf.getName().equals(name)) {
                classCombo.setSelectedIndex(i);
                return true;
            }
        }
        // With no match the current selection stays, and the error goes out through CliParser.
        CliParser.printError(Messages2.getMessage("class.0.not.tracked.console", name));
        return false;
    }
}

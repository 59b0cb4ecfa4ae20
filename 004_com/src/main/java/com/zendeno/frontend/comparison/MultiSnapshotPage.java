/*
 * Wizard page that lets the user compare either the snapshots selected in the project or all of
 * its snapshots, chosen by two radio buttons in one group. The validator rejects a selected-only
 * choice with fewer than two selected snapshots. It then detects the formats of the chosen
 * snapshots, records whether JFR is among them, and applies the shared JFR rule followed by the
 * comparison's own getFormatError. MultiSnapshotComparison reads getSelectedSnapshots and
 * isJfrInvolved after validation, so the JFR flag reflects the last validated choice.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.wizard.PageValidator;
import com.welneria.framework.wizard.WizardContext;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.ProjectModel;
import com.zendeno.frontend.comparison.Snapshot;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class MultiSnapshotPage extends SnapshotPage
{
    private static final String PAGE_NAME = MultiSnapshotPage.class.getName();

    private JRadioButton selectedOnlyButton;
    private JRadioButton allSnapshotsButton;
    private ButtonGroup buttonGroup;
    /**
     * Set only by the validator, so it stays false until validation has run once.
     */
    private boolean jfrInvolved;

    public MultiSnapshotPage(MultiSnapshotComparison controller)
    {
        super(controller, PAGE_NAME);
        initialize();
    }

    protected MultiSnapshotComparison getComparison()
    {
        return (MultiSnapshotComparison) super.getTask();
    }

    public boolean isSelectedOnly()
    {
        return selectedOnlyButton.isSelected();
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        selectedOnlyButton = new JRadioButton(FrontendMessages.getMessage("selected.snapshots.label"));
        // All snapshots starts selected; loadDefaults may switch this.
        allSnapshotsButton = new JRadioButton(FrontendMessages.getMessage("all.available.snapshots.label"), true);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(selectedOnlyButton);
        buttonGroup.add(allSnapshotsButton);
    }

    @Override
    public void loadDefaults()
    {
        super.loadDefaults();
        // With two or more selected snapshots, the selection itself becomes the default. With zero
        // or one, for example a single selected snapshot, the page falls back to all snapshots,
        // because a selection of one would fail the validator.
        if (countSnapshots() > 1)
            selectedOnlyButton.setSelected(true);
        else
            allSnapshotsButton.setSelected(true);
    }

    @Override
    protected PageValidator createWizardStep()
    {
        return new PageValidator(getName())
        {
            @Override
            public boolean validate(WizardContext event)
            {
                // The count check applies only in selected-only mode; in all-snapshots mode the
                // number of snapshots is not checked here.
                if (selectedOnlyButton.isSelected())
                    if (countSnapshots() < 2)
                    {
                        showError(FrontendMessages.getMessage("select.at.least.two.snapshots.alert"));
                        return false;
                    }

                Set<SnapshotFormat> formats = MultiSnapshotComparison.collectFormats(getSelectedSnapshots().stream().map(Snapshot::getFile).collect(Collectors.toList()));
                // Recorded before the format check, so the flag is set even when validation then
                // fails.
                jfrInvolved = formats.contains(SnapshotFormat.JFR);
                String error = checkFormats(formats);
                if (error != null)
                {
                    showError(error);
                    return false;
                }

                return true;
            }

            // The shared rule runs first, so a JFR mix reports its own message and the
            // comparison's hook is not consulted.
            private String checkFormats(Set<SnapshotFormat> formats)
            {
                String baseError = MultiSnapshotComparison.checkFormats(formats);
                if (baseError != null)
                    return baseError;

                return getComparison().getFormatError(formats);
            }
        };
    }

    private int countSnapshots()
    {
        return getWizard().getSession().getProject().getSelectedSnapshots().size();
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("select.snapshots.index.label");
    }

    @Override
    protected String getDescription()
    {
        return FrontendMessages.getMessage("select.snapshots.for.comparison.label");
    }

    @Override
    public JPanel createPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][]2*para[]"));
        panel.add(selectedOnlyButton);
        panel.add(allSnapshotsButton);
        panel.add(new MultiLineLabel(FrontendMessages.getMessage("comparison.multi.main.window.label")), "growx");
        return panel;
    }

    public boolean isJfrInvolved()
    {
        return jfrInvolved;
    }

    public List<Snapshot> getSelectedSnapshots()
    {
        ProjectModel project = getController().getWizard().getSession().getProject();
        // Reads the radio state on each call, so the result follows the current button rather than
        // what was last validated.
        if (isSelectedOnly())
            return project.getSelectedSnapshots();
        else
            return project.getAllSnapshots();
    }

    @Override
    protected WizardStep getTask()
    {
        return getComparison();
    }
}

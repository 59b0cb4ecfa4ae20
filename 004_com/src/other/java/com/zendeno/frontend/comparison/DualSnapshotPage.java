/*
 * Page where the user picks the first and second snapshot of a two-snapshot comparison from two
 * combo boxes over the project's snapshots. loadDefaults fills both boxes from the project. The
 * validator checks that both are set, enforces distinct snapshots when required, and rejects a JFR
 * and non-JFR pair through SnapshotComparison.checkFormats. SnapshotComparison reads the chosen
 * snapshots and the JFR flag from this page when it runs.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.wizard.PageValidator;
import com.welneria.framework.wizard.WizardContext;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.ProjectModel;
import com.zendeno.frontend.comparison.Snapshot;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DualSnapshotPage extends SnapshotPage
{
    private static final String PAGE_NAME = DualSnapshotPage.class.getName();

    private SnapshotComboBox firstCombo;
    private SnapshotComboBox secondCombo;
    /**
     * Passed in by the owning comparison from mustBeDifferent; when true, choosing one snapshot
     * twice is an error.
     */
    private boolean differentRequired;
    /**
     * Set by the validator when either snapshot is JFR; false until validation has run.
     */
    private boolean jfrInvolved;

    public DualSnapshotPage(SnapshotComparison controller, boolean differentRequired)
    {
        super(controller, PAGE_NAME);
        this.differentRequired = differentRequired;
        initialize();
    }

    public boolean isJfrInvolved()
    {
        return jfrInvolved;
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("select.snapshots.index.label");
    }

    @Override
    protected String getDescription()
    {
        return FrontendMessages.getMessage("select.two.snapshots.for.comparison.label");
    }

    public Snapshot getFirstSnapshot()
    {
        return (Snapshot) firstCombo.getSelectedItem();
    }

    public Snapshot getSecondSnapshot()
    {
        return (Snapshot) secondCombo.getSelectedItem();
    }

    public void setSnapshots(Snapshot first, Snapshot second)
    {
        firstCombo.refresh(first);
        secondCombo.refresh(second);
    }

    @Override
    public void loadDefaults()
    {
        super.loadDefaults();
        ProjectModel project = getWizard().getSession().getProject();
        Snapshot first, second;
        // In single-snapshot mode both defaults come from all snapshots: the first two, or the
        // only one twice. For example, a project with one snapshot gets that snapshot in both
        // boxes.
        if (isSingleSnapshot())
        {
            List snapshots = project.getAllSnapshots();
            first = (Snapshot) snapshots.get(0);
            if (snapshots.size() > 1)
                second = (Snapshot) snapshots.get(1);
            else
                second = (Snapshot) snapshots.get(0);
        }
        else
        {
            // Otherwise the first and last selected snapshots are used. With one selected snapshot
            // both boxes show it, and with none both boxes are cleared.
            LinkedList selected = project.getSelectedSnapshots();
            if (selected.size() != 0)
            {
                first = (Snapshot) selected.getFirst();
                second = (Snapshot) selected.getLast();
            }
            else
            {
                first = second = null;
            }
        }

        firstCombo.refresh(first);
        secondCombo.refresh(second);
    }

    @Override
    protected PageValidator createWizardStep()
    {
        return new PageValidator(getName())
        {
            @Override
            public boolean validate(WizardContext event)
            {
                Snapshot first = getFirstSnapshot();
                Snapshot second = getSecondSnapshot();
                if (first != null && second != null)
                {
                    // Compares the chosen Snapshot objects by identity.
                    if (differentRequired && first == second)
                    {
                        showError(FrontendMessages.getMessage("select.different.snapshots.alert"));
                        focus(secondCombo);
                        return false;
                    }

                    SnapshotFormat firstFormat = SnapshotFormat.detect(first.getFile());
                    SnapshotFormat secondFormat = SnapshotFormat.detect(second.getFile());
                    // The flag is set before the format check, so it is recorded even when the
                    // pair is then rejected.
                    jfrInvolved = firstFormat == SnapshotFormat.JFR || secondFormat == SnapshotFormat.JFR;
                    String error = SnapshotComparison.checkFormats(firstFormat, secondFormat);
                    if (error != null)
                    {
                        showError(error);
                        focus(secondCombo);
                        return false;
                    }

                    return true;
                }
                else
                {
                    showError(FrontendMessages.getMessage("select.two.snapshots.alert"));
                    // Focus goes to the first empty box, or to the second when only that one is
                    // empty.
                    focus(first == null ? firstCombo : secondCombo);
                    return false;
                }
            }
        };
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        ProjectModel project = getWizard().getSession().getProject();
        firstCombo = new SnapshotComboBox(project);
        secondCombo = new SnapshotComboBox(project);
    }

    @Override
    public JPanel createPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]2*para[]"));
        panel.add(new MultiLineLabel(FrontendMessages.getMessage("select.compared.snapshots")), "growx, spanx");
        panel.add(new JLabel(FrontendMessages.getMessage("first.snapshot.label")));
        panel.add(firstCombo, "growx");
        panel.add(new JLabel(FrontendMessages.getMessage("second.snapshot.label")));
        panel.add(secondCombo, "growx");
        // The same-snapshot note is appended only when the task allows choosing one snapshot
        // twice.
        boolean sameSnapshot = !((SnapshotComparison) getTask()).mustBeDifferent();
        MultiLineLabel descriptionLabel = new MultiLineLabel(FrontendMessages.getMessage("comparison.dual.main.window.label") + " "
                + (sameSnapshot ? FrontendMessages.getMessage("comparison.same.snapshot.label") : ""));
        panel.add(descriptionLabel, "growx, spanx");

        return panel;
    }
}

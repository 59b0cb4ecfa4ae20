/*
 * Base class for comparison wizard pages. It links a page to a comparison type, runs or queues the
 * page's validation check, and provides helpers the wizard uses while background checks run. A
 * check runs at once unless the wizard already has queued checks or is dismissed; in that case it
 * joins the queue behind them. disableInputs records what it switched off, so the wizard can later
 * re-enable exactly those components.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.ui.WizardStepPanel;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public abstract class WizardPage extends WizardStepPanel
{
    private Box contentBox;

    private ComparisonType comparisonType;

    protected WizardPage(ComparisonWizard wizard, String name)
    {
        super(wizard, name);
    }

    /**
     * A page built with a type keeps that type; a page built from the wizard alone falls back to
     * the wizard's current selection in getComparisonType.
     */
    protected WizardPage(ComparisonType comparisonType, String name)
    {
        super(comparisonType.getWizard(), name);
        this.comparisonType = comparisonType;
    }

    public void onEnter()
    {
    }

    /**
     * Moving forward from any page finishes the wizard, and finishing goes through the wizard's
     * queued checks.
     */
    @Override
    protected void advance()
    {
        getWizard().finish();
    }

    public abstract String getPageName();

    /**
     * Remembers the box so getContentBounds can locate it later; that method needs this to have
     * run and the page to be inside a root pane.
     */
    protected Box createBox()
    {
        return contentBox = super.createBox();
    }

    /**
     * Converts the box bounds into the coordinates of the root pane's content pane; the wizard
     * uses them to place its progress overlay.
     */
    public Rectangle getContentBounds()
    {
        JRootPane ancestor = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class,
                contentBox);
        JComponent contentPane = (JComponent) ancestor.getContentPane();
        return SwingUtilities.convertRectangle(contentBox.getParent(),
                contentBox.getBounds(), contentPane);
    }

    public boolean validatePage()
    {
        if (!super.validatePage())
        {
            return false;
        }
        ValidationCheck check = createCheck();
        if (check != null)
        {
            ComparisonWizard wizard = getWizard();
            if (wizard.hasPendingChecks() || wizard.isDismissed())
            {
                wizard.addCheck(check);
            }
            else if (!check.validate(wizard))
            {
                // A check that fails at once applies its message to the wizard and blocks
                // navigation.
                check.applyTo(wizard);
                return false;
            }
        }
        return true;
    }

    protected ValidationCheck createCheck()
    {
        return null;
    }

    protected ComparisonWizard getWizard()
    {
        return (ComparisonWizard) getParentWizard();
    }

    protected ComparisonWindow getContext()
    {
        return getWizard().getContext();
    }

    protected void initComponents()
    {
        super.initComponents();
        pageComponent.setEnabled(true);
    }

    @Override
    protected void onShow()
    {
        getParentWizard().selectPhase(getName());
    }

    protected ComparisonType getComparisonType()
    {
        return comparisonType != null ? comparisonType : getWizard().getSelectedType();
    }

    public void disableInputs(List<JComponent> list)
    {
        disableRecursive(this, list);
    }

    /**
     * Enabled input components are disabled and recorded without visiting their children; anything
     * else, including inputs that are already disabled, is searched recursively.
     */
    private void disableRecursive(JComponent jc, List<JComponent> list)
    {
        Component[] components = jc.getComponents();
        for (Component comp : components)
        {
            if (comp instanceof JComponent)
            {
                JComponent cc = (JComponent) comp;
                if (isInputComponent(cc) && cc.isEnabled())
                {
                    cc.setEnabled(false);
                    list.add(cc);
                }
                else
                {
                    disableRecursive(cc, list);
                }
            }
        }
    }

    protected boolean isInputComponent(JComponent jc)
    {
        return jc instanceof JTextField ||
                jc instanceof JButton ||
                jc instanceof JRadioButton ||
                jc instanceof JComboBox ||
                jc instanceof InputComponent;
    }

    /**
     * Returns true when Swing runs headless; AnalysisStep queues analysis only when this is false.
     */
    protected boolean isBusy()
    {
        return SwingUtils.isHeadless();
    }
}

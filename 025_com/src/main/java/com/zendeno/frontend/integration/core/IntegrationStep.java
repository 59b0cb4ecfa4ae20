package com.zendeno.frontend.integration.core;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One step of the integration wizard: a title above the panel the step builds, and the same step
 * run on a console.
 */
public abstract class IntegrationStep extends JPanel
{
    private final IntegrationWizard wizard;

    /**
     * The title area above the step's panel. Steps that need no title hide it.
     */
    protected JPanel descriptionPanel;

    protected IntegrationStep(IntegrationWizard wizard, String className)
    {
        super(new BorderLayout());
        this.wizard = wizard;
        setName(className);
    }

    /**
     * Creates the components and listeners, then lays out the title and the step's panel. Called
     * by the subclass constructor once its own fields are set.
     */
    protected void initialize()
    {
        createComponents();
        createListeners();
        add(descriptionPanel, BorderLayout.NORTH);
        JPanel panel = buildPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(panel, BorderLayout.CENTER);
    }

    protected void createComponents()
    {
        JLabel titleLabel = new JLabel(getTitle());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        descriptionPanel = new JPanel(new BorderLayout());
        descriptionPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        descriptionPanel.add(titleLabel, BorderLayout.CENTER);
    }

    protected void createListeners()
    {
    }

    /**
     * Called before the wizard leaves the step with Next. Returning false keeps the step open.
     */
    public boolean validateStep()
    {
        return true;
    }

    protected abstract String getTitle();

    public abstract JPanel buildPanel();

    /**
     * The label of the step in the wizard's index of steps.
     */
    public String getIndexLabel()
    {
        return getTitle();
    }

    /**
     * Runs the step in console mode. Returns false to go back to the previous step.
     */
    public abstract boolean runConsole(Console console) throws UserCanceledException;

    /**
     * Prints text line by line. Empty lines are kept.
     */
    protected void printText(String text, Console console)
    {
        for (String line : text.split("\n", -1)) {
            console.println(line);
        }
    }

    public IntegrationWizard getWizard()
    {
        return wizard;
    }

    public IntegrationWizard getWizardDialog()
    {
        return wizard;
    }
}

/*
 * Base for pages that collect comparison parameters. Subclasses implement applyParameters and may
 * override the console hooks, which by default add no options and accept any properties. addRow
 * lays out a label and component pair in the subclass's panel.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.parameters.ParameterWriter;

import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class for comparison pages which allow the user to select parameters, which affect the comparison.
 */
public abstract class ParameterPage extends ComparisonPage
{
    private static final String PAGE_NAME = ParameterPage.class.getName();
    public static final String AGGREGATION_NAME = "aggregation";
    protected static final String HEADER = FrontendMessages.getMessage("comparison.parameter.header");

    protected ParameterPage(WizardStep comparison)
    {
        super(comparison, PAGE_NAME);
        initialize();
    }

    public abstract void applyParameters(ParameterWriter parameters);

    public void addConsoleOptions(List<CliOption> options)
    {
    }

    /**
     * Returning true reports success; the base accepts without reading either argument.
     */
    public boolean applyProperties(Properties parameters, ConsoleInput console)
    {
        return true;
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("view.parameters.index.label");
    }

    @Override
    protected String getDescription()
    {
        return FrontendMessages.getMessage("select.view.parameters.label");
    }

    /**
     * The label is bound to the component's enabled and visible state. Buttons keep their natural
     * width while other components grow. A null label makes the component skip the label cell, and
     * combo boxes share the "dropdown" size group so they get one height. For example, a labelled
     * combo box gets "growx,sgy dropdown", and an unlabelled checkbox gets "skip".
     */
    protected void addRow(String labelText, JComponent component, JPanel panel)
    {
        if (labelText != null)
        {
            JLabel label = new JLabel(labelText + ": ");
            panel.add(GuiUtils.bindEnabledAndVisible(label, component));
        }

        StringJoiner builder = new StringJoiner(",");
        if (!(component instanceof AbstractButton))
            builder.add("growx");
        if (labelText == null)
            builder.add("skip");
        if (component instanceof JComboBox)
            builder.add("sgy dropdown");
        panel.add(component, builder.toString());
    }
}

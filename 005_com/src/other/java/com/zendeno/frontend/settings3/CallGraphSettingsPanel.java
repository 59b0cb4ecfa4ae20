/*
 * Non-tabbed dialog for the session's method graph settings. It holds display check boxes, color
 * information and color scale base choices, a time scale, and an optional outgoing call threshold.
 * onShow copies every setting into its control, and shouldShow writes them back. The threshold
 * text is parsed first, so a bad number rejects the whole apply before any other setting changes.
 * The dialog listens to the hide outgoing box itself, keeping the threshold field enabled only
 * while that box is selected, and passes every other action event to the inherited handler.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.FormUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.NumberField;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.common.icons.ExpandIcons;
import com.zendeno.view.settings.MethodGraphSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.display.units.ColorScaleType;
import com.zendeno.display.units.MethodGraphTimeType;
import com.zendeno.display.units.TimeScale;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CallGraphSettingsPanel extends ViewSettingsDialog<FrontendContext> implements ActionListener
{
    private EnumRadioButtonGroup<MethodGraphTimeType> colorInformationScale;
    private EnumRadioButtonGroup<ColorScaleType> colorScaleBase;
    private EnumRadioButtonGroup<TimeScale> timeScale;
    private JCheckBox signatureTooltipsBox;
    private JCheckBox shortenPackagesBox;
    private JCheckBox averageTimesBox;
    private JCheckBox hideOutgoingBox;
    private NumberField thresholdField;

    /**
     * Component name set on the hide outgoing box so the box can be found by name.
     */
    public static final String HIDE_OUTGOING_NAME = "hideOutgoing";

    public CallGraphSettingsPanel(FrontendContext frontend)
    {
        super(frontend);
        setTabbed(false);
        initDialog();
    }

    public MethodGraphSettings getGraphSettings()
    {
        return getSession().getMethodGraphSettings();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Events from the hide outgoing box only refresh the threshold field's enabled state.
        // Every other source goes to the inherited handler, so this override does not swallow
        // those events.
        if (actionEvent.getSource() == hideOutgoingBox)
        {
            updateThresholdEnabled();
        }
        else
        {
            super.actionPerformed(actionEvent);
        }
    }

    @Override
    protected void onShow()
    {
        MethodGraphSettings settings = getGraphSettings();
        colorInformationScale.setSelectedValue(settings.getColorInformation());
        colorScaleBase.setSelectedValue(settings.getColorScaleBase());
        timeScale.setSelectedValue(settings.getTimeScale());

        signatureTooltipsBox.setSelected(settings.isShowSignature());
        shortenPackagesBox.setSelected(settings.isShortenPackages());
        averageTimesBox.setSelected(settings.isShowAverageTimes());

        hideOutgoingBox.setSelected(settings.isUseOutgoingThreshold());
        // The float is shown through String.valueOf, so 0.5f appears as "0.5" and 2f as "2.0".
        thresholdField.setText(String.valueOf(settings.getOutgoingThreshold()));
        // Needed here because setSelected does not fire an ActionEvent, so the listener alone
        // would leave the field's enabled state stale after loading.
        updateThresholdEnabled();
    }

    @Override
    protected boolean shouldShow()
    {
        MethodGraphSettings settings = getGraphSettings();
        try
        {
            // Parsed whatever the box state, so invalid text blocks the apply even while the field
            // is disabled. Float.parseFloat trims surrounding whitespace, so " 3 " gives 3.0,
            // while "" or "abc" throws NumberFormatException.
            settings.setOutgoingThreshold(Float.parseFloat(thresholdField.getText()));
        }
        catch (NumberFormatException e)
        {
            // On a parse failure the user is told, focus moves to the field and false is returned
            // before any setter runs, leaving every setting as it was.
            DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.decimal.number.alert"), null, JOptionPane.ERROR_MESSAGE);
            thresholdField.requestFocus();
            return false;
        }

        // Reached only after the threshold parsed, so the flag and the threshold value are always
        // written together.
        settings.setUseOutgoingThreshold(hideOutgoingBox.isSelected());

        settings.setColorInformation(colorInformationScale.getSelectedValue());
        settings.setColorScaleBase(colorScaleBase.getSelectedValue());

        settings.setTimeScale(timeScale.getSelectedValue());

        settings.setShowSignature(signatureTooltipsBox.isSelected());
        settings.setShortenPackages(shortenPackagesBox.isSelected());
        settings.setShowAverageTimes(averageTimesBox.isSelected());
        return true;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        // Each group offers every constant of its enum.
        colorInformationScale = new EnumRadioButtonGroup<MethodGraphTimeType>(MethodGraphTimeType.values());
        colorScaleBase = new EnumRadioButtonGroup<ColorScaleType>(ColorScaleType.values());
        timeScale = new EnumRadioButtonGroup<TimeScale>(TimeScale.values());

        shortenPackagesBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
        signatureTooltipsBox = new JCheckBox(FrontendMessages.getMessage("show.signature.tooltips.checkbox"));
        averageTimesBox = new JCheckBox(FrontendMessages.getMessage("show.average.times.in.brackets.checkbox"));
        hideOutgoingBox = new JCheckBox(FrontendMessages.getMessage("hide.outgoing.calls.with.less.than"));
        hideOutgoingBox.setName(HIDE_OUTGOING_NAME);

        // Five columns wide with decimals allowed; capping the maximum size at the preferred size
        // stops layouts from stretching the field.
        thresholdField = new NumberField(5);
        thresholdField.setDecimalAllowed(true);
        thresholdField.setMaximumSize(thresholdField.getPreferredSize());
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        setTitle(FrontendMessages.getMessage("call.graph.view.settings.title"));

        JPanel panel = getContentPanel();

        panel.add(createDisplayOptionsPanel());

        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("color.information.title"),
                colorInformationScale, FrontendMessages.getMessage("method.graph.color.information")));

        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("color.scale.base.title"),
                colorScaleBase, FrontendMessages.getMessage("method.graph.color.scale.base")));

        panel.add(FormUtils.createTitledGroup(FrontendMessages.getMessage("time.scale.title"), timeScale));

        panel.add(createThresholdPanel());
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // Registered in addition to the inherited listeners; events from this box arrive at
        // actionPerformed above.
        hideOutgoingBox.addActionListener(this);
    }

    private JPanel createDisplayOptionsPanel()
    {
        JPanel panel = createSection(FrontendMessages.getMessage("display.options.title"));

        panel.add(signatureTooltipsBox);

        FormUtils.addCheckBox(shortenPackagesBox, panel, FrontendMessages.getText("method.graph.shorten.packages",
                "If selected, components of package names in the graph are shortened to their first letter except for the last package name component." +
                " This increases the visual density of call nodes. For example, <tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to <tt>c.m.myapp.MyClass.myMethod</tt>."));

        FormUtils.addCheckBox(averageTimesBox, panel, HelpText.PREFIX + FrontendMessages.getText("method.graph.show.average.times",
                "<p>The average time is always displayed with an automatic time scale," +
                " not with the time scale that is configured for the total times.</p>"));

        return panel;
    }

    private JPanel createThresholdPanel()
    {
        JPanel panel = createSplitSection(FrontendMessages.getMessage("display.threshold.title"));

        // split puts the box and the following field and percent label in one cell, and gapright
        // unrel leaves an unrelated-size gap after the box.
        panel.add(hideOutgoingBox, "split, gapright unrel");
        panel.add(thresholdField);
        panel.add(new JLabel("%"));

        // The two placeholders in the text are filled with HTML for the normal and light expand
        // icons, so the help shows the actual icons inline.
        panel.add(new HelpLabel(FrontendMessages.buildHtml("method.graph.outgoing.threshold",
                "If configured, outgoing calls are not expanded on the first click if they are below the display threshold." +
                " The expand control for outgoing calls then changes from {0,comment:icon} to a {1,comment:icon}&#160;shaded icon and will open all remaining calls on the next click.")
                .format(SwingLafUtils.iconHtml(ExpandIcons.NEXT_ICON),
                        SwingLafUtils.iconHtml(ExpandIcons.NEXT_LIGHT_ICON)),
                new JComponent[]{hideOutgoingBox, thresholdField}));

        return panel;
    }

    /**
     * Called from onShow and from the box's action events, so the field is enabled exactly while
     * the box is selected.
     */
    private void updateThresholdEnabled()
    {
        thresholdField.setEnabled(hideOutgoingBox.isSelected());
    }

    @Override
    public ViewSettings getSettings()
    {
        return getGraphSettings();
    }
}

/*
 * Settings tab for options that apply to all probes: limits on payloads and on events, two payload
 * display options and two Java EE options. load copies six values from the dialog's shared
 * FilterSettings into the controls. checkSubmittable copies them back and compares each with the
 * stored value through the base class markers before setting it. The layout stacks three titled
 * sections and a note at the bottom, each growing to the tab's width.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.model.FilterSettings;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ProbesPanel extends ProbePanelBase {
    private static final String PROBES_KEY = "zendeno.sessions.profiling.probes";
    
    private JSpinner payloadCountSpinner;
    /**
     * The event limit steps by 10000, so each arrow click moves it a large amount; the payload
     * limit steps by 1.
     */
    private JSpinner eventCountSpinner;
    private JCheckBox payloadsWithoutStackBox;
    private JCheckBox exactStacksBox;
    private JCheckBox detectJeeBox;
    private JCheckBox requestUrlsBox;

    public ProbesPanel(ProfilingSettingsDialog parentDialog) {
        super(parentDialog);

        createComponents();
        layoutComponents();
    }

    @Override
    protected boolean checkSubmittable() {
        FilterSettings settings = getParentDialog().getSettings();

        // The Integer cast relies on the no-argument SpinnerNumberModel, which holds Integer
        // values.
        int payloadCount = (Integer) payloadCountSpinner.getValue();
        // Each pair compares with the stored value before setting it, otherwise every marker would
        // see equal values.
        markIntChanged(payloadCount, settings.getPayloadCount());
        settings.setPayloadCount(payloadCount);

        int eventCount = (Integer) eventCountSpinner.getValue();
        markIntChanged(eventCount, settings.getEventCount());
        settings.setEventCount(eventCount);

        markBooleanChanged(exactStacksBox.isSelected(), settings.isExactStacks());
        settings.setExactStacks(exactStacksBox.isSelected());

        markBooleanChanged(payloadsWithoutStackBox.isSelected(), settings.isPayloadsWithoutStack());
        settings.setPayloadsWithoutStack(payloadsWithoutStackBox.isSelected());

        markBooleanChanged(detectJeeBox.isSelected(), settings.isDetectJee());
        settings.setDetectJee(detectJeeBox.isSelected());

        markBooleanChanged(requestUrlsBox.isSelected(), settings.isRequestUrls());
        settings.setRequestUrls(requestUrlsBox.isSelected());

        // No value here can fail validation, so this tab never blocks submission.
        return true;
    }

    @Override
    protected void load() {
        FilterSettings settings = getParentDialog().getSettings();

        payloadCountSpinner.setValue(settings.getPayloadCount());
        eventCountSpinner.setValue(settings.getEventCount());
        payloadsWithoutStackBox.setSelected(settings.isPayloadsWithoutStack());
        exactStacksBox.setSelected(settings.isExactStacks());
        detectJeeBox.setSelected(settings.isDetectJee());
        requestUrlsBox.setSelected(settings.isRequestUrls());
    }

    private void createComponents() {
        // Both spinners show seven columns and get minimum 1 from createSpinner; only their step
        // sizes differ.
        payloadCountSpinner = createSpinner(7, 1);
        eventCountSpinner = createSpinner(7, 10000);
        payloadsWithoutStackBox = new JCheckBox("Show payloads without a recorded call stack");
        exactStacksBox = new JCheckBox("Record exact payload call stacks in sampling mode");
        detectJeeBox = new JCheckBox("Detect Java EE components");
        requestUrlsBox = new JCheckBox("Show request URLs without a recorded call stack");
    }

    private JSpinner createSpinner(int visibleCharacters, int stepSize) {
        // No maximum is set, so only the lower bound of 1 limits the arrows. The editor cast works
        // because a number model gets a JSpinner.NumberEditor, which is a DefaultEditor.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(1);
        model.setStepSize(stepSize);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor) spinner.getEditor()).
                getTextField().setColumns(visibleCharacters);
        return spinner;
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap, fillx"));

        add(createPayloadPanel(), "growx");
        add(createEventPanel(), "growx");
        add(createJeePanel(), "growx");
        // pushy and aligny bottom give the spare height to the note, so it sits at the bottom of
        // the tab below the sections.
        add(new HtmlPane("<table cellspacing=\"0\" border=\"0\"><tr><td valign=\"top\"><b>Note:&nbsp;</b><td>Probes are individually configured on the \"JEE & Probes\" tab of the session settings dialog. Settings on this tab of the profiling settings dialog apply to all probes.</td></tr></table>"), "gapleft unrel, gapbottom unrel, growx, pushy, aligny bottom");

        GuiHelper.enableHelp(this, PROBES_KEY);
    }

    private JPanel createPayloadPanel() {
        JPanel section = SwingLafUtils.createTitledPanel("Payload Options");
        // Four rows: the description, a paragraph gap, the limit row, an unrelated gap, then the
        // two checkboxes.
        MigLayout layout = new MigLayout("insets 0, wrap", "[grow]", "[]para[]unrel[][]");
        section.setLayout(layout);

        section.add(new MultiLineLabel(
                "Probes can optionally annotate payloads like JDBC calls or file names into the call tree. If too many " +
                "payload names are recorded for a single call stack, they are consolidated into an [Earlier calls] node."), "growx");

        // split puts the label and the spinner in one cell; wrap then ends that row.
        section.add(new JLabel("Maximum number of recorded payloads per call stack:"), "split");
        section.add(payloadCountSpinner, "wrap");

        section.add(payloadsWithoutStackBox);
        section.add(exactStacksBox);
        return section;
    }

    private JPanel createEventPanel() {
        JPanel section = SwingLafUtils.createTitledPanel("Event Options");
        // Two rows, the description and then the limit row, separated by a paragraph gap.
        MigLayout layout = new MigLayout("insets 0, wrap", "[grow]", "[]para[]");
        section.setLayout(layout);

        section.add(new MultiLineLabel(
                "Probes can optionally record single events. Events are consolidated after a maximum number of events has been recorded."), "growx");

        section.add(new JLabel("Maximum number of recorded events:"), "split");
        section.add(eventCountSpinner, "wrap");
        return section;
    }

    /**
     * Declared to return Component rather than JPanel; layoutComponents only adds the result.
     */
    private Component createJeePanel() {
        JPanel section = SwingLafUtils.createTitledPanel("Java EE Options");
        MigLayout layout = new MigLayout("insets 0, wrap", "[grow]", "[][]");
        section.setLayout(layout);

        section.add(detectJeeBox);
        section.add(requestUrlsBox);
        return section;
    }
}

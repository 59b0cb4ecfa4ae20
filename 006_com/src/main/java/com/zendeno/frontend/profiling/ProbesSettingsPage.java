/*
 * Settings page that moves two numeric caps and three check boxes between its widgets and the
 * owning dialog's session. onReset copies the session into the widgets, and computeEnabled copies
 * the widgets back, passing each new value and the session's current one to the inherited change
 * checks first. The constructor builds the widgets before laying them out because the layout
 * methods add the fields and need them to exist.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.session.Session;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings tab for probe payloads, event caps and Java EE options; it edits the Session of
 * the owning dialog page.
 */
public class ProbesSettingsPage extends AbstractOptionPanel {

    /**
     * Help key registered for the whole page in layoutComponents.
     */
    private static final String probesKey = "zendeno.sessions.profiling.probes";
    
    private JSpinner maxPayloadsSpinner;

    private JSpinner maxEventsSpinner;

    private JCheckBox payloadStacksBox;

    private JCheckBox javaEeBox;

    private JCheckBox requestUrlsBox;

    public ProbesSettingsPage(ProfilingSettingsDialog profilingSettingsDialog) {
        super(profilingSettingsDialog);
        createComponents();
        layoutComponents();
    }

    /**
     * Writes all five widget values into the session and always reports the page as enabled. Each
     * check call runs before its setter, so it still sees the old session value; for example, a
     * payload cap raised from 10 to 20 is checked as 20 against 10, while after the setter it
     * would be 20 against 20.
     */
    @Override
    protected boolean computeEnabled() {
        Session sessionConfig2 = getSettingsPage().getSession2();

        // The spinner model holds Integer values, so the cast and intValue give the entered cap.
        int payloadCap = ((Integer) maxPayloadsSpinner.getValue()).intValue();
        checkIntChanged(payloadCap, sessionConfig2.getPayloadCap());
        sessionConfig2.setPayloadCap(payloadCap);

        int eventCap = ((Integer) maxEventsSpinner.getValue()).intValue();
        checkIntChanged(eventCap, sessionConfig2.getEventCap());
        sessionConfig2.setEventCap(eventCap);

        checkBooleanChanged(payloadStacksBox.isSelected(), sessionConfig2.isSamplingPayloadCallStacks());
        sessionConfig2.setSamplingPayloadCallStacks(payloadStacksBox.isSelected());

        checkBooleanChanged(javaEeBox.isSelected(), sessionConfig2.isComponentDetection());
        sessionConfig2.setComponentDetection(javaEeBox.isSelected());

        checkBooleanChanged(requestUrlsBox.isSelected(), sessionConfig2.isAllUrls());
        sessionConfig2.setAllUrls(requestUrlsBox.isSelected());

        return true;
    }

    /**
     * Loads the session values into the widgets; the caps are boxed because the spinner models
     * hold Integer values.
     */
    @Override
    protected void onReset() {
        Session sessionConfig2 = getSettingsPage().getSession2();
        maxPayloadsSpinner.setValue(Integer.valueOf(sessionConfig2.getPayloadCap()));
        maxEventsSpinner.setValue(Integer.valueOf(sessionConfig2.getEventCap()));
        payloadStacksBox.setSelected(sessionConfig2.isSamplingPayloadCallStacks());
        javaEeBox.setSelected(sessionConfig2.isComponentDetection());
        requestUrlsBox.setSelected(sessionConfig2.isAllUrls());
    }

    /**
     * The payload cap steps by one and the event cap by ten thousand, both with seven-column text
     * fields, so pressing the up arrow on an event cap of 20000 gives 30000.
     */
    private void createComponents() {
        maxPayloadsSpinner = createSpinner(7, 1);
        maxEventsSpinner = createSpinner(7, 10000);

        payloadStacksBox = new JCheckBox("Record payload call stacks in sampling mode");
        javaEeBox = new JCheckBox("Detect Java EE components");
        requestUrlsBox = new JCheckBox("Show request URLs without a recorded call stack");
    }

    private JSpinner createSpinner(int cols, int stepSize) {
        // A fresh SpinnerNumberModel starts at 0 with step 1 and no bounds; here only the lower
        // bound of 1 and the step are set, and no maximum.
        SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
        spinnerNumberModel.setMinimum(Integer.valueOf(1));
        spinnerNumberModel.setStepSize(Integer.valueOf(stepSize));
        final JSpinner spinner = new JSpinner(spinnerNumberModel);
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(cols);
        return spinner;
    }

    private void layoutComponents() {
        // Stacks the three option panels and the note in one column; the note's pushy and aligny
        // bottom pin it to the bottom of any spare height.
        setLayout(new MigLayout("insets 0, wrap, fillx"));

        add(createPayloadPanel(), "growx");
        add(createEventPanel(), "growx");
        add(createJavaEePanel(), "growx");
        add(new DetailLabel("<table cellspacing=\"0\" border=\"0\"><tr>"
                + "<td valign=\"top\"><b>Note:&nbsp;</b>"
                + "<td>Probes are individually configured on the \"JEE & Probes\" tab of the session settings "
                + "dialog. Settings on this tab of the profiling settings dialog apply to all probes.</td></tr></table>"), "gapleft unrel, gapbottom unrel, growx, pushy, aligny bottom");

        FrontendUtil.enableHelp(this, probesKey);
    }

    private JPanel createPayloadPanel() {
        JPanel payloadPanel = SwingUtils.createTitledPanel("Payload Options");
        // Rows are the explanation, the cap row and the check box, separated first by a paragraph
        // gap and then by an unrelated gap.
        payloadPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]para[]unrel[]"));

        String text = "Probes can optionally annotate payloads like JDBC calls or file names into the call "
                + "tree. If too many payload names are recorded for a single call stack, they are "
                + "consolidated into an [Earlier calls] node.";
        JComponent component = new WrappingTextLabel(text);
        payloadPanel.add(component, "growx");

        // split keeps the label and spinner in one cell, and wrap on the spinner ends that row.
        payloadPanel.add(new JLabel("Maximum number of recorded payloads per call stack:"), "split");
        payloadPanel.add(maxPayloadsSpinner, "wrap");

        payloadPanel.add(payloadStacksBox);

        return payloadPanel;
    }

    /**
     * Same pattern as the payload panel, without the check box row.
     */
    private JPanel createEventPanel() {
        JPanel eventPanel = SwingUtils.createTitledPanel("Event Options");
        eventPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]para[]"));

        String text = "Probes can optionally record single events. Events are consolidated after a "
                + "maximum number of events per thread has been recorded.";
        JComponent component = new WrappingTextLabel(text);
        eventPanel.add(component, "growx");

        eventPanel.add(new JLabel("Maximum number of recorded events:"), "split");
        eventPanel.add(maxEventsSpinner, "wrap");

        return eventPanel;
    }

    /**
     * Returns a titled panel with the two Java EE check boxes, one per row.
     */
    private Component createJavaEePanel() {
        JPanel panel = SwingUtils.createTitledPanel("Java EE Options");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        
        panel.add(javaEeBox);
        panel.add(requestUrlsBox);
        
        return panel;
    }

}

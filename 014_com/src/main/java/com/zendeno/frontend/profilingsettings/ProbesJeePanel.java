/*
 * Holds the settings that apply to all probes as one tab: payload and event caps, call stack
 * handling for payloads, Java EE component detection and display of request URLs. loadSettings
 * fills the spinners and checkboxes from the page's SessionConfig, and applyChanges writes each
 * value back after passing the new and old values to recordChange. The panel registers no
 * listeners, so none of the controls depends on another and every one stays enabled. Each
 * spinner's row is built by addSpinnerRow, which pairs the spinner with a label, an optional unit
 * and a help group.
 */
package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.ComponentGroup;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.settings.SessionConfig;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class ProbesJeePanel extends SessionAwarePanel {
    /**
     * Component names set with setName on the spinners and checkboxes; public so other classes can
     * refer to the same strings.
     */
    public static final String hotspotPayloadCapName = "hotspotPayloadCapSpinner";
    public static final String payloadCapName = "payloadCapSpinner";
    public static final String descriptorCapName = "descriptorCapSpinner";
    public static final String eventCapName = "eventCapSpinner";
    public static final String samplingPayloadCallStacksName = "samplingPayloadCallStacksCheckBox";
    public static final String retainStackName = "retainStackForHotspotConsolidationCheckBox";
    public static final String componentDetectionName = "componentDetectionCheckBox";
    public static final String allUrlsName = "allUrlsNameCheckBox";

    /**
     * Caps edited on this tab: distinct payloads in probe hot spots, annotated payloads per call
     * stack, payload string length and recorded events.
     */
    private JSpinner hotspotPayloadCapSpinner;
    private JSpinner payloadCapSpinner;
    private JSpinner descriptorCapSpinner;
    private JSpinner eventCapSpinner;
    private JCheckBox samplingPayloadCallStacksCheckBox;
    private JCheckBox retainStackCheckBox;
    private JCheckBox componentDetectionCheckBox;
    private JCheckBox allUrlsCheckBox;

    public ProbesJeePanel(ProfilingSettingsDialog sessionSettingsDialog) {
        super(sessionSettingsDialog);
        // Controls must be created before layoutComponents adds them to the titled panels; without
        // listeners, nothing else needs wiring.
        createComponents();
        layoutComponents();
    }

    @Override
    protected boolean applyChanges() {
        SessionConfig sessionConf = getPage().getSessionConf();

        // Each spinner value is unboxed from Integer, which relies on the spinner models holding
        // Integer values.
        int hotspotPayloadCapCount = (Integer)hotspotPayloadCapSpinner.getValue();
        // recordChange runs before the setter so its second argument is still the stored value.
        recordChange(hotspotPayloadCapCount, sessionConf.getHotspotPayloadCap());
        sessionConf.setHotspotPayloadCap(hotspotPayloadCapCount);

        int payloadCapCount = (Integer)payloadCapSpinner.getValue();
        recordChange(payloadCapCount, sessionConf.getPayloadCap());
        sessionConf.setPayloadCap(payloadCapCount);

        int descriptorCapCount = (Integer)descriptorCapSpinner.getValue();
        recordChange(descriptorCapCount, sessionConf.getDescriptorCap());
        sessionConf.setDescriptorCap(descriptorCapCount);

        int eventCapCount = (Integer)eventCapSpinner.getValue();
        recordChange(eventCapCount, sessionConf.getEventCap());
        sessionConf.setEventCap(eventCapCount);

        recordChange(samplingPayloadCallStacksCheckBox.isSelected(), sessionConf.isSamplingPayloadCallStacks());
        sessionConf.setSamplingPayloadCallStacks(samplingPayloadCallStacksCheckBox.isSelected());

        recordChange(retainStackCheckBox.isSelected(), sessionConf.isRetainStackForHotspotConsolidation());
        sessionConf.setRetainStackForHotspotConsolidation(retainStackCheckBox.isSelected());

        recordChange(componentDetectionCheckBox.isSelected(), sessionConf.isComponentDetection());
        sessionConf.setComponentDetection(componentDetectionCheckBox.isSelected());

        recordChange(allUrlsCheckBox.isSelected(), sessionConf.isAllUrls());
        sessionConf.setAllUrls(allUrlsCheckBox.isSelected());

        // No value is validated, so applying this tab always reports success.
        return true;
    }

    @Override
    protected void loadSettings() {
        SessionConfig sessionConf = getPage().getSessionConf();
        // Values are copied one to one; unlike the method call tab, nothing here is derived or
        // inverted, and no enabled state needs refreshing afterwards.
        hotspotPayloadCapSpinner.setValue(sessionConf.getHotspotPayloadCap());
        payloadCapSpinner.setValue(sessionConf.getPayloadCap());
        descriptorCapSpinner.setValue(sessionConf.getDescriptorCap());
        eventCapSpinner.setValue(sessionConf.getEventCap());
        samplingPayloadCallStacksCheckBox.setSelected(sessionConf.isSamplingPayloadCallStacks());
        retainStackCheckBox.setSelected(sessionConf.isRetainStackForHotspotConsolidation());
        componentDetectionCheckBox.setSelected(sessionConf.isComponentDetection());
        allUrlsCheckBox.setSelected(sessionConf.isAllUrls());
    }

    private void createComponents() {
        // The spinners are built by the inherited createSpinner, with one or two numeric arguments
        // before the component name.
        hotspotPayloadCapSpinner = createSpinner(20, hotspotPayloadCapName);
        payloadCapSpinner = createSpinner(7, 10, payloadCapName);
        descriptorCapSpinner = createSpinner(16, descriptorCapName);
        eventCapSpinner = createSpinner(20, eventCapName);
        samplingPayloadCallStacksCheckBox = new JCheckBox("Record payload call stacks in sampling mode");
        samplingPayloadCallStacksCheckBox.setName(samplingPayloadCallStacksName);
        retainStackCheckBox = new JCheckBox("Retain call stacks when consolidating hot spots");
        retainStackCheckBox.setName(retainStackName);
        componentDetectionCheckBox = new JCheckBox("Detect Java EE components");
        componentDetectionCheckBox.setName(componentDetectionName);
        allUrlsCheckBox = new JCheckBox("Show request URLs without a recorded call stack");
        allUrlsCheckBox.setName(allUrlsName);
    }

    private void layoutComponents() {
        // fillx together with growx on each titled panel stretches the panels to the tab's full
        // width.
        setLayout(new MigLayout("insets 0, wrap, fillx"));
        add(createPayloadPanel(), "growx");
        add(createEventPanel(), "growx");
        add(createJeeOptionsPanel(), "growx");
        // pushy and aligny bottom push this note to the bottom edge of the tab, below all titled
        // panels.
        add(new HtmlTextPane("<table cellspacing=\"0\" border=\"0\"><tr><td valign=\"top\"><b>Note:&nbsp;</b><td>Probes are individually configured on the \"JEE & Probes\" tab of the session settings dialog. Settings on this tab of the profiling settings dialog apply to all probes.</td></tr></table>"),
                "gapleft unrel, gapbottom unrel, growx, pushy, aligny bottom");
    }

    private JPanel createPayloadPanel() {
        JPanel result = SwingLafUtils.createTitledPanel("Payload Options");
        result.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // wrap para ends the row after the explanatory text and adds a paragraph-sized gap before
        // the first spinner row.
        result.add(new PlainTextArea("Payloads are consolidated if there are too many different strings. When annotating payloads into the call tree, payloads are consolidated into an [Earlier calls] node."),
                "growx, wrap para");
        addSpinnerRow(result, "Maximum number of distinct payloads for probe hot spots:", hotspotPayloadCapSpinner, null,
                "To avoid excessive memory usage in the probe hot spots view, the maximum number of distinct payload is capped.<p>If the configured maximum number is exceeded, the oldest payload is merged into an <tt>[earlier calls]</tt> node.</p>");
        addSpinnerRow(result, "Maximum number of annotated payloads per call stack:", payloadCapSpinner, null,
                "When annotating payloads into the call tree, ZendeNo caps the maximum number of distinct payloads per call stack. This is different from the probe hot spots where the cap is for all payloads regardless of the call stack.<p>If the configured maximum number is exceeded, the oldest payload is merged into an <tt>[earlier calls]</tt> node.</p>");
        addSpinnerRow(result, "Cutoff payload strings after:", descriptorCapSpinner, "characters",
                "Payload string lengths are capped to avoid excessive memory use. If you need to see a particularly long SQL statement in full, you can increase the cap size up to 65535 characters.");
        // newline unrel starts a new row after an unrelated gap. split 2 keeps the checkbox and
        // its help group in one cell.
        result.add(samplingPayloadCallStacksCheckBox, "split 2, newline unrel");
        result.add(new ComponentGroup("If sampling is enabled, ZendeNo still records the exact call stack of payloads in order to generate useful back traces in the probe hot spots views.<p>If you are not interested in these back traces, you can deselect this option in order to reduce overhead.</p>",
                new JComponent[]{samplingPayloadCallStacksCheckBox}));
        result.add(retainStackCheckBox, "split 2");
        // Each help ComponentGroup is given the checkbox it explains, so the help text is tied to
        // that control.
        result.add(new ComponentGroup("If selected, payloads are consolidated without their call stacks and a single <tt>[earlier calls]</tt> node will appear at the top level of the probe call tree. This also affects the backtraces in the probe hot spots view.<p>If deselected, the consolidation is performed at each call stack. This adds considerable memory overhead, so the default setting is to consolidate without call stacks.</p>",
                new JComponent[]{retainStackCheckBox}));
        return result;
    }

    private JPanel createEventPanel() {
        JPanel result = SwingLafUtils.createTitledPanel("Event Options");
        result.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // The event panel has only this single spinner row.
        addSpinnerRow(result, "Maximum number of recorded events:", eventCapSpinner, null,
                "Probes can optionally record single events. Events are consolidated after a maximum number of events per thread has been recorded.");
        return result;
    }

    private Component createJeeOptionsPanel() {
        JPanel result = SwingLafUtils.createTitledPanel("Java EE Options");
        result.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // Same checkbox-plus-help pattern as the payload panel; the help HTML embeds node icons
        // through SwingLafUtils.iconHtml.
        result.add(componentDetectionCheckBox, "split 2");
        result.add(new ComponentGroup("<p>If selected, ZendeNo detects the following Java EE component types:<p/> "
                + SwingLafUtils.iconHtml(NodeIcons.servletIcon) + "&#160;servlets<br/> "
                + SwingLafUtils.iconHtml(NodeIcons.jspIcon) + "&#160;JSPs<br/> "
                + SwingLafUtils.iconHtml(NodeIcons.ejbIcon) + "&#160;EJBs<p> "
                + "The corresponding methods have a separate icon in the call tree. For JSPs, the name of the "
                + "JSP source file is displayed instead of the generated class and for EJBs the name of the "
                + "interface is displayed instead of the generated stub or proxy classes. In the \"method\" and "
                + "the \"class\" aggregation levels, the real class names are displayed in square brackets, "
                + "too.</p><p>" + "Based on this component information, ZendeNo offers the "
                + "<b>Java EE components aggregation level</b> in all views with an aggregation level "
                + "selector.</p>",
                                      new JComponent[]{componentDetectionCheckBox}));
        result.add(allUrlsCheckBox, "split 2");
        result.add(new ComponentGroup("The servlet probe splits the call tree for each recorded request URL. Request URLs that do not have an associated call stack are not shown by default.<p>To display these request URLs at the top level of the call tree you can select this option.</p>",
                new JComponent[]{allUrlsCheckBox}));
        return result;
    }

    /**
     * Builds one row in a split cell: label, spinner, optional unit label, then the help group,
     * with wrap ending the row. sgx payload puts every row label in one horizontal size group, so
     * labels share a width and spinners line up across rows. A null right adds no unit label; the
     * payload string row passes "characters".
     */
    private void addSpinnerRow(JPanel panel, String text, JSpinner spinner, String right, String hint) {
        panel.add(new JLabel(text), "split, sgx payload");
        panel.add(spinner);
        if (right != null) {
            panel.add(new JLabel(right));
        }
        panel.add(new ComponentGroup(hint, new JComponent[]{spinner}), "wrap");
    }

}

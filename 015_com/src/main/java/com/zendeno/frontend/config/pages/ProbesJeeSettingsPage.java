/*
 * Edits the limits and switches that apply to all probes of a session. These are four numeric caps
 * (distinct hot spot payloads, payloads per call stack, payload string length and events) and four
 * check boxes (sampling call stacks, hot spot consolidation, Java EE component detection, and URLs
 * without call stacks). The widgets are built first and laid out in three titled panels, followed
 * by an HTML note that links to each probe category's own tab. onActivate fills the widgets from
 * the host's SessionConfig. validateSettings writes each value back in the same order, passing the
 * old and new value to a record method before it stores the new one.
 */
package com.zendeno.frontend.config.pages;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpIcon;
import com.welneria.framework.gui.HtmlLinkLabel;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.config.ProbeCategory;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.dialogs.SettingsPanel;
import com.zendeno.frontend.ui.common.icons.Icons;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class ProbesJeeSettingsPage extends SettingsPanel {
    /**
     * Component names set with setName on the widgets below; createComponents applies each
     * constant to exactly one spinner or check box.
     */
    public static final String HOTSPOT_PAYLOAD_CAP_SPINNER = "hotspotPayloadCapSpinner";
    public static final String PAYLOAD_CAP_SPINNER = "payloadCapSpinner";
    public static final String DESCRIPTOR_CAP_SPINNER = "descriptorCapSpinner";
    public static final String EVENT_CAP_SPINNER = "eventCapSpinner";
    public static final String SAMPLING_PAYLOAD_CALL_STACKS_BOX = "samplingPayloadCallStacksCheckBox";
    public static final String RETAIN_STACK_FOR_HOTSPOT_BOX = "retainStackForHotspotConsolidationCheckBox";
    public static final String COMPONENT_DETECTION_BOX = "componentDetectionCheckBox";
    public static final String ALL_URLS_NAME_BOX = "allUrlsNameCheckBox";

    public static final String TITLE = "Probes & JEE";
    /**
     * Public so it can be shared; createEventPanel appends a colon and uses it as the event
     * spinner's label.
     */
    public static final String EVENTS_LABEL = "Maximum number of recorded events";

    private JSpinner hotspotPayloadSpinner;
    private JSpinner payloadSpinner;
    private JSpinner descriptorSpinner;
    private JSpinner eventSpinner;
    private JCheckBox samplingPayloadCallStacksBox;
    private JCheckBox retainStackForHotspotBox;
    private JCheckBox componentDetectionBox;
    private JCheckBox allUrlsNameBox;

    public ProbesJeeSettingsPage(SettingsContext host) {
        super(host);

        // Creation must come before layout, since layoutComponents and the panel builders add
        // these fields and would otherwise pass null to Container.add.
        createComponents();
        layoutComponents();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected boolean validateSettings() {
        SessionConfig sessionConf = getHost().getSessionConf();

        // The cast assumes the spinner model yields Integer values; a model producing another
        // Number type would throw ClassCastException here. One local is reused for all four caps,
        // and each cap is read, recorded against the stored value and then stored.
        int cap = (Integer) hotspotPayloadSpinner.getValue();
        recordIntChange(cap, sessionConf.getHotspotPayloadCap());
        sessionConf.setHotspotPayloadCap(cap);

        cap = (Integer) payloadSpinner.getValue();
        recordIntChange(cap, sessionConf.getPayloadCap());
        sessionConf.setPayloadCap(cap);

        cap = (Integer) descriptorSpinner.getValue();
        recordIntChange(cap, sessionConf.getDescriptorCap());
        sessionConf.setDescriptorCap(cap);

        cap = (Integer) eventSpinner.getValue();
        recordIntChange(cap, sessionConf.getEventCap());
        sessionConf.setEventCap(cap);

        // Each box follows the same pattern: the stored value is fetched for recordBooleanChange
        // before the setter replaces it; swapping the two lines would pass the new value as both
        // arguments.
        recordBooleanChange(samplingPayloadCallStacksBox.isSelected(), sessionConf.isSamplingPayloadCallStacks());
        sessionConf.setSamplingPayloadCallStacks(samplingPayloadCallStacksBox.isSelected());

        recordBooleanChange(retainStackForHotspotBox.isSelected(), sessionConf.isRetainStackForHotspots());
        sessionConf.setRetainStackForHotspots(retainStackForHotspotBox.isSelected());

        recordBooleanChange(componentDetectionBox.isSelected(), sessionConf.isComponentDetection());
        sessionConf.setComponentDetection(componentDetectionBox.isSelected());

        recordBooleanChange(allUrlsNameBox.isSelected(), sessionConf.isShowAllUrls());
        sessionConf.setShowAllUrls(allUrlsNameBox.isSelected());

        return true;
    }

    @Override
    public void onActivate() {
        SessionConfig sessionConf = getHost().getSessionConf();

        // The ints are autoboxed to Integer, which matches the Integer casts in validateSettings.
        hotspotPayloadSpinner.setValue(sessionConf.getHotspotPayloadCap());
        payloadSpinner.setValue(sessionConf.getPayloadCap());
        descriptorSpinner.setValue(sessionConf.getDescriptorCap());
        eventSpinner.setValue(sessionConf.getEventCap());
        samplingPayloadCallStacksBox.setSelected(sessionConf.isSamplingPayloadCallStacks());
        retainStackForHotspotBox.setSelected(sessionConf.isRetainStackForHotspots());
        componentDetectionBox.setSelected(sessionConf.isComponentDetection());
        allUrlsNameBox.setSelected(sessionConf.isShowAllUrls());
    }

    private void createComponents() {
        // Both spinner factories are inherited from SettingsPanel; only the
        // payloads-per-call-stack spinner uses the bounded variant.
        hotspotPayloadSpinner = createCapSpinner(20, HOTSPOT_PAYLOAD_CAP_SPINNER);
        payloadSpinner = createBoundedCapSpinner(7, 10, PAYLOAD_CAP_SPINNER);
        descriptorSpinner = createCapSpinner(16, DESCRIPTOR_CAP_SPINNER);
        eventSpinner = createCapSpinner(20, EVENT_CAP_SPINNER);
        samplingPayloadCallStacksBox = new JCheckBox("Record payload call stacks in sampling mode");
        samplingPayloadCallStacksBox.setName(SAMPLING_PAYLOAD_CALL_STACKS_BOX);
        retainStackForHotspotBox = new JCheckBox("Retain call stacks when consolidating hot spots");
        retainStackForHotspotBox.setName(RETAIN_STACK_FOR_HOTSPOT_BOX);
        componentDetectionBox = new JCheckBox("Detect Java EE components");
        componentDetectionBox.setName(COMPONENT_DETECTION_BOX);
        allUrlsNameBox = new JCheckBox("Show request URLs without a recorded call stack");
        allUrlsNameBox.setName(ALL_URLS_NAME_BOX);
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap, fillx"));

        add(createPayloadPanel(), "growx");
        add(createEventPanel(), "growx");
        add(createJeePanel(), "growx");

        // note with links to the tabs of all probe categories
        StringBuilder b = new StringBuilder();
        b.append(
                "<table cellspacing=\"0\" border=\"0\"><tr><td valign=\"top\"><b>Note:&nbsp;</b><td>Probes are individually configured on the ");

        // Separators follow from the ordinal: nothing before the first constant, " and " before
        // the last, and ", " before every other one. With three categories A, B and C the loop
        // appends A, then ", " and B, then " and " and C. Because values() returns the constants
        // in declaration order, each constant's ordinal equals its position in the loop.
        ProbeCategory[] values = ProbeCategory.values();
        for (ProbeCategory category : values) {
            int ordinal = category.ordinal();
            if (ordinal == values.length - 1) {
                b.append(" and ");
            } else if (ordinal > 0) {
                b.append(", ");
            }
            // Each link's href is the constant's name(), and its visible text is its settings
            // title wrapped in quotes.
            b.append("<a href=\"");
            b.append(category.name());
            b.append("\">\"");
            b.append(category.getSettingsTitle());
            b.append("\"</a>");
        }

        b.append(" tabs. The settings on this tab apply to all probes.</td></tr></table>");

        // The note label goes through installLinkHandler before it is added, and it sits two
        // paragraph gaps below the last panel.
        add(installLinkHandler(new HtmlLinkLabel(b.toString())), "newline 2*para, growx");
    }

    private JPanel createPayloadPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Payload Options");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // The intro text spans the panel's single growing column and is followed by a paragraph
        // gap before the first spinner row.
        panel.add(new MultiLineLabel(
                "Payloads are consolidated if there are too many different strings. When annotating payloads into the call tree, "
                        + "payloads are consolidated into an [Earlier calls] node."), "growx, wrap para");

        addSpinnerRow(panel, "Maximum number of distinct payloads for probe hot spots:", hotspotPayloadSpinner, null,
                "To avoid excessive memory usage in the probe hot spots view, the maximum number of distinct payload is capped."
                        + "<p>If the configured maximum number is exceeded, the oldest payload is merged into an <tt>[earlier calls]</tt> node.</p>");

        addSpinnerRow(panel, "Maximum number of annotated payloads per call stack:", payloadSpinner, null,
                "When annotating payloads into the call tree, ZendeNo caps the maximum number of distinct payloads per call stack. "
                        + "This is different from the probe hot spots where the cap is for all payloads regardless of the call stack."
                        + "<p>If the configured maximum number is exceeded, the oldest payload is merged into an <tt>[earlier calls]</tt> node.</p>");

        // This is the only row that passes a unit label, so addSpinnerRow adds "characters" after
        // the spinner.
        addSpinnerRow(panel, "Cutoff payload strings after:", descriptorSpinner, "characters", "Payload string lengths are capped to avoid excessive memory use."
                + " If you need to see a particularly long SQL statement in full, you can increase the cap size up to 65535 characters.");

        // split 2 keeps the box and its help icon in one cell; newline unrel starts a new row,
        // with an unrelated-component gap below the spinner rows.
        panel.add(samplingPayloadCallStacksBox, "split 2, newline unrel");
        panel.add(new HelpIcon(
                "If sampling is enabled, ZendeNo still records the exact call stack of payloads in order to generate useful back traces in the probe hot spots views."
                        + "<p>If you are not interested in these back traces, you can deselect this option in order to reduce overhead.</p>",
                new JComponent[] { samplingPayloadCallStacksBox }));

        panel.add(retainStackForHotspotBox, "split 2");
        panel.add(new HelpIcon(
                "If selected, payloads are consolidated without their call stacks and a single <tt>[earlier calls]</tt> node will appear at the top level "
                        + "of the probe call tree. This also affects the backtraces in the probe hot spots view."
                        + "<p>If deselected, the consolidation is performed at each call stack. This adds considerable memory overhead, "
                        + "so the default setting is to consolidate without call stacks.</p>", new JComponent[] { retainStackForHotspotBox }));

        return panel;
    }

    private JPanel createEventPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Event Options");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        addSpinnerRow(panel, EVENTS_LABEL + ":", eventSpinner, null,
                "Probes can optionally record single events. Events are consolidated after a "
                        + "maximum number of events per thread has been recorded.");

        return panel;
    }

    private Component createJeePanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Java EE Options");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(componentDetectionBox, "split 2");
        // The component types are listed with images produced by EditorUiUtils.iconHtml from the
        // same Icons constants.
        panel.add(new HelpIcon("<p>If selected, ZendeNo detects the following Java EE component types:<p/> " + EditorUiUtils.iconHtml(Icons.SERVLET_ICON)
                + "&#160;servlets<br/> " + EditorUiUtils.iconHtml(Icons.JSP_ICON)
                + "&#160;JSPs<br/> " + EditorUiUtils.iconHtml(Icons.EJB_ICON)
                + "&#160;EJBs<p> The corresponding methods have a separate icon in the call tree. For JSPs, the name of the JSP source file is displayed instead of"
                + " the generated class and for EJBs the name of the interface is displayed instead of the generated stub or proxy classes. In the \"method\" "
                        + "and the \"class\" aggregation levels, the real class names are displayed in square brackets, too.</p>"
                        + "<p>Based on this component information, ZendeNo offers the <b>Java EE components aggregation level</b> in all views with an aggregation level selector.</p>",
                new JComponent[] { componentDetectionBox }));

        panel.add(allUrlsNameBox, "split 2");
        panel.add(new HelpIcon(
                "The servlet probe splits the call tree for each recorded request URL. Request URLs that do not have an associated call stack are not shown by default."
                        + "<p>To display these request URLs at the top level of the call tree you can select this option.</p>",
                new JComponent[] { allUrlsNameBox }));

        return panel;
    }

    /**
     * Lays out one spinner row in a single split cell: the label, the spinner, an optional unit
     * label and the help icon, which ends the row with wrap. The sgx payload size group gives
     * every left label across these rows the same width, so the spinners line up. A null rightText
     * leaves the unit label out.
     */
    private void addSpinnerRow(JPanel panel, String leftText, JSpinner spinner, String rightText, String helpText) {
        panel.add(new JLabel(leftText), "split, sgx payload");
        panel.add(spinner);
        if (rightText != null) {
            panel.add(new JLabel(rightText));
        }
        panel.add(new HelpIcon(helpText, new JComponent[] { spinner }), "wrap");
    }

}

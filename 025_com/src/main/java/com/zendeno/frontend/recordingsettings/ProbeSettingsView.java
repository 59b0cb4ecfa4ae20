/*
 * Edits the probe-related settings of a session's SessionConfig. There are four numeric caps for
 * payloads, payload strings and events, plus four checkboxes for payload call stacks, hot-spot
 * consolidation, component detection and URL display. initComponents creates the widgets, each
 * paired with one of the public name constants. buildLayout arranges them in payload, event and
 * Java EE/Spring panels, followed by an HTML note that lists every ProbeCategory. loadSettings
 * copies config values into the widgets, and applyChanges reads them back, passing each new and
 * stored value to checkChanged before writing it unadjusted.
 */
package com.zendeno.frontend.recordingsettings;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpLabel;
import com.zendeno.config.ProbeCategory;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.views.calltree.nodes.Icons;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class ProbeSettingsView extends ConfigPanel {
    /**
     * Public component names that let the widgets be located by name; the spinner names are handed
     * to addCapRowSpinner, and the checkbox names are set with setName.
     */
    public static final String HOTSPOT_PAYLOAD_CAP_NAME = "hotspotPayloadCapSpinner";
    public static final String PAYLOAD_CAP_NAME = "payloadCapSpinner";
    public static final String DESCRIPTOR_CAP_NAME = "descriptorCapSpinner";
    public static final String EVENT_CAP_NAME = "eventCapSpinner";
    public static final String SAMPLING_STACKS_CHECKBOX_NAME = "samplingPayloadCallStacksCheckBox";
    public static final String RETAIN_STACK_CHECKBOX_NAME = "retainStackForHotspotConsolidationCheckBox";
    public static final String COMPONENT_DETECTION_CHECKBOX_NAME = "componentDetectionCheckBox";
    public static final String ALL_URLS_CHECKBOX_NAME = "allUrlsNameCheckBox";
    /**
     * EVENT_CAP_LABEL carries no colon; createEventPanel appends one where it builds the row.
     */
    public static final String TITLE = FrontendMessages.getMessage("probes.jee.view.title");
    public static final String EVENT_CAP_LABEL = FrontendMessages.getMessage("maximum.recorded.events.label");

    /**
     * The help texts attached in the layout describe these as the hot-spot payload cap, the
     * per-call-stack annotated payload cap, the payload string cutoff in characters and the
     * per-thread event cap.
     */
    private JSpinner hotspotPayloadCapSpinner;
    private JSpinner payloadCapSpinner;
    private JSpinner descriptorCapSpinner;
    private JSpinner eventCapSpinner;
    private JCheckBox samplingStacksCheckBox;
    private JCheckBox retainStackCheckBox;
    private JCheckBox componentDetectionCheckBox;
    private JCheckBox allUrlsCheckBox;

    /**
     * initComponents must run first, because buildLayout adds the widgets it creates.
     */
    public ProbeSettingsView(PanelContext panelContext) {
        super(panelContext);
        initComponents();
        buildLayout();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected boolean applyChanges() {
        SessionConfig sessionConf = getSession().getSessionConf();

        // The Integer cast assumes the spinners use integer number models.
        int hotspotPayloadCap = (Integer) com.welneria.framework.gui.SwingLafUtils.getSpinnerValue(hotspotPayloadCapSpinner);
        checkChanged(hotspotPayloadCap, sessionConf.getHotspotPayloadCap());
        sessionConf.setHotspotPayloadCap(hotspotPayloadCap);

        int payloadCap = (Integer) com.welneria.framework.gui.SwingLafUtils.getSpinnerValue(payloadCapSpinner);
        checkChanged(payloadCap, sessionConf.getPayloadCap());
        sessionConf.setPayloadCap(payloadCap);

        int descriptorCap = (Integer) com.welneria.framework.gui.SwingLafUtils.getSpinnerValue(descriptorCapSpinner);
        checkChanged(descriptorCap, sessionConf.getDescriptorCap());
        sessionConf.setDescriptorCap(descriptorCap);

        int eventCap = (Integer) com.welneria.framework.gui.SwingLafUtils.getSpinnerValue(eventCapSpinner);
        checkChanged(eventCap, sessionConf.getEventCap());
        sessionConf.setEventCap(eventCap);

        // Each checkbox state is read twice, once for the comparison and once for the setter.
        checkChanged(samplingStacksCheckBox.isSelected(), sessionConf.isSamplingPayloadCallStacks());
        sessionConf.setSamplingPayloadCallStacks(samplingStacksCheckBox.isSelected());

        checkChanged(retainStackCheckBox.isSelected(), sessionConf.isRetainStackForHotspotConsolidation());
        sessionConf.setRetainStackForHotspotConsolidation(retainStackCheckBox.isSelected());

        checkChanged(componentDetectionCheckBox.isSelected(), sessionConf.isComponentDetection());
        sessionConf.setComponentDetection(componentDetectionCheckBox.isSelected());

        checkChanged(allUrlsCheckBox.isSelected(), sessionConf.isAllUrls());
        sessionConf.setAllUrls(allUrlsCheckBox.isSelected());

        return true;
    }

    @Override
    public void loadSettings() {
        SessionConfig sessionConf = getSession().getSessionConf();
        hotspotPayloadCapSpinner.setValue(sessionConf.getHotspotPayloadCap());
        payloadCapSpinner.setValue(sessionConf.getPayloadCap());
        descriptorCapSpinner.setValue(sessionConf.getDescriptorCap());
        eventCapSpinner.setValue(sessionConf.getEventCap());
        samplingStacksCheckBox.setSelected(sessionConf.isSamplingPayloadCallStacks());
        retainStackCheckBox.setSelected(sessionConf.isRetainStackForHotspotConsolidation());
        componentDetectionCheckBox.setSelected(sessionConf.isComponentDetection());
        allUrlsCheckBox.setSelected(sessionConf.isAllUrls());
    }

    private void initComponents() {
        // The spinners come from addCapRowSpinner with the width arguments shown and a component
        // name; the payload cap call passes one extra argument.
        hotspotPayloadCapSpinner = addCapRowSpinner(20, HOTSPOT_PAYLOAD_CAP_NAME);
        payloadCapSpinner = addCapRowSpinner(7, 10, PAYLOAD_CAP_NAME);
        descriptorCapSpinner = addCapRowSpinner(16, DESCRIPTOR_CAP_NAME);
        eventCapSpinner = addCapRowSpinner(20, EVENT_CAP_NAME);

        // Each checkbox gets a localized label and a fixed name from the constants above.
        samplingStacksCheckBox = new JCheckBox(FrontendMessages.getMessage("record.payload.call.stacks.for.sampling.checkbox"));
        samplingStacksCheckBox.setName(SAMPLING_STACKS_CHECKBOX_NAME);

        retainStackCheckBox = new JCheckBox(FrontendMessages.getMessage("retain.call.stacks.when.consolidating.hot.spots.checkbox"));
        retainStackCheckBox.setName(RETAIN_STACK_CHECKBOX_NAME);

        componentDetectionCheckBox = new JCheckBox(FrontendMessages.getMessage("detect.java.ee.spring.components.checkbox"));
        componentDetectionCheckBox.setName(COMPONENT_DETECTION_CHECKBOX_NAME);

        allUrlsCheckBox = new JCheckBox(FrontendMessages.getMessage("show.urls.without.recorded.call.stack.checkbox"));
        allUrlsCheckBox.setName(ALL_URLS_CHECKBOX_NAME);
    }

    private void buildLayout() {
        // fillx with wrap stacks the three option panels vertically, each grown to the full width.
        setLayout(new MigLayout("insets 0, wrap, fillx"));

        add(createPayloadPanel(), "growx");
        add(createEventPanel(), "growx");
        add(createJeePanel(), "growx");

        StringBuilder sb = new StringBuilder();
        // Each category becomes an HTML link whose href is the enum constant name and whose text
        // is the quoted display name; for example, a constant X displayed as Y yields <a
        // href="X">"Y"</a>.
        List<String> probeTabLabels = Arrays.stream(ProbeCategory.values()).map(probeType -> "<a href=\"" +
            probeType.name() + "\">\"" + probeType.getDisplayName() + "\"</a>").collect(Collectors.toList());
        // A borderless two-cell table puts the bold note label in a top-aligned left cell and the
        // message in the right cell, so wrapped message lines stay indented.
        sb.append("<table cellspacing=\"0\" border=\"0\"><tr><td valign=\"top\"><b>");
        sb.append(com.zendeno.frontend.FrontendMessages.getMessage("note.label"));
        sb.append("&nbsp;</b><td>");
        // The links are joined into one localized list with an "and" conjunction and inserted as
        // argument 0 of the message.
        sb.append(FrontendMessages.getMessage("probes.are.configured.on.0.tabs",
                new Object[]{com.welneria.framework.localization.ListFormatter.join(probeTabLabels, com.welneria.framework.localization.ListFormatter.ListConjunction.AND)}));
        sb.append("</td></tr></table>");
        // newline 2*para starts a new row for the note with a double paragraph gap above it.
        add(wrapHtmlLabel(new com.welneria.framework.gui.HtmlLabel(sb.toString())), "newline 2*para, growx");
    }

    private JPanel createPayloadPanel() {
        JPanel panel = com.welneria.framework.gui.SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("payload.options.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // The explanatory header spans the column, and wrap para adds a paragraph gap before the
        // cap rows.
        panel.add(new HtmlTextPane(FrontendMessages.getText("probes.settings.payload.header.label",
                        "Payloads are consolidated if there are too many different strings. When annotating payloads into the call tree," +
                        " payloads are consolidated into an [Earlier calls] node.")),
                "growx, wrap para");

        // Passing null as unit text makes addCapRow leave out the unit label on this row.
        addCapRow(panel, FrontendMessages.getMessage("maximum.distinct.payloads.label"), hotspotPayloadCapSpinner, null,
                FrontendMessages.getText("probe.settings.max.payloads.hotspots",
                        "To avoid excessive memory usage in the probe hot spots view, the maximum number of distinct payload is capped." +
                                "<p>If the configured maximum number is exceeded, the oldest payload is merged into an <tt>[earlier calls]</tt> node.</p>"));
        addCapRow(panel, FrontendMessages.getMessage("maximum.annotated.payloads.label"), payloadCapSpinner, null,
                FrontendMessages.getText("probe.settings.max.annotated.payloads",
                        "When annotating payloads into the call tree, ZendeNo caps the maximum number of distinct payloads per call stack. This is " +
                                "different from the probe hot spots where the cap is for all payloads regardless of the call stack." +
                                "<p>If the configured maximum number is exceeded, the oldest payload is merged into an <tt>[earlier calls]</tt> node.</p>"));
        // This is the panel's only cap row with a unit, shown as characters after the spinner.
        addCapRow(panel, FrontendMessages.getMessage("cutoff.payload.strings.label"), descriptorCapSpinner, FrontendMessages.getMessage("characters.unit.label"),
                FrontendMessages.getText("probe.settings.payload.string.cutoff",
                        "Payload string lengths are capped to avoid excessive memory use. If you need to see a particularly long SQL statement in full, you " +
                                "can increase the cap size up to 65535 characters."));
        // split 2 pairs the checkbox with its help label in one cell, and newline unrel separates
        // the checkboxes from the cap rows with an unrelated-component gap.
        panel.add(samplingStacksCheckBox, "split 2, newline unrel");
        panel.add(new HelpLabel(FrontendMessages.getText("probes.settings.sampling.payload.call.stacks",
                "If sampling is enabled, ZendeNo still records the exact call stack of payloads in order to generate useful back " +
                        "traces in the probe hot spots views." +
                        "<p>If you are not interested in these back traces, you can deselect this option in order to reduce overhead.</p>"),
                new JComponent[]{samplingStacksCheckBox}));
        panel.add(retainStackCheckBox, "split 2");
        panel.add(new HelpLabel(FrontendMessages.getText("probes.settings.retain.stack",
                "If selected, payloads are consolidated without their call stacks and a single " +
                        "<tt>[earlier calls]</tt> node will appear at the top level of the probe call tree. This also affects the backtraces in the probe hot spots view." +
                        "<p>If deselected, the consolidation is performed at each call stack. This adds considerable memory overhead, so the default setting is to consolidate " +
                        "without call stacks.</p>"),
                new JComponent[]{retainStackCheckBox}));
        return panel;
    }

    private JPanel createEventPanel() {
        JPanel panel = com.welneria.framework.gui.SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("event.options.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        addCapRow(panel, EVENT_CAP_LABEL + ":", eventCapSpinner, null,
                FrontendMessages.getText("probes.settings.event.cap",
                        "Probes can optionally record single events. Events are consolidated after a maximum number of events per thread has been recorded."));

        return panel;
    }

    /**
     * Returns the panel typed as Component, which is all buildLayout needs for add.
     */
    private Component createJeePanel() {
        JPanel panel = com.welneria.framework.gui.SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("java.ee.spring.options.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(componentDetectionCheckBox, "split 2");
        // The help HTML holds four placeholders, {0} to {3}; format fills them in order with the
        // servlet, JSP, EJB and Spring bean icons, so the argument order must match the text.
        panel.add(new HelpLabel(FrontendMessages.buildHtml("probes.settings.component.detection",
                "<p>If selected, ZendeNo detects the following JEE/Spring component types:</p>" +
                        "<br/>" +
                        "{0,comment:icon}&#160;servlets<br/> " +
                        "{1,comment:icon}&#160;JSPs<br/> " +
                        "{2,comment:icon}&#160;EJBs<br/> " +
                        "{3,comment:icon}&#160;Spring beans" +
                        "<p> The corresponding methods have a separate icon in the call tree. For JSPs, the name of the JSP source file is displayed " +
                        "instead of the generated class and for EJBs the name of the interface is displayed instead of the generated stub or proxy classes. " +
                        "In the \"method\" and the \"class\" aggregation levels, the real class names are displayed in square brackets, " +
                        "too.</p><p>Based on this component information, ZendeNo offers the <b>JEE/Spring components aggregation level</b> in all " +
                        "call tree views that show time measurements.</p>"
        ).format(SwingLafUtils.iconArgument(Icons.SERVLET), SwingLafUtils.iconArgument(Icons.JSP),
                SwingLafUtils.iconArgument(Icons.EJB), SwingLafUtils.iconArgument(Icons.SPRING_BEAN)), new JComponent[]{componentDetectionCheckBox}));

        // Same checkbox and help label pairing in one split cell as the detection row above.
        panel.add(allUrlsCheckBox, "split 2");
        panel.add(new HelpLabel(FrontendMessages.getText("probes.settings.all.urls",
                "The \"HTTP server\" probe splits the call tree for each recorded request URL. Request URLs that do not have an associated call stack " +
                        "are not shown by default." +
                        "<p>To display these request URLs at the top level of the call tree you can select this option.</p>"), new JComponent[]{allUrlsCheckBox}));

        return panel;
    }

    /**
     * Builds one row: label, spinner, an optional unit label, then a help label that ends the row
     * with wrap. sgx payload puts every cap label of the panel into one width group, so the
     * spinners line up.
     */
    private void addCapRow(JPanel panel, String labelText, JSpinner spinner, String unitText, String tip) {
        panel.add(new JLabel(labelText), "split, sgx payload");
        panel.add(spinner);
        // Skipped for null, so rows without a unit have one component fewer.
        if (unitText != null) {
            panel.add(new JLabel(unitText));
        }
        panel.add(new HelpLabel(tip, new JComponent[]{spinner}), "wrap");
    }
}

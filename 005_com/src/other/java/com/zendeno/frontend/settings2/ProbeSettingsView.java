/*
 * Edits probe-related session settings: payload consolidation caps, the per-thread event cap and
 * JEE/Spring component options. initialize creates four cap spinners and four checkboxes, and
 * gives each a public constant as its component name. layoutComponents arranges them in three
 * titled panels followed by an HTML note that links to each probe category. onActivate loads every
 * widget from the host's SessionConfig2, and applySettings reads them back, calling trackChange
 * with the new and stored value before each setter. No listeners are registered, so no widget's
 * enabled state depends on another.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.localization.ListFormatter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.settings.SessionConfig2;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class ProbeSettingsView extends SettingsView {

	/**
	 * Public component names applied in initialize, so a widget can be found by name instead of
	 * through the private fields.
	 */
	public static final String hotspotPayloadCapSpinnerName = "hotspotPayloadCapSpinner";
	public static final String payloadCapSpinnerName = "payloadCapSpinner";
	public static final String descriptorCapSpinnerName = "descriptorCapSpinner";
	public static final String eventCapSpinnerName = "eventCapSpinner";
	public static final String samplingPayloadCallStacksCheckBoxName = "samplingPayloadCallStacksCheckBox";
	public static final String retainStackForHotspotConsolidationCheckBoxName = "retainStackForHotspotConsolidationCheckBox";
	public static final String componentDetectionCheckBoxName = "componentDetectionCheckBox";
	public static final String allUrlsNameCheckBoxName = "allUrlsNameCheckBox";

	public static final String probesTitle = FrontendMessages.getMessage("probes.jee.view.title");
	/**
	 * Has no trailing colon; createEventPanel appends one for its row label.
	 */
	public static final String maxEventsLabel = FrontendMessages.getMessage("maximum.recorded.events.label");

	/**
	 * Each spinner maps to one SessionConfig2 cap. descriptorCapSpinner holds the payload string
	 * cutoff, which is a length in characters.
	 */
	private JSpinner hotspotPayloadSpinner;
	private JSpinner payloadCapSpinner;
	private JSpinner descriptorCapSpinner;
	private JSpinner eventCapSpinner;
	private JCheckBox samplingPayloadCallStacksCheckBox;
	private JCheckBox retainStackCheckBox;
	private JCheckBox componentDetectionCheckBox;
	private JCheckBox allUrlsCheckBox;

	public ProbeSettingsView(SettingsHost owner) {
		super(owner);
		initialize();
		layoutComponents();
	}

	@Override
	public String getTitle()
		{return probesTitle;}

	/**
	 * Copies all eight widget values into the configuration in the same order that onActivate
	 * reads them. Always returns true, because nothing is checked here beyond the spinners' own
	 * models.
	 */
	@Override
	protected boolean applySettings() {
		SessionConfig2 sessionConf = getOwner().getSessionConf();
		int hotspotPayloadCap = (Integer) SwingLafUtils.getSpinnerValue(hotspotPayloadSpinner);
		trackChange(hotspotPayloadCap, sessionConf.getHotspotPayloadCap());
		sessionConf.setHotspotPayloadCap(hotspotPayloadCap);
		int payloadCap = (Integer) SwingLafUtils.getSpinnerValue(payloadCapSpinner);
		trackChange(payloadCap, sessionConf.getAnnotatedPayloadCap());
		sessionConf.setAnnotatedPayloadCap(payloadCap);
		// The descriptor spinner is saved as the payload string cutoff; it is the only row shown
		// with a characters unit.
		int descriptorCap = (Integer) SwingLafUtils.getSpinnerValue(descriptorCapSpinner);
		trackChange(descriptorCap, sessionConf.getPayloadStringCutoff());
		sessionConf.setPayloadStringCutoff(descriptorCap);
		int eventCap = (Integer) SwingLafUtils.getSpinnerValue(eventCapSpinner);
		trackChange(eventCap, sessionConf.getEventCap());
		sessionConf.setEventCap(eventCap);
		// Checkbox states are stored as they are, with no inversion, and each is read once for
		// trackChange and again for the setter.
		trackChange(samplingPayloadCallStacksCheckBox.isSelected(), sessionConf.isSamplingPayloadCallStacks());
		sessionConf.setSamplingPayloadCallStacks(samplingPayloadCallStacksCheckBox.isSelected());
		trackChange(retainStackCheckBox.isSelected(), sessionConf.isRetainStackForHotspotConsolidation());
		sessionConf.setRetainStackForHotspotConsolidation(retainStackCheckBox.isSelected());
		trackChange(componentDetectionCheckBox.isSelected(), sessionConf.isComponentDetection());
		sessionConf.setComponentDetection(componentDetectionCheckBox.isSelected());
		trackChange(allUrlsCheckBox.isSelected(), sessionConf.isShowAllUrls());
		sessionConf.setShowAllUrls(allUrlsCheckBox.isSelected());
		return true;
	}

	/**
	 * Overwrites every widget from the current configuration each time the view is shown, so edits
	 * that were never applied are replaced.
	 */
	@Override
	public void onActivate() {
		SessionConfig2 sessionConf = getOwner().getSessionConf();
		hotspotPayloadSpinner.setValue(sessionConf.getHotspotPayloadCap());
		payloadCapSpinner.setValue(sessionConf.getAnnotatedPayloadCap());
		descriptorCapSpinner.setValue(sessionConf.getPayloadStringCutoff());
		eventCapSpinner.setValue(sessionConf.getEventCap());
		samplingPayloadCallStacksCheckBox.setSelected(sessionConf.isSamplingPayloadCallStacks());
		retainStackCheckBox.setSelected(sessionConf.isRetainStackForHotspotConsolidation());
		componentDetectionCheckBox.setSelected(sessionConf.isComponentDetection());
		allUrlsCheckBox.setSelected(sessionConf.isShowAllUrls());
	}

	/**
	 * Spinners come from createCapSpinner, with the component name as the last argument; the
	 * annotated-payload spinner uses the form with two numeric arguments. Each checkbox takes its
	 * label from the message bundle and gets its public name through setName.
	 */
	private void initialize() {
		hotspotPayloadSpinner = createCapSpinner(20, hotspotPayloadCapSpinnerName);
		payloadCapSpinner = createCapSpinner(7, 10, payloadCapSpinnerName);
		descriptorCapSpinner = createCapSpinner(16, descriptorCapSpinnerName);
		eventCapSpinner = createCapSpinner(20, eventCapSpinnerName);
		samplingPayloadCallStacksCheckBox = new JCheckBox(FrontendMessages.getMessage("record.payload.call.stacks.for.sampling.checkbox"));
		samplingPayloadCallStacksCheckBox.setName(samplingPayloadCallStacksCheckBoxName);
		retainStackCheckBox = new JCheckBox(FrontendMessages.getMessage("retain.call.stacks.when.consolidating.hot.spots.checkbox"));
		retainStackCheckBox.setName(retainStackForHotspotConsolidationCheckBoxName);
		componentDetectionCheckBox = new JCheckBox(FrontendMessages.getMessage("detect.java.ee.spring.components.checkbox"));
		componentDetectionCheckBox.setName(componentDetectionCheckBoxName);
		allUrlsCheckBox = new JCheckBox(FrontendMessages.getMessage("show.urls.without.recorded.call.stack.checkbox"));
		allUrlsCheckBox.setName(allUrlsNameCheckBoxName);
	}

	/**
	 * Stacks the three panels at full width, then appends a note whose text lists one link per
	 * ProbeCategory, set apart from the panels by a double paragraph gap.
	 */
	private void layoutComponents() {
		setLayout(new MigLayout("insets 0, wrap, fillx"));
		add(createPayloadPanel(), "growx");
		add(createEventPanel(), "growx");
		add(createJeeSpringPanel(), "growx");
		StringBuilder linkBuffer = new StringBuilder();
		// Each link's href is the category's enum constant name, and its text is the settings
		// title in quotes. For example, a category whose settings title is Foo yields an anchor
		// reading "Foo" that points at its constant name.
		List<String> links = Arrays.stream(ProbeCategory.values()).map(
				probeCategory -> "<a href=\"" + probeCategory.name() + "\">" +
				"\"" + probeCategory.getSettingsTitle() + "\"</a>").collect(Collectors.toList());
		// A borderless one-row table keeps the bold note label in its own top-aligned cell, so the
		// wrapped sentence stays indented beside it.
		linkBuffer.append("<table cellspacing=\"0\" border=\"0\"><tr><td valign=\"top\"><b>");
		linkBuffer.append(FrontendMessages.getMessage("note.label"));
		linkBuffer.append("&nbsp;</b><td>");
		// ListFormatter joins the links with the AND conjunction, and the joined text fills
		// placeholder 0 of the localized sentence.
		linkBuffer.append(FrontendMessages.getMessage("probes.are.configured.on.0.tabs", ListFormatter.join(links, ListFormatter.ListConjunction.AND)));
		linkBuffer.append("</td></tr></table>");
		// HtmlLabel renders the assembled markup, and the label passes through addNavigationLinks
		// before it is added to the view.
		add(addNavigationLinks(new HtmlLabel(linkBuffer.toString())), "newline 2*para, growx");
	}

	/**
	 * Uses one growing column. Each cap row packs label, spinner, optional unit and help into a
	 * single cell, and each checkbox shares its cell with its help label through split 2.
	 */
	private JPanel createPayloadPanel() {
		JPanel payloadPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("payload.options.title"));
		payloadPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
		// wrap para adds a paragraph gap below the header text, before the first cap row.
		payloadPanel.add(new MessageLabel(FrontendMessages.getText("probes.settings.payload.header.label", "Payloads are " +
				"consolidated if there are too many different strings. When annotating payloads into the call tree, " +
				"payloads are consolidated into an [Earlier calls] node.")), "growx, wrap para");
		// Only the string-cutoff row passes a unit. The two payload-count rows pass null, so
		// addCapRow adds no unit label for them.
		addCapRow(payloadPanel, FrontendMessages.getMessage("maximum.distinct.payloads.label"), hotspotPayloadSpinner, null,
				FrontendMessages.getHtml("probe.settings.max.payloads.hotspots", "To avoid excessive memory usage in the " +
						"probe hot spots view, the maximum number of distinct payload is capped." +
						"<p>If the configured maximum number is exceeded, the oldest payload is merged into an " +
						"<tt>[earlier calls]</tt> node.</p>"));
		addCapRow(payloadPanel, FrontendMessages.getMessage("maximum.annotated.payloads.label"), payloadCapSpinner, null,
				FrontendMessages.getHtml("probe.settings.max.annotated.payloads", "When annotating payloads into the call tree, " +
						"ZendeNo caps the maximum number of distinct payloads per call stack. " +
						"This is different from the probe hot spots where the cap is for all payloads regardless of the call stack." +
						"<p>If the configured maximum number is exceeded, the oldest payload is merged into an " +
						"<tt>[earlier calls]</tt> node.</p>"));
		addCapRow(payloadPanel, FrontendMessages.getMessage("cutoff.payload.strings.label"), descriptorCapSpinner, FrontendMessages.getMessage("characters.unit.label"),
				FrontendMessages.getHtml("probe.settings.payload.string.cutoff", "Payload string lengths are capped to avoid excessive " +
						"memory use. If you need to see a particularly long SQL statement in full, you can increase the cap " +
						"size up to 65535 characters."));
		// newline unrel starts the checkboxes on a new row with an unrelated-components gap, which
		// sets them apart from the cap rows above.
		payloadPanel.add(samplingPayloadCallStacksCheckBox, "split 2, newline unrel");
		payloadPanel.add(new HelpLabel(FrontendMessages.getHtml("probes.settings.sampling.payload.call.stacks", "If sampling is " +
				"enabled, ZendeNo still records the exact call stack of payloads in order to generate useful back " +
				"traces in the probe hot spots views." +
				"<p>If you are not interested in these back traces, you can deselect this option in order to reduce overhead.</p>"),
				samplingPayloadCallStacksCheckBox));
		payloadPanel.add(retainStackCheckBox, "split 2");
		payloadPanel.add(new HelpLabel(FrontendMessages.getHtml("probes.settings.retain.stack", "If selected, payloads are "+
				"consolidated without their call stacks and a single <tt>[earlier calls]</tt> node will appear at the top " +
				"level of the probe call tree. This also affects the backtraces in the probe hot spots view." +
				"<p>If deselected, the consolidation is performed at each call stack. This adds considerable memory " +
				"overhead, so the default setting is to consolidate without call stacks.</p>"), retainStackCheckBox));
		return payloadPanel;
	}

	/**
	 * Holds a single cap row, for the event cap.
	 */
	private JPanel createEventPanel() {
		JPanel eventPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("event.options.title"));
		eventPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
		addCapRow(eventPanel, maxEventsLabel + ":", eventCapSpinner, null,
				FrontendMessages.getHtml("probes.settings.event.cap", "Probes can optionally record single events. " +
						"Events are consolidated after a maximum number of events per thread has been recorded."));
		return eventPanel;
	}

	/**
	 * The help text is a pattern whose placeholders 0 to 3 are filled by format with icon HTML for
	 * servlets, JSPs, EJBs and Spring beans, in that order. It is attached to the detection
	 * checkbox.
	 */
	private Component createJeeSpringPanel() {
		JPanel jeePanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("java.ee.spring.options.title"));
		jeePanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
		jeePanel.add(componentDetectionCheckBox, "split 2");
		jeePanel.add(new HelpLabel(FrontendMessages.buildHtml("probes.settings.component.detection",
				"<p>If selected, ZendeNo detects the following JEE/Spring " +
				"component types:</p>" + 
				"<br/>{0,comment:icon}&#160;servlets<br/> {1,comment:icon}&#160;JSPs<br/> " +
				"{2,comment:icon}&#160;EJBs<br/> {3,comment:icon}&#160;Spring beans" +
				"<p> The corresponding methods have a separate icon in the call tree. For JSPs, the name of the JSP " +
				"source file is displayed instead of the generated class and for EJBs the name of the interface is " +
				"displayed instead of the generated stub or proxy classes. In the \"method\" and the \"class\" " +
				"aggregation levels, the real class names are displayed in square brackets, too.</p>" +
				"<p>Based on this component information, ZendeNo offers the <b>JEE/Spring components aggregation " +
				"level</b> in all call tree views that show time measurements.</p>")
				.format(SwingLafUtils.iconHtml(NodeIcons.servletIcon), SwingLafUtils.iconHtml(NodeIcons.jspIcon),
						SwingLafUtils.iconHtml(NodeIcons.ejbIcon), SwingLafUtils.iconHtml(NodeIcons.springIcon)
						), componentDetectionCheckBox));
		// Uses the same split 2 pairing as the detection checkbox, which puts the help label on
		// the checkbox's row.
		jeePanel.add(allUrlsCheckBox, "split 2");
		jeePanel.add(new HelpLabel(FrontendMessages.getHtml("probes.settings.all.urls", "The \"HTTP server\" probe splits the " +
				"call tree for each recorded request URL. Request URLs that do not have an associated call stack " +
				"are not shown by default." +
				"<p>To display these request URLs at the top level of the call tree you can select this option.</p>"),
				allUrlsCheckBox));
		return jeePanel;
	}

	/**
	 * A split with no count keeps every component added up to the wrap in one cell. sgx payload
	 * gives all title labels in the panel the same width, so the spinners line up. A null unit
	 * adds nothing, and the help label, tied to the spinner, ends the row with wrap.
	 */
	private void addCapRow(JPanel panel, String titleString, JSpinner spinner, String unit, String helpText) {
		JLabel titleLabel = new JLabel(titleString);
		panel.add(titleLabel, "split, sgx payload");
		panel.add(spinner);
		if (unit != null) {
			panel.add(new JLabel(unit));
		}
		panel.add(new HelpLabel(helpText, spinner), "wrap");
	}

}

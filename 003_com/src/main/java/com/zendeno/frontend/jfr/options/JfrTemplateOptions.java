/*
 * First wizard step: chooses a JFR template from the catalog, shows its high-level setting editors
 * and holds the maximum snapshot size. A hash of the sorted event names in the initially selected
 * template names a per-event-set folder; if a last_used.jfc exists there, it is added as an extra
 * entry and selected. Each selection change reparses the selected entry into template, builds
 * editors for it, or an info text for the last-used entry, and marks it clean. saveSettings,
 * called by the wizard's finish, stores the max size in the config and writes the current template
 * to the last-used file.
 */
package com.zendeno.frontend.jfr.options;

import com.welneria.framework.gui.GroupLabel;
import com.welneria.framework.gui.MultilineLabel;
import com.welneria.framework.gui.TitledSeparator;
import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.welneria.framework.io.FileUtil;
import com.welneria.framework.util.HashBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jfr.editor.JfrSettingEditor;
import com.zendeno.frontend.jfr.editor.JfrSettingGroup;
import com.zendeno.frontend.jfr.editor.JfrTemplateLoader;
import com.zendeno.frontend.jfr.settings.model.JfrTemplate;
import com.zendeno.frontend.jfr.settings.model.JfrTemplateSupport;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.miginfocom.swing.MigLayout;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Wizard step with options for template and snapshot size.
 */
public class JfrTemplateOptions extends JfrWizardStep {

	private static final String LOG_NAME = JfrTemplateOptions.class.getName();

	public static final String TEMPLATE_DROP_DOWN_NAME = "templateDropDown";

	private MaxSizeOptions sizeOptions;

	private TypedComboBox<Map.Entry<String, String>> templateBox;

	private JPanel settingsPanel;

	/**
	 * The most recently parsed template; null until the first successful parse.
	 */
	private JfrTemplate template;

	/**
	 * Matched by identity in refreshSettings to tell the injected entry from catalog entries.
	 */
	private AbstractMap.SimpleEntry<String, String> lastUsedEntry;

	/**
	 * Stays null when the model has no selection, and then saveSettings writes no template file.
	 */
	private String settingsKey;

	/**
	 * @param wizard containing wizard
	 */
	public JfrTemplateOptions(JfrRecordingWizard wizard) {
		super(wizard, LOG_NAME);
		initialize();
	}

	@Override
	protected String getTitle() {
		return FrontendMessages.getMessage("jfr.recording.options.label");
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		sizeOptions = new MaxSizeOptions();
		templateBox = new TypedComboBox<>();
		templateBox.setName(TEMPLATE_DROP_DOWN_NAME);

		// Each entry's key is the label shown by the renderer and its value is the template XML
		// that is parsed below.
		Set<Map.Entry<String, String>> templates = Objects.requireNonNull(getTemplateCatalog().getTemplates()).entrySet();
		DefaultComboBoxModel<Map.Entry<String, String>> model = new DefaultComboBoxModel<>(new Vector<>(templates));
		// A DefaultComboBoxModel built from a non-empty Vector selects its first element, so the
		// key comes from the first catalog template.
		loadLastUsed(model);
		templateBox.setModel(model);
		templateBox.setRenderer(new TemplateEntryRenderer());

		settingsPanel = new JPanel();
		settingsPanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
	}

	private void loadLastUsed(DefaultComboBoxModel<Map.Entry<String, String>> model) {
		Map.Entry<String, String> entry = (Map.Entry<String, String>)model.getSelectedItem();
		if (entry == null)
			return;

		// The last used settings are stored per set of event names
		HashBuilder hash = new HashBuilder();
		for (String eventName : parseEventNames(entry.getValue()))
			hash.add(eventName);
		// Sorting the names first makes the key independent of their order in the XML; only the
		// first 10 characters of the digest are kept.
		settingsKey = hash.digest().substring(0, 10);

		File file = lastUsedFile(settingsKey);
		if (file.exists()) {
			try {
				String lastUsed = FileUtil.readText(file);
				lastUsedEntry = new AbstractMap.SimpleEntry<>(FrontendMessages.getMessage("last.used.jfr.entry.label"), lastUsed);
				model.addElement(lastUsedEntry);
				model.setSelectedItem(lastUsedEntry);
			} catch (IOException e) {
				// A read failure is only printed, and no last-used entry is offered.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects the name attribute of every element named "event", ignoring case, and sorts them;
	 * any parse error yields an empty list. External entities and DTD loading are turned off, so
	 * parsing reads nothing outside the given string.
	 */
	private List<String> parseEventNames(String contents) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			List<String> list = new ArrayList<>();
			parser.parse(new InputSource(new StringReader(contents)), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					if (qName.equalsIgnoreCase("event")) {
						String name = attributes.getValue("name");
						if (name != null) {
							list.add(name);
						}
					}
				}
			});
			list.sort(Comparator.naturalOrder());
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Collections.emptyList();
	}

	private static File lastUsedFile(String key) {
		return new File(ConfigManager.getInstance().getUserConfigDir(), "jfr_settings/" + key + "/last_used.jfc");
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		// validate lets the panel lay out the editors that were just replaced.
		templateBox.addActionListener(e -> {
			refreshSettings();
			settingsPanel.validate();
		});
	}

	@Override
	protected void onShown() {
		super.onShown();
		infoPanel.setVisible(false);
		refreshSettings();
	}

	@Override
	protected JPanel buildPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
		sizeOptions.addTo(panel);
		panel.add(new JLabel(FrontendMessages.getMessage("available.templates.label")));
		panel.add(templateBox, "growx");
		panel.add(new TitledSeparator(FrontendMessages.getMessage("selected.template.settings.label")), "newline para, growx, spanx, wrap para");
		panel.add(settingsPanel, "spanx, growx");
		return panel;
	}

	private void refreshSettings() {
		// Old editors are removed even when nothing is selected.
		settingsPanel.removeAll();
		Map.Entry<String, String> entry = getSelectedEntry();
		if (entry != null) {
			String contents = entry.getValue();
			try {
				template = JfrTemplate.parse(new InputSource(new StringReader(contents)),
					JfrTemplateSupport.unitSource());
				// Only the injected last-used entry skips the loader and gets the info text
				// instead of editors.
				if (entry != lastUsedEntry) {
					JfrTemplateLoader loader = new JfrTemplateLoader(template);
					loader.load();
					for (JfrSettingGroup group: loader.groups())
						addGroup(group);
				} else {
					showLastUsedInfo();
				}
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtil.showMessage(
					this,
					FrontendMessages.getMessage("template.parsing.error.alert"),
					FrontendMessages.getMessage("template.parsing.error.message"),
					JOptionPane.ERROR_MESSAGE);
			}
			// Reset after the editors are built, so confirmCancel only asks about changes made
			// after this point.
			template.setDirty(false);
		}
	}

	private void addGroup(JfrSettingGroup group) {
		List<JfrSettingEditor> settings = group.getSettings();
		// A group without settings adds nothing, not even its label.
		if (group.getSettings().isEmpty())
			return;
		String label = group.getLabel();
		if (label != null && !label.isEmpty())
			settingsPanel.add(new GroupLabel(label), "spanx, growx, gapbottom para");
		for (JfrSettingEditor editor: settings)
			editor.addTo(settingsPanel);
	}

	private void showLastUsedInfo() {
		settingsPanel.add(new MultilineLabel(FrontendMessages.getText("jfr.last.used.info",
			"The high-level configuration UI is not available when reusing the last " +
			"settings. JFR settings can be modified in detail in the next step." +
			"<p>" +
			"Settings are saved separately for each set of available events, " +
			"so they can only be applied to matching JVMs.</p>"
			)));
	}

	private Map.Entry<String, String> getSelectedEntry() {
		return (Map.Entry<String, String>)templateBox.getSelectedItem();
	}

	public JfrTemplate getTemplate() {
		return template;
	}

	public int getMaxSize() {
		return sizeOptions.getMaxSize();
	}

	public void saveSettings() {
		ConfigManager configManager = ConfigManager.getInstance();
		// The max size is stored globally and saved asynchronously, whether or not a template file
		// is written afterwards.
		configManager.getCatalog().setMaxSnapshotSize(getMaxSize());
		configManager.saveAsync();

		if (settingsKey == null)
			return;

		File file = lastUsedFile(settingsKey);
		file.getParentFile().mkdirs();
		try {
			// Writes the template with the user's edits, so the next wizard for the same event set
			// offers it as the last-used entry.
			template.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renderer for template entries.
	 */
	private static class TemplateEntryRenderer extends StyledListRenderer {

		@Override
		protected void customizeStyledLabel(JList list, Object value,
						int index,
						boolean isSelected,
						boolean cellHasFocus) {
			// Only the entry's key is rendered, never the template XML.
			super.customizeStyledLabel(list, keyOf(value), index, isSelected, cellHasFocus);
		}

		private String keyOf(Object value) {
			return ((Map.Entry<String, String>)value).getKey();
		}

	}

}

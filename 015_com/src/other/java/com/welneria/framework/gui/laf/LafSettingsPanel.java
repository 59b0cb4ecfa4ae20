/*
 * Lets the user edit the theme and custom UI font stored in LafSettings. loadSettings copies the
 * settings into the controls, and saveSettings or saveSettingsChecked copy them back. Before
 * saving, the controls are compared with the stored values to decide whether to tell the user that
 * a restart is needed. The font checkbox is tied to the NATIVE theme option through
 * linkToSelection, and the checkbox enables the font combo box.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.AppServices;
import com.welneria.framework.gui.ResourceStrings;
import com.welneria.framework.gui.SegmentedSelector;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.scale.JBUIScale;
import com.jidesoft.combobox.FontExComboBox;

import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Allows the user to adjust settings that configure the initial state of the
 * user interface. Specifically, this panel allows the user to choose the
 * look and feel theme and an application wide font.
 */
public class LafSettingsPanel extends JPanel {
	private SegmentedSelector<LafType> themeSelector;
	private JCheckBox customFontCheckBox;
	private FontExComboBox fontComboBox;

	/**
	 * The controls must exist before layout uses them, so the order of these calls matters.
	 */
	public LafSettingsPanel() {
		createControls();
		layoutControls();
	}

	private void createControls() {
		themeSelector = new SegmentedSelector<>(LafType.selectableValues());
		customFontCheckBox = new JCheckBox("Use custom UI font:");
		fontComboBox = new FontChooserComboBox();
	}

	private void layoutControls() {
		EditorUiUtils.setTitledBorder(this, "Theme");

		setLayout(new MigLayout("insets 0, wrap", "[grow]"));

		themeSelector.addTo(this);

		add(EditorUiUtils.linkToSelection(customFontCheckBox, themeSelector.getOption(LafType.NATIVE), true),
				"newline para, split");
		HelpText.addWithHelp(EditorUiUtils.enableWithCheckBox(fontComboBox, customFontCheckBox), "growx", this,
				"For best results, keep the selected size close to the default font size. Adjusting"
				+ " the custom UI font is not available for the \"" + LafType.NATIVE + "\" look and"
				+ " feel.");
	}

	public void loadSettings(LafSettings settings) {
		themeSelector.setSelectedValue(settings.getLafType());
		customFontCheckBox.setSelected(settings.isCustomFontEnabled());

		String fontFamily = settings.getFontFamily();
		int fontSize = settings.getFontSize();

		// Example: a stored Dialog font at size 12 is shown as the system font's family and size;
		// any other pair is shown as stored.
		if (fontFamily.equals("Dialog") && fontSize == 12) {
			// Dialog 12 is replaced by the system font
			Pair<String, Integer> def = JBUIScale.getSystemFontData();
			fontFamily = def.first;
			fontSize = def.second;
		}

		Font font = new Font(fontFamily, Font.PLAIN, fontSize);
		fontComboBox.setSelectedFont(font);
	}

	public void saveSettings(LafSettings settings) {
		saveSettingsChecked(settings, false);
	}

	/**
	 * Saves the settings to {@code settings}.
	 *
	 * @param settings the settings object to store the result in
	 * @param forceRestartRequired if true, the "restart is required" message is always shown
	 */
	public void saveSettingsChecked(LafSettings settings, boolean forceRestartRequired) {
		// The comparison runs before the settings are overwritten, so it sees the old values.
		confirmRestartIfChanged(settings, forceRestartRequired);

		settings.setLafType(themeSelector.getSelectedValue());
		settings.setCustomFontEnabled(customFontCheckBox.isSelected());
		// The stored family and size stay unchanged when the custom font is off or no font is
		// selected.
		if (customFontCheckBox.isSelected() && fontComboBox.getSelectedFont() != null) {
			Font font = fontComboBox.getSelectedFont();
			settings.setFontFamily(font.getFamily());
			settings.setFontSize(font.getSize());
		}
	}

	private void confirmRestartIfChanged(LafSettings settings, boolean forceRestartRequired) {
		// The message is shown once if a restart is forced, or if the theme or the checkbox
		// differs from the settings, or if the checkbox is on and the font family or size differs.
		if (forceRestartRequired ||
				themeSelector.getSelectedValue() != settings.getLafType() ||
				customFontCheckBox.isSelected() != settings.isCustomFontEnabled() ||
				customFontCheckBox.isSelected() &&
					(!fontComboBox.getSelectedFont().getFamily().equals(settings.getFontFamily()) ||
					fontComboBox.getSelectedFont().getSize() != settings.getFontSize())) {
			AppServices.getInstance().showMessage(ResourceStrings.getMessageOwner(),
					"Delayed configuration change",
					"The UI appearance will be changed when " +
					AppServices.getInstance().getApplicationName() + " is restarted.",
					1);
		}
	}
}

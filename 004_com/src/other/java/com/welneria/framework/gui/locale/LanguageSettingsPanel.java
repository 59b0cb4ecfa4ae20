/*
 * Settings panel with a language drop-down that stages a language change. applyLanguage shows the
 * stored choice. confirmLanguageChange compares the selection with that choice and asks for
 * consent before one risky switch. It then tells the user the change is delayed and stores the new
 * code.
 */
package com.welneria.framework.gui.locale;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.Application;
import com.welneria.framework.i18n.Language;
import com.welneria.framework.i18n.LocaleSettings;
import com.welneria.framework.i18n.LanguageOption;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LanguageComboBox;
import com.welneria.framework.gui.Messages;

import java.util.EnumSet;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LanguageSettingsPanel extends JPanel {

	private LanguageComboBox<LanguageOption> languageBox;

	private EnumSet<LanguageOption> languages;

	public LanguageSettingsPanel(EnumSet<LanguageOption> languages) {
		// A copy, so adding options below leaves the caller's set untouched.
		this.languages = EnumSet.copyOf(languages);
		this.languages.add(LanguageOption.AUTO_DETECT);
		// True only when the system property ejt.reverseEnglish equals "true", ignoring case.
		if (Boolean.getBoolean("ejt.reverseEnglish")) {
			this.languages.add(LanguageOption.REVERSE_ENGLISH);
		}
		createLanguageBox();
		buildUi();
	}

	private void createLanguageBox() {
		languageBox = new LanguageComboBox<>(languages);
	}

	private void buildUi() {
		SwingLafUtils.setTitledBorder(this, Messages.getString("locale.title"));
		setLayout(new MigLayout("insets 0", "[][grow]"));
		add(new JLabel(Messages.getString("locale.ui.language.label")));
		add(languageBox, "growx");
	}

	public void applyLanguage() {
		languageBox.setSelectedOption(currentLanguage());
	}

	public boolean confirmLanguageChange() {
		LanguageOption newSetting = languageBox.getSelectedOption();
		// An unchanged selection returns true without saving or showing anything.
		if (newSetting != currentLanguage()) {
			// Switching from an English UI to Simplified Chinese needs explicit consent; declining
			// returns false and stores nothing.
			if (newSetting == LanguageOption.SIMPLIFIED_CHINESE &&
					Language.getCurrent() == Language.ENGLISH &&
					!Application.getInstance().showConfirmDialog(this,
							"Confirm language change",
							"Please note that it may be difficult to switch back to English after restarting Orbitview if you cannot read Chinese. Do you want to proceed?",
							DialogOption.PROCEED, DialogOption.CANCEL, 3).isPositive())
				return false;
			Application.getInstance().showMessageDialog(this,
					Messages.getString("delayed.configuration.change.alert"),
					Messages.getString("delayed.language.change.message",
							new Object[]{Application.getInstance().getApplicationName()}), 1);
			LocaleSettings.setLanguageCode(languageBox.getSelectedOption().getCode());
		}
		return true;
	}

	private LanguageOption currentLanguage() {
		// Maps the stored code back to an option; both applyLanguage and confirmLanguageChange
		// rely on this mapping.
		return LanguageOption.fromCode(LocaleSettings.getLanguageCode());
	}
}

/*
 * A Swing panel that lets the user pick an interface language from a combo box and stores the
 * choice in LocaleSettings. The constructor copies the given locale set, adds the auto-detect
 * entry, then builds the combo and lays it out. applyLanguage loads the current setting into the
 * combo. confirmLanguageChange later compares the combo with that setting, may ask for
 * confirmation, shows a notice and writes the new locale.
 */
package com.welneria.framework.gui.language;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.localization.LocaleKey;
import com.welneria.framework.localization.LocaleSettings;
import com.welneria.framework.localization.SupportedLocale;

import java.util.EnumSet;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LanguagePanel extends JPanel {
	private EnumComboPanel<SupportedLocale> languageCombo;
	private EnumSet<SupportedLocale> languages;

	public LanguagePanel(EnumSet<SupportedLocale> languageSet) {
		// Copying keeps the caller's set unchanged by the additions below; a null set makes copyOf
		// throw.
		languages = EnumSet.copyOf(languageSet);
		languages.add(SupportedLocale.AUTO_DETECT);
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case.
		if (Boolean.getBoolean("ejt.reverseEnglish"))
			languages.add(SupportedLocale.REVERSE_ENGLISH);
		createLanguageCombo();
		buildLayout();
	}

	private void createLanguageCombo() {
		languageCombo = new EnumComboPanel<SupportedLocale>(languages);
	}

	private void buildLayout() {
		SwingUtils.setTitledBorder(this, Messages2.getString("locale.title"));
		// No outer insets; the label column keeps its preferred width and the second column grows,
		// which the combo fills via growx.
		setLayout(new MigLayout("insets 0", "[][grow]"));
		add(new JLabel(Messages2.getString("locale.ui.language.label")));
		add(languageCombo, "growx");
	}

	public void applyLanguage() {
		languageCombo.setSelectedValue(currentLanguage());
	}

	public boolean confirmLanguageChange() {
		SupportedLocale newLanguage = languageCombo.getSelectedValue();
		// When the selection equals the stored language, nothing is shown or written and true is
		// returned.
		if (newLanguage != currentLanguage()) {
			// The warning appears only when switching to simplified Chinese while English is
			// active; declining returns false and leaves the locale untouched.
			if (newLanguage == SupportedLocale.SIMPLIFIED_CHINESE
					&& LocaleKey.getActive() == LocaleKey.ENGLISH
					&& !Dialogs.getInstance().showChoiceDialog(this, "Confirm language change",
					"Please note that it may be difficult to switch back to English after restarting ZendeNo if you cannot read Chinese. Do you want to proceed?",
					ConfirmChoice.PROCEED, ConfirmChoice.CANCEL, 3).isProceed()) {
				return false;
			}
			Dialogs.getInstance().showMessage(this,
					Messages2.getString("delayed.configuration.change.alert"),
					Messages2.getString("delayed.language.change.message",
							Dialogs.getInstance().getApplicationName()),
					JOptionPane.INFORMATION_MESSAGE);
			// The locale is written only after the notice has been shown.
			LocaleSettings.setLocale(languageCombo.getSelectedValue().getLocale());
		}
		return true;
	}

	private SupportedLocale currentLanguage() {
		// Maps the stored Locale back to its SupportedLocale entry so it can be compared with the
		// combo value.
		return SupportedLocale.fromLocale(LocaleSettings.getLocale());
	}
}

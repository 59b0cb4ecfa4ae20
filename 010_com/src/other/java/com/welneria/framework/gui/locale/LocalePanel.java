/*
 * Settings panel with a single language selector. The options are a copy of the given set plus
 * auto-detect, and two more options are added when their system properties are set. applyLocale
 * shows the stored setting. confirmChange stores a different choice; it first asks for
 * confirmation when the option needs it and the interface is in English, and it always tells the
 * user the change takes effect later.
 */
package com.welneria.framework.gui.locale;

import com.welneria.framework.AppServices;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.i18n.Language;
import com.welneria.framework.i18n.LocaleOption;
import com.welneria.framework.i18n.LocaleSettings;

import java.util.EnumSet;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LocalePanel extends JPanel {

	private EnumComboBox<LocaleOption> selector;

	private EnumSet<LocaleOption> locales;

	public LocalePanel(EnumSet<LocaleOption> availableLocalesList) {
		// Copied so the additions below don't change the caller's set.
		locales = EnumSet.copyOf(availableLocalesList);
		locales.add(LocaleOption.AUTO_DETECT);
		if (Boolean.getBoolean("ejt.reverseEnglish")) {
			locales.add(LocaleOption.REVERSE_ENGLISH);
		}
		if (Boolean.getBoolean("ejt.german")) {
			locales.add(LocaleOption.GERMAN);
		}
		// The selector must exist before buildUi adds it to the layout.
		createSelector();
		buildUi();
	}

	private void createSelector() {
		selector = new EnumComboBox<LocaleOption>(locales);
	}

	private void buildUi() {
		GuiUtils.setTitle(this, Messages.getString("locale.title"));
		// Zero insets, with a label column followed by a column that grows with the panel and
		// holds the selector.
		setLayout(new MigLayout("insets 0", "[][grow]"));
		add(new JLabel(Messages.getString("locale.ui.language.label")));
		add(selector, "growx");
	}

	public void applyLocale() {
		selector.setSelectedValue(getCurrentLocale());
	}

	/**
	 * Returns false only when the user declines the confirmation; an unchanged choice stores
	 * nothing and returns true.
	 */
	public boolean confirmChange() {
		LocaleOption selectedLocale = selector.getSelectedValue();
		if (selectedLocale != getCurrentLocale()) {
			if (selectedLocale.needsConfirmation() && Language.current() == Language.ENGLISH) {
				if (!AppServices.getInstance().askChoice(this, Messages.getString("confirm.language.change.alert"),
						Messages.getString("confirm.language.change.message"), DialogOption.PROCEED,
						DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isPositive()) {
					return false;
				}
			}
			AppServices.getInstance().showAlert(this, Messages.getString("delayed.configuration.change.alert"),
					Messages.getString("delayed.language.change.message", new Object[] { AppServices.getInstance().getApplicationName() }),
					JOptionPane.INFORMATION_MESSAGE);

			LocaleSettings.store(selector.getSelectedValue().toSetting());
		}
		return true;
	}

	private LocaleOption getCurrentLocale() {
		return LocaleOption.fromSetting(LocaleSettings.load());
	}
}

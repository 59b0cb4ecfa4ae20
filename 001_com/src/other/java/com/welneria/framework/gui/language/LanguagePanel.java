/*
 * Settings panel that offers a combo of interface languages and saves the user's choice. The
 * caller's set of options is extended with auto-detect and, when system properties ask for them,
 * with two extra options. resetSelection loads the stored language into the combo. confirmChange
 * compares the combo with the stored language and may ask for confirmation. It then shows a notice
 * and writes the new code to LanguageSettings.
 */
package com.welneria.framework.gui.language;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.LanguageComboBox;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.locale.Language;
import com.welneria.framework.locale.LanguageOption;
import com.welneria.framework.locale.LanguageSettings;

import java.util.EnumSet;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LanguagePanel extends JPanel {
    private LanguageComboBox<LanguageOption> languageCombo;
    private EnumSet<LanguageOption> languages;
    
    public LanguagePanel(EnumSet<LanguageOption> languages) {
        // The set is copied so the additions below never change the caller's set; a null argument
        // throws.
        this.languages = EnumSet.copyOf(languages);
        this.languages.add(LanguageOption.AUTO_DETECT);
        // Boolean.getBoolean is true only when the named system property holds "true", ignoring
        // case; an absent property leaves the option out.
        if (Boolean.getBoolean("ejt.reverseEnglish")) {
            this.languages.add(LanguageOption.REVERSE_ENGLISH);
        }
        if (Boolean.getBoolean("ejt.german")) {
            this.languages.add(LanguageOption.GERMAN);
        }
        // The combo must exist before buildUi adds it to the layout.
        createCombo();
        buildUi();
    }

    private void createCombo() {
        languageCombo = new LanguageComboBox<LanguageOption>(languages);
    }

    private void buildUi() {
        CommonIcons.applyTitle(this, Messages.getString("locale.title"));
        setLayout(new MigLayout("insets 0", "[][grow]"));
        add(new JLabel(Messages.getString("locale.ui.language.label")));
        add(languageCombo, "growx");
    }

    public void resetSelection() {
        languageCombo.setSelected(getCurrentLanguage());
    }
    
    public boolean confirmChange() {
        boolean change = true;
        LanguageOption newLanguage = languageCombo.getSelected();
        // Enum options are compared by identity. Nothing is saved and true is returned when the
        // selection equals the stored language.
        if (newLanguage != getCurrentLanguage()) {
            // Make sure they understand the consequences
            if (newLanguage.isRestartRequired()
                    && Language.current() == Language.ENGLISH) {
                // Confirmation is asked only when the new option needs a restart and the current
                // language is English. Cancelling makes the method return false and skips saving.
                change = AppContext.getInstance().showDialog(this, Messages
                        .getString("confirm.language.change.alert"), Messages
                        .getString("confirm.language.change.message"),
                            DialogOption.PROCEED, DialogOption.CANCEL, 3).isConfirmed();
            }
            
            if (change) {
                AppContext.getInstance().showMessage(this, Messages
                        .getString("delayed.configuration.change.alert"),
                        Messages.getString("delayed.language.change.message",
                                new Object[]{AppContext.getInstance().getApplicationName()}),
                        1);
                // The setting is written only after the notice has been shown.
                LanguageSettings.setLanguage(languageCombo.getSelected().getCode());
            }
        }
        
        return change;
    }

    /**
     * Maps the stored language code back to its option, so the combo and the comparison above use
     * the same type.
     */
    private LanguageOption getCurrentLanguage() {
        return LanguageOption.fromCode(LanguageSettings.getLanguageCode());
    }
}

/*
 * Provides the appearance settings panel: theme mode choice, an optional macOS themes checkbox,
 * and a choice between scaling by percent or by a custom font. `populate` copies a ThemeSettings
 * into the controls. `applyChanges` writes them back, compares against the old values, and queues
 * a theme switch only when the outcome differs. All controls are created and laid out in the
 * constructor, so either method can be called right after construction. `populate` is expected to
 * run first so that the comparisons start from the settings' state.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.GuiServices;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.OptionGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ActionRegistry;
import com.welneria.framework.gui.SpinnerFactory;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HeaderTooltip;
import com.welneria.framework.gui.WindowStateRegistry;
import com.jidesoft.combobox.FontExComboBox;

import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class ThemePanel extends JPanel {

    /**
     * Public name given to the scale spinner through the factory.
     */
    public static final String SCALE_SPINNER_NAME = "scalePercentageSpinner";

    private OptionGroup<ThemeMode> themeModeGroup;
    private JCheckBox macosThemesCheckBox;
    private OptionGroup<ScaleType> scaleTypeGroup;
    private JSpinner scalePercentageSpinner;
    private FontExComboBox fontChooser;

    public ThemePanel() {
        createComponents();
        layoutComponents();
    }

    private void createComponents() {
        themeModeGroup = new OptionGroup<>(ThemeMode.selectableValues());
        macosThemesCheckBox = new JCheckBox(Messages.getString("use.macos.themes.checkbox"));
        scaleTypeGroup = new OptionGroup<>(ScaleType.values());
        scalePercentageSpinner = SpinnerFactory.createSpinner(3, 10, SCALE_SPINNER_NAME);
        fontChooser = new FontChooser();
    }

    private void layoutComponents() {
        GuiUtils.setTitledBorder(this, Messages.getString("theme.title"),
            Messages.buildHtml("theme.settings.help",
                """
                        Changes will be applied when you close this dialog. \
                        To switch between light and dark themes manually at any time, use the <tt>{0}</tt> keyboard shortcut. \
                        Such a change is temporary and will not change the setting in this dialog.""")
                    .format(ActionRegistry.getKeyStrokeText(ThemeManager.THEME_TOGGLE_KEY)));
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        themeModeGroup.addTo(this);

        // The checkbox is added only when this system property is true. It is still populated and
        // read, so when hidden it writes back the value it was given.
        if (Boolean.getBoolean("zendeno.macosThemeCheckbox"))
            add(macosThemesCheckBox, "newline para");

        JRadioButton defaultFontToggle = scaleTypeGroup.getRadioButton(ScaleType.DEFAULT_FONT);
        JRadioButton customFontToggle = scaleTypeGroup.getRadioButton(ScaleType.CUSTOM_FONT);

        // `sgx scaleType` puts both radio button components in one width group, so the spinner row
        // and the font row start at the same x.
        add(scaleTypeGroup.getButtonComponent(ScaleType.DEFAULT_FONT), "newline para, split, sgx scaleType");
        add(new HeaderTooltip(ScaleType.DEFAULT_FONT.getHelpText(), new JComponent[] {defaultFontToggle, scalePercentageSpinner}));
        add(GuiUtils.bindToToggleSelected(scalePercentageSpinner, defaultFontToggle));
        add(GuiUtils.bindToToggleSelected(new JLabel("%"), defaultFontToggle));

        add(scaleTypeGroup.getButtonComponent(ScaleType.CUSTOM_FONT), "newline, sgx scaleType, split");
        add(new HeaderTooltip(ScaleType.CUSTOM_FONT.getHelpText(), new JComponent[] {customFontToggle, fontChooser}));
        add(GuiUtils.bindToToggleSelected(fontChooser, customFontToggle), "growx");
    }

    public void populate(ThemeSettings settings) {
        themeModeGroup.setSelectedValue(settings.getMode());
        scaleTypeGroup.setSelectedValue(settings.getScaleType());
        macosThemesCheckBox.setSelected(settings.isUseMacosThemes());
        scalePercentageSpinner.setValue(settings.getScalePercent());
        String family = settings.getFontFamily();
        int size = settings.getFontSize();
        // Dialog at 12 pt is treated as the unset font and replaced by the current look-and-feel
        // "defaultFont", if one exists. Note that the replacement uses the font's face name, not
        // its family.
        if (family.equals("Dialog") && size == 12) {
            Font defaultFont = UIManager.getFont("defaultFont");
            if (defaultFont != null) {
                family = defaultFont.getFontName();
                size = defaultFont.getSize();
            }
        }
        Font font = new Font(family, Font.PLAIN, size);
        fontChooser.setSelectedFont(font);
    }

    public void apply(ThemeSettings settings) {
        // Applies the changes without showing the restart alert.
        applyChanges(settings, false);
    }

    public void applyChanges(ThemeSettings settings, boolean showDelayedChangeAlert) {
        notifyDelayedChange(showDelayedChangeAlert);

        // Original values are read before any setter runs, so the comparisons below see the old
        // state.
        boolean originalUseMacosThemes = settings.isUseMacosThemes();
        ThemeMode originalMode = settings.getMode();

        boolean useMacosThemes = macosThemesCheckBox.isSelected();
        ThemeMode newMode = themeModeGroup.getSelectedValue();
        ThemeMode resolvedMode = ThemeManager.resolveMode(newMode);

        ScaleType originalScaleType = settings.getScaleType();
        int originalScalePercent = settings.getScalePercent();

        int newScalePercent = (int)GuiUtils.commitAndGetValue(scalePercentageSpinner);
        // The percent is stored even when the custom font option is selected.
        settings.setScalePercent(newScalePercent);

        boolean customFont = scaleTypeGroup.isSelected(ScaleType.CUSTOM_FONT);
        // Scale changes when the type changes, the percent changes, or, for a custom font, the
        // chosen family or size differs from the stored one. These font values are compared before
        // they are overwritten below.
        boolean scaleChanged = originalScaleType != scaleTypeGroup.getSelectedValue() || originalScalePercent != newScalePercent ||
                (customFont && (!fontChooser.getSelectedFont().getFamily().equals(settings.getFontFamily()) || fontChooser.getSelectedFont().getSize() != settings.getFontSize()));

        // Modes are compared after resolution. For example, going from AUTO to LIGHT on a light
        // desktop counts as no change, although the new mode is still saved.
        boolean themeChanged = originalUseMacosThemes != useMacosThemes ||
                (ThemeManager.resolveMode(originalMode) != resolvedMode) || scaleChanged;

        settings.setUseMacosThemes(useMacosThemes);
        settings.setMode(newMode);
        settings.setScaleType(scaleTypeGroup.getSelectedValue());
        // The stored font is replaced only for a custom font with a selection; otherwise the
        // previous family and size remain.
        if (customFont && fontChooser.getSelectedFont() != null) {
            Font font = fontChooser.getSelectedFont();
            settings.setFontFamily(font.getFamily());
            settings.setFontSize(font.getSize());
        }

        if (themeChanged) {
            // The switch runs later on the event thread, using the mode resolved here. Window
            // state is reset only when scaling changed.
            EventQueue.invokeLater(() -> ThemeManager.switchTheme(resolvedMode == ThemeMode.DARK, settings));
            if (scaleChanged)
                WindowStateRegistry.reset();
        }
    }

    private void notifyDelayedChange(boolean showDelayedChangeAlert) {
        // The alert shows only when requested and names the application in its message.
        if (showDelayedChangeAlert) {
            GuiServices.getInstance().showAlert(BaseFrame.getCurrentWindow(),
                    Messages.getString("delayed.configuration.change.alert"),
                    Messages.getString("delayed.appearance.change.message", new Object[]{GuiServices.getInstance().getApplicationName()}),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

}

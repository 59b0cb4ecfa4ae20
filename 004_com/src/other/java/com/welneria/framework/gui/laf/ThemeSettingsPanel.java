/*
 * A settings panel with a theme selector, a custom UI font check box and a font chooser, backed by
 * LookAndFeelSettings. loadSettings copies stored values into the controls; it shows the system
 * font instead of the "Dialog" 12 default. saveSettings first compares the controls with the
 * stored values and may show an information message. Only then does it overwrite the settings.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.ApplicationContext;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LayoutUtils;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.BaseFrame;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.scale.JBUIScale;
import com.jidesoft.combobox.FontExComboBox;

import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThemeSettingsPanel extends JPanel {
    private EnumComboBox<ContentElement> themeCombo;
    private JCheckBox overrideFontCheckBox;
    private FontExComboBox fontComboBox;

    public ThemeSettingsPanel() {
        initComponents();
        layoutComponents();
    }

    private void initComponents() {
        // Only the values returned by ContentElement.getSupportedTypes are offered.
        themeCombo = new EnumComboBox<ContentElement>(ContentElement.getSupportedTypes());
        overrideFontCheckBox = new JCheckBox(Messages.getString("custom.ui.font.label"));

        fontComboBox = new FontChooserComboBox();
    }

    private void layoutComponents() {
        SwingLafUtils.setTitledBorder(this, Messages.getString("theme.title"));

        // One growing column, and each component wraps to a new row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        themeCombo.addTo(this);
        // "split" lets the check box share its row with the font chooser added next; "newline
        // para" starts that row with a paragraph gap.
        add(overrideFontCheckBox, "newline para, split");
        LayoutUtils.addWithHint(SwingLafUtils.bindEnabled(fontComboBox, overrideFontCheckBox),
                "growx",
                this, Messages.getText("theme.override.ui.font",
                        "For best results, keep the selected size close to the default font size."));
    }

    public void loadSettings(LookAndFeelSettings settings) {
        themeCombo.setSelectedValue(settings.getTheme());
        overrideFontCheckBox.setSelected(settings.isOverrideUiFont());

        String fontFace = settings.getUiFontFace();
        int fontSize = settings.getUiFontSize();
        // Let's render defaults in a way consistent with the system, not as "Dialog" or 12px
        if (fontFace.equals("Dialog") && fontSize == 12) {
            Pair<String, Integer> systemFontData = JBUIScale.getSystemFontData();
            fontFace = systemFontData.first;
            fontSize = systemFontData.second;
        }
        Font font = new Font(fontFace, Font.PLAIN, fontSize);
        fontComboBox.setSelectedFont(font);
    }

    public void applySettings(LookAndFeelSettings settings) {
        // fonts is false here, so the message appears only when a control differs from the stored
        // value.
        saveSettings(settings, false);
    }

    public void saveSettings(LookAndFeelSettings settings, boolean fonts) {
        // This must run before the setters below, since it compares the controls with the values
        // they are about to overwrite.
        notifyIfChanged(settings, fonts);

        settings.setTheme(themeCombo.getSelectedValue());
        settings.setOverrideUiFont(overrideFontCheckBox.isSelected());

        // With the override off or no font chosen, the stored face and size are left as they were.
        if (overrideFontCheckBox.isSelected() && fontComboBox.getSelectedFont() != null) {
            Font font = fontComboBox.getSelectedFont();
            settings.setUiFontFace(font.getFamily());
            settings.setUiFontSize(font.getSize());
        }
    }

    private void notifyIfChanged(LookAndFeelSettings settings, boolean fonts) {
        // Example: switching the theme from LIGHT to DARCULA shows the message. Font face and size
        // are compared only while the override check box is selected.
        if (fonts ||
                themeCombo.getSelectedValue() != settings.getTheme() ||
                overrideFontCheckBox.isSelected() != settings.isOverrideUiFont() ||
                overrideFontCheckBox.isSelected() && (!fontComboBox.getSelectedFont().getFamily().equals(settings.getUiFontFace()) || fontComboBox.getSelectedFont().getSize() != settings.getUiFontSize())) {
            ApplicationContext.getInstance().showMessage(
                    BaseFrame.getActiveWindow(),
                    Messages.getString("delayed.configuration.change.alert"),
                    Messages.getString("delayed.appearance.change.message", new Object[]{ApplicationContext.getInstance().getApplicationName()}),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
}

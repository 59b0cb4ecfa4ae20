// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/** Popup panel for choosing a font: family and size, with a preview; OK makes the font the selected object. */
public class FontChooserPanel extends PopupPanel {
    protected JComboBox<Object> _fontNameComboBox;
    protected JSpinner _sizeSpinner;
    private JLabel preview;

    @SuppressWarnings("unchecked")
    public FontChooserPanel() {
        _fontNameComboBox = new JComboBox<>((DefaultComboBoxModel<Object>) createFontNameComboBoxModel());
        _sizeSpinner = new JSpinner(new SpinnerNumberModel(12, 4, 96, 1));
        add(createFontChooserPanel(), BorderLayout.NORTH);
        add(createPreviewPanel(), BorderLayout.CENTER);
        JButton ok = new JButton("OK");
        ok.addActionListener((ActionEvent e) -> setSelectedObject(currentFont()));
        JPanel buttons = new JPanel();
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);
        installListeners();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected DefaultComboBoxModel createFontNameComboBoxModel() {
        return new DefaultComboBoxModel(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    }

    protected JComponent createFontChooserPanel() {
        JPanel panel = new JPanel();
        panel.add(_fontNameComboBox);
        panel.add(_sizeSpinner);
        return panel;
    }

    protected JComponent createPreviewPanel() {
        preview = new JLabel("AaBbYyZz", SwingConstants.CENTER);
        preview.setBorder(BorderFactory.createEtchedBorder());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(preview, BorderLayout.CENTER);
        return panel;
    }

    protected void installListeners() {
        _fontNameComboBox.addActionListener(e -> updatePreview());
        _sizeSpinner.addChangeListener(e -> updatePreview());
    }

    private Font currentFont() {
        Object family = _fontNameComboBox.getSelectedItem();
        int size = ((Number) _sizeSpinner.getValue()).intValue();
        return new Font(family == null ? Font.DIALOG : family.toString(), Font.PLAIN, size);
    }

    private void updatePreview() {
        if (preview != null) {
            preview.setFont(currentFont());
        }
    }

    /** Shows the given font in the chooser. */
    public void setSelectedFont(Font font) {
        if (font != null) {
            _fontNameComboBox.setSelectedItem(font.getFamily());
            _sizeSpinner.setValue(font.getSize());
        }
    }
}

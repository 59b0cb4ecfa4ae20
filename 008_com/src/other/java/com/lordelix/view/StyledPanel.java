package com.lordelix.view;

import com.sylanex.app.widgets.RadioGroup;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.combobox.AbstractComboBox;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * This class defines a panel whose components can be transparently
 * styled to match a styled component.
 *
 *
 */
public class StyledPanel extends JPanel {

	/**
     * Style the specified component if appropriate.
     * Generic components are styled by making them non-opaque so they 
     * don't overwrite their surroundings and making their foreground color
     * the styled component's color so text will be readable.
     *
     * @param comp the component to style
     */
    protected <C extends JComponent> C styleComponent(C comp) {
        // Styling applies only when both this panel and ScreenUtils enable it; otherwise the
        // component is returned unchanged.
        if (isStyled() && SwingLafUtils.isStyledLaf()) {
            comp.setOpaque(false);

            // The foreground is read from getStyledComponent, so subclasses can take their text
            // color from another component.
            comp.setForeground(StyledPanel.this.getStyledComponent().getForeground());
        }

        return comp;
    }
    
    /**
     * Style the radio buttons within the grouping as appropriate.
     * Delegates to styleComponent the styling of each button in the group.
     * 
     * @param buttonGroup  the radio button group
     */
    protected void styleRadioButtons(RadioGroup<?> buttonGroup) {
        for (JRadioButton curButton : buttonGroup.getButtons()) {
            styleComponent(curButton);
        }
    }

    /**
     * Style the specified text field as appropriate.  By default nothing is done
     * to the text field as it will be used in various situations.
     *
     * @param field the field to style
     * @return the field for call chaining
     */
    protected JTextField styleTextField(JTextField field) {
        return field;
    }

    /**
     * Style the specified combo box as appropriate.  By default nothing is
     * done to the combo box - this method is here to make exceptions easier
     * in components that have more specific styling.
     *
     * @param combo the combo box to style
     * @return the combo box for call chaining
     */
    protected JComboBox styleComboBox(JComboBox combo) {
        return combo;
    }

    /**
     * Takes the specified titled border and styles it. 
     * The default behavior changes the title color to the styled component's foreground if styling
     * is being used.
     * 
     * @param titledBorder  the titled border to style
     * 
     * @return the specified border for call chaining
     */
    protected TitledBorder styleTitledBorder(TitledBorder titledBorder) {
        if (isStyled() && SwingLafUtils.isStyledLaf()) {
            titledBorder.setTitleColor(StyledPanel.this.getStyledComponent().getForeground());
        }

        return titledBorder;
    }
    
    /**
     * Style the specified combo box as appropriate.
     * 
     * @param combo  the combo box whose colorings are to be styled
     * 
     * @return the specified combo box for call chaining
     */
    protected AbstractComboBox styleAbstractComboBox(AbstractComboBox combo) {
        if (isStyled()) {
            // Building a new Color from the RGB value gives a plain color in place of a UI
            // resource, so a look-and-feel update won't replace it. This branch ignores
            // isStylingEnabled.
            combo.setForeground(new Color(UIManager.getColor("TextField.foreground").getRGB()));
        }

        return combo;
    }

    /**
     * Creates a panel with a titled border with the specified title and layoutManager.
     * 
     * @param title  the title of the panel 
     * @param layoutManager  the layout manager for the panel
     * 
     * @return the new panel
     */
    protected JPanel createTitledPanel(String title, LayoutManager layoutManager) {
        JPanel titledPanel = new JPanel();
        // The title border sits outside a 3-pixel empty inset, and the title color follows
        // styleTitledBorder.
        titledPanel.setBorder(BorderFactory.createCompoundBorder(
            styleTitledBorder(BorderFactory.createTitledBorder(title)),
            BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        titledPanel.setLayout(layoutManager);

        return styleComponent(titledPanel);
    }

    /**
     * @return true if the panel is styled. Subclasses can override in subclasses 
     * where not every instances will be styled externally.
     */
    protected boolean isStyled() {
        // Defaults to true; with the global styling switch also on, every styled helper changes
        // its component.
        return true;
    }

    /**
     * @return the component whose foreground color is inherited when styling.
     */
    protected JComponent getStyledComponent() {
        return this;
    }
}

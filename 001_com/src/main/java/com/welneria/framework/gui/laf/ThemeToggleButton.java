/*
 * A borderless menu bar button that switches the application between the light and dark themes. A
 * click asks LafHelper for the opposite of the current dark state. The icon shows the theme a
 * click would switch to. It is rebuilt when the look and feel changes and when select or deselect
 * changes the selected flag, which picks the icon tint.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ThemeListeners;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.ui.FlatButtonUI;
import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenuBar;

/**
 * Button in menu bar to switch between light and dark color themes.
 */
public class ThemeToggleButton extends FlatButton {
    private static final FlatSVGIcon darkModeSvg = CommonIcons.svgIcon("dark_mode.svg", 16);
    private static final FlatSVGIcon lightModeSvg = CommonIcons.svgIcon("light_mode.svg", 16);

    /**
     * Each filter recolors black in the SVGs to the UIManager color under the given key, wrapped
     * in a LazyUiManagerColor.
     */
    private static final FlatSVGIcon.ColorFilter textFilter = createColorFilter("Label.foreground");
    private static final FlatSVGIcon.ColorFilter disabledTextFilter = createColorFilter("Label.disabledForeground");
    
    private static FlatSVGIcon.ColorFilter createColorFilter(String from) {
        FlatSVGIcon.ColorFilter colorFilter = new FlatSVGIcon.ColorFilter();
        colorFilter.add(Color.BLACK, new LazyUiManagerColor(from));
        return colorFilter;
    }

    private FlatSVGIcon darkModeIcon = new FlatSVGIcon(darkModeSvg);
    private FlatSVGIcon lightModeIcon = new FlatSVGIcon(lightModeSvg);

    private boolean selected;

    public ThemeToggleButton(LafSettings lafSettings, JMenuBar menuBar) {
        setButtonType(ButtonType.borderless);
        setFocusable(false);

        addActionListener(e -> LafHelper.updateTheme(!isDarkTheme(), lafSettings));

        initIcon();

        // add extra horizontal space
        Dimension size = getPreferredSize();
        // The preferred width grows by 18 pixels (28 becomes 46), and the maximum width is pinned
        // to that value while the height stays unbounded. The menu bar can therefore stretch the
        // button vertically but not horizontally.
        size.width += 18;
        setMaximumSize(new Dimension(size.width, Integer.MAX_VALUE));
        setPreferredSize(size);

        // The glue added before the button pushes it to the trailing end of the menu bar.
        menuBar.add(Box.createGlue());
        menuBar.add(this);

        // Runs initIcon again on each look-and-feel change so the icon and its tint match the new
        // theme.
        ThemeListeners.addLafChangeListener(this, ThemeToggleButton::initIcon);
    }

    private void initIcon() {
        updateIcon();
    }

    private void updateIcon() {
        // A dark theme shows the light-mode icon and a light theme the dark-mode one. When
        // selected the icon uses the label foreground tint, otherwise the disabled one.
        FlatSVGIcon icon = isDarkTheme() ? lightModeIcon : darkModeIcon;
        icon.setColorFilter(selected ? textFilter : disabledTextFilter);
        setIcon(icon);
        repaint();
    }

    private boolean isDarkTheme() {
        return LafHelper.isDarkLaf();
    }

    public void select() {
        selected = true;
        updateIcon();
    }

    public void deselect() {
        selected = false;
        updateIcon();
    }

    @Override
    public void updateUI() {
        // A borderless FlatButtonUI whose background is a plain fill of the whole button in the
        // component's background color; the fill is skipped when that color is null.
        setUI(new FlatButtonUI(false) {
            @Override
            protected void paintBackground(Graphics g, JComponent c) {
                Color background = getBackground(c);
                if (background != null) {
                    g.setColor(background);
                    g.fillRect(0, 0, c.getWidth(), c.getHeight());
                }
            }
        });
    }
}

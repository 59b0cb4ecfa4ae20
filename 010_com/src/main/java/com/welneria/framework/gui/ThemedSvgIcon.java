package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.LafHelper;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * SVG icon whose default color can be swapped for a theme color and adapted for selected or
 * focused states.
 */
public class ThemedSvgIcon extends FlatSVGIcon implements ResourceIcon {

	/**
	 * Pixels of exactly this color are the ones replaced by the color filters.
	 */
	public static final Color replaceableColor = new Color(31, 31, 31); // #1f1f1f
	public static final Color errorRed = new Color(238, 0, 0); // #ee0000
	public static final LightOrDarkColor themeColor = new LightOrDarkColor(new Color(80, 80, 80), new Color(200, 200, 200));
	private boolean adaptOnFocus = true;
	
	/**
	 * Apply focus icon colors to all icons in all actions in provided source.<br>
	 * This only happens if the flag is set and the component owns the permanent focus or is a combo box list.
	 * @param ignoreColorSettings whether the renderer ignores color settings
	 * @param actionSource the source with icons
	 * @param component component that derives the focus states
	 */
	public static void applyFocusIconColors(final boolean ignoreColorSettings, ActionSource actionSource, JComponent component) {
		if (ignoreColorSettings) {
			// Combo box popup lists are recolored even without permanent focus, identified by
			// their component name.
			if (FlatUIUtils.isPermanentFocusOwner(component) || "ComboBox.list".equals(component.getName())) {
				recolorIcons(actionSource);
			}
		}
	}

	private static void recolorIcons(ActionSource actionSource) {
		// Icons are left alone when selection colors are not distinct from normal ones.
		if (GuiUtils.hasDistinctSelectionColors()) {
			for (ActionSource.ActionEntry entry : actionSource.getIconTargets()) {
				Icon icon = entry.getIcon();
				if (icon instanceof ThemedSvgIcon) {
					ThemedSvgIcon themedIcon = (ThemedSvgIcon) icon;
					entry.setIcon(themedIcon.getAdaptedIcon());
				}
				else if (icon instanceof ActionSource) {
					ActionSource icons = (ActionSource) icon;
					// Containers that can be cloned are recolored on the copy so shared instances
					// stay unchanged; otherwise they are recolored in place.
					ActionSource copy = icons.cloneIconContainer();
					if (copy != null) {
						recolorIcons(copy);
						entry.setIcon((Icon) copy);
					}
					else {
						recolorIcons(icons);
					}
				}
			}
		}
	}

	public ThemedSvgIcon(String name, int width, int height) {
		super(name, width, height);
	}

	public ThemedSvgIcon(FlatSVGIcon icon) {
		super(icon);
	}

	@Override
	public String getResourceName() {
		final String name = getName();
		// Returns the part after the last slash; a name without a slash is returned whole.
		return name.substring(name.lastIndexOf("/") + 1);
	}

	@Override
	public URL getResourceUrl() {
		final ClassLoader classLoader = getClassLoader();
		final ClassLoader loader = classLoader != null ? classLoader : FlatSVGIcon.class.getClassLoader();
		return loader.getResource(getName());
	}

	/**
	 * Select icon based on state.
	 * 
	 * @return the icon adapted to the selected state
	 */
	public FlatSVGIcon getAdaptedIcon() {
		// An icon that already carries the theme filter is returned as is, so adapting twice never
		// wraps filters again.
		if (getColorFilter() instanceof ThemeColorFilter) {
			return this;
		}
		// The existing filter becomes the delegate, so colors other than the replaceable one keep
		// their earlier mapping.
		return new FlatSVGIcon(this).setColorFilter(new ThemeColorFilter(getColorFilter()));
	}

	public FlatSVGIcon getFocusAdaptedIcon(boolean selected, JComponent component) {
		return adaptOnFocus && selected && component != null && FlatUIUtils.isPermanentFocusOwner(component) ? getAdaptedIcon() : this;
	}
	
	public ThemedSvgIcon getThemedIcon() {
		 return withColor(themeColor);
	}

	/**
	 * Creates variant of this icon with the provided color to replace the default color #1f1f1f
	 * 
	 * @return the new icon in the provided color
	 */
	public ThemedSvgIcon withColor(Color color) {
		return withColors(color, color);
	}
	
	public ThemedSvgIcon withColors(Color fillColor, Color aa) {
		ThemedSvgIcon copy = new ThemedSvgIcon(this);
		copy.adaptOnFocus = true;
		copy.setColorFilter(new ColorFilter().add(replaceableColor, fillColor, aa));
		return copy;
	}
	
	/**
	 * Creates variant of this icon with bright red color replaced with error color channels
	 * 
	 * @return the new icon in the provided color
	 */
	public ThemedSvgIcon withErrorColor(Color aaErrorColor) {
		ThemedSvgIcon copy = new ThemedSvgIcon(this);
		// An existing color filter is extended in place on the copy so earlier replacements stay
		// in effect.
		if (copy.getColorFilter() instanceof ColorFilter) {
			((ColorFilter)copy.getColorFilter()).add(errorRed, aaErrorColor, aaErrorColor);
		}
		else {
			copy.setColorFilter(new ColorFilter().add(errorRed, aaErrorColor, aaErrorColor));
		}
		return copy;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// we need to show the selected icon if the mouse is hovering over the menu item
	    if (c instanceof JMenuItem) {
	        JMenuItem item = (JMenuItem) c;
	        // Hovered, unselected menu items and open menus paint the adapted icon to match the
	        // highlight.
	        if (item.isArmed() && !item.isSelected() || c instanceof JMenu && ((JMenu)c).isSelected()) {
	        	getAdaptedIcon().paintIcon(c, g, x, y);
	        	return;
			}
	    }
		super.paintIcon(c, g, x, y);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ThemedSvgIcon) {
			ThemedSvgIcon that = (ThemedSvgIcon) obj;
			try {
				// Equality needs the same resource URI and an equal color filter; an invalid URI
				// makes icons unequal.
				return this.getResourceUrl().toURI().equals(that.getResourceUrl().toURI())
					&& Objects.equals(this.getColorFilter(), that.getColorFilter());
			} catch (URISyntaxException e) {
				return false;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// The hash uses only the focus flag, which is the same for icons that are equal, so the
		// equals and hashCode contract holds.
		return Objects.hashCode(adaptOnFocus);
	}
	
	private static class ThemeColorFilter extends ColorFilter {
		
		private final ColorFilter delegate;

		public ThemeColorFilter(ColorFilter delegate) {
			this.delegate = delegate;
		}

		@Override
		public Color filter(Color color) {
			if (color.equals(replaceableColor)) {
				// In dark themes the replaceable color becomes the dark theme color; otherwise it
				// becomes the list selection foreground.
				return LafHelper.isDarkLaf() ? themeColor.getDarkColor() : UIManager.getColor("List.selectionForeground");
			}
			return delegate != null ? delegate.filter(color) : color;
		}
	}

}

package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Helpers for sizing buttons and laying them out in boxes.
 */
public class ButtonLayouts {
	
	/**
	 * Adds no glue around the components.
	 */
	public static final int NONE = 0;
	/**
	 * Adds glue before the components.
	 */
	public static final int LEADING = 1;
	/**
	 * Adds glue after the components.
	 */
	public static final int TRAILING = 2;
	/**
	 * Adds glue before and after the components.
	 */
	public static final int BOTH = LEADING | TRAILING;
	
	/**
	 * A zero-width, 16-high icon keeps text buttons the same height as icon buttons.
	 */
	public static final Icon spacerIcon = new BlankIcon(0, 16);
	public static final String equalizeKey = "buttonEqualize";
	public static final String spacerWidthKey = "buttonSpacerWidth";
	public static final String originalIconKey = "originalIcon";
	
	/**
	 * Both spacer sizes are 0x0, so the rigid areas add no space; only spacerWidthKey adds width.
	 */
	private static final Dimension horizontalSize = new Dimension(0, 0);
	private static final Dimension verticalSize = new Dimension(0, 0);
	
	public static <T extends AbstractButton> T clearMinimumSize(T button) {
		button.setMinimumSize(null);
		return button;
	}
	
	private ButtonLayouts() {
	}
	
	private static abstract class EqualizedBox extends Box {
		
		private final Component[] components;
		private final int alignFlags;
		
		protected EqualizedBox (int orientation, Component[] components, int alignFlags) {
			super(orientation);
			
			this.components = components;
			this.alignFlags = alignFlags;
			
			// The contents are rebuilt by the configurer rather than once, so sizes are recomputed
			// when the configurer runs again.
			ComponentConfigurer.configure(this, EqualizedBox::rebuild);
		}
		
		private void rebuild() {
			
			// Clearing first lets rebuild run again without adding the same components twice.
			this.removeAll();
			Component[] sizedComponents = layoutComponents(components);
			Component glue = createBoxGlue();
			
			addComponents(this, sizedComponents, glue, alignFlags);
		}
		
		/**
		 * This method can be used to post-process components to add spacing.
		 */
		protected abstract Component[] layoutComponents(Component[] components);
		
		/**
		 * Creates glue compatible with this box.
		 */
		protected abstract Component createBoxGlue();
		
		/**
		 * Gives the equalizable buttons the widest preferred width and inserts spacing before each button. The input components array is reused as part of building the result.
		 */
		protected Component[] equalizeButtons(Component[] components, Dimension spacerSize) {
			List<Component> rv = new LinkedList<>();
			List<JButton> equalizables = new LinkedList<>();
			
			int maxWidth = 0;
			
			for (Component next : components) {
				
				if (next instanceof JButton) {
					JButton button = (JButton) next;
					
					// buttons with text recompute their preferred size
					if (!(button.getText() == null || button.getText().isEmpty())) {
						button.setPreferredSize(null);
					}
					
					Boolean eqFalse = (Boolean) button.getClientProperty(equalizeKey);
					// Only an explicit Boolean.FALSE opts a button out; a non-Boolean value makes
					// this cast throw.
					if (eqFalse == null || eqFalse) {
						// by default, buttons are involved in equalization (can be opted out)
						maxWidth = Math.max(maxWidth, button.getPreferredSize().width);
						equalizables.add(button);
					}
					
					// A spacer goes before every button, equalized or not; non-button components
					// get none.
					rv.add(Box.createRigidArea(spacerSize));
					Integer spacerWidth = (Integer) button.getClientProperty(spacerWidthKey);
					if (spacerWidth != null) {
						rv.add(Box.createHorizontalStrut(GuiUtils.scaleInt(spacerWidth)));
					}
				}
				
				// Null entries in the input are skipped.
				if (next != null)
					rv.add(next);
			}
			
			// adjust the size of equalizable buttons
			for (JButton next : equalizables) {
				Dimension size = next.getPreferredSize();
				size.width = maxWidth;
				next.setPreferredSize(size);
				next.setMinimumSize(size);
				next.setMaximumSize(size);
			}
			
			// If the result fits the input array it is filled in place and a null follows the last
			// entry; otherwise a new array is made.
			Component[] result = rv.toArray(components);
			
			return result;
		}
		
		private void addComponents(Box box, Component[] components, Component glue, int alignFlags) {
			if ((alignFlags & LEADING) != 0) {
				// The same glue instance is added at both ends with BOTH; a component can only
				// have one parent, so the leading glue is moved to the end.
				box.add(glue);
			}
			
			for (Component component : components) {
				if (component != null)
					box.add(component);
			}
			
			if ((alignFlags & TRAILING) != 0) {
				box.add(glue);
			}
		}
	}
	
	private static class HorizontalEqualizedBox extends EqualizedBox {
		
		public HorizontalEqualizedBox(Component[] components, int alignFlags) {
			super(BoxLayout.X_AXIS, components, alignFlags);
		}
		
		@Override
		protected Component[] layoutComponents(Component[] components) {
			return equalizeButtons(components, horizontalSize);
		}
		
		@Override
		protected Component createBoxGlue() {
			return Box.createHorizontalGlue();
		}
	};
	
	private static class VerticalEqualizedBox extends EqualizedBox {
		
		public VerticalEqualizedBox(Component[] components, int alignFlags) {
			super(BoxLayout.Y_AXIS, components, alignFlags);
		}
		
		@Override
		public Component[] layoutComponents(Component[] components) {
			return equalizeButtons(components, verticalSize);
		};
		
		@Override
		protected Component createBoxGlue() {
			return Box.createVerticalGlue();
		}
		
	};
	
	/**
	 * Creates a horizontal box of the components, with glue placed as the flags say.
	 */
	public static Box horizontalBox(Component[] interiorComponents, int alignFlags) {
		return new HorizontalEqualizedBox(interiorComponents, alignFlags);
	}
	
	/**
	 * Creates a vertical box of the components, with glue placed as the flags say.
	 */
	public static Box verticalBox(Component[] interiorComponents, int alignFlags) {
		return new VerticalEqualizedBox(interiorComponents, alignFlags);
	}
	
	/**
	 * Leaves the sizes of the button as they are.
	 */
	public static <T extends AbstractButton> T normalizeButton(T button) {
		return padButton(button, false);
	}
	
	/**
	 * When add is set, fixes all sizes of the button to its current preferred size plus padding.
	 */
	public static <T extends AbstractButton> T padButton(T button, boolean add) {
		if (add) {
			// Clearing the old limits first keeps getPreferredSize from being clamped by them.
			button.setMinimumSize(null);
			button.setMaximumSize(null);
			Dimension size = button.getPreferredSize();
			// Adds 4 pixels each way, e.g. 80x24 becomes 84x28, fixed as minimum, preferred and
			// maximum.
			size.height += 4;
			size.width += 4;
			button.setPreferredSize(size);
			button.setMinimumSize(size);
			button.setMaximumSize(size);
		}
		
		return button;
	}
	
	/**
	 * Applies a spacer icon to the button.
	 */
	public static JButton applySpacerIcon(JButton button) {
		button.setIcon(GuiUtils.iconUnlessMac(spacerIcon));
		button.setIconTextGap(0);
		return button;
	}
	
}

package com.welneria.framework.gui.hover;

/**
 * The three levels are the values setThreshold gives meaning to; any value other than 1 or 2
 * behaves like LEVEL_THREE, which expands on overflow on any side.
 */
public interface Hoverable {
	int LEVEL_ONE = 1;
	int LEVEL_TWO = 2;
	int LEVEL_THREE = 3;
	
	/**
	 * @param enabled Enables/Disables the expansion of cut off cells.
	 */
	void setEnabled2(boolean enabled);

	/**
	 * @return Whether the expansion of cut off cells is enabled.
	 */
	boolean isEnabled2();

	/** 
	 * @return The level of additional padding required to trigger expansion.
	 * @see #setThreshold(int)
	 */
	int getThreshold();

	/**
	 * <p>Sets the level of additional padding (beyond the visible space) required to trigger expansion. 
	 * <li>A level of 1 requires horizontal overflow, but no vertical overflow.
	 * <li>A level of 2 expands on vertical overflow.
	 * <li>Any other value expands on any padding on any side.
	 * </p>
	 * 
	 * @param threshold The level that triggers expansion.
	 */
	void setThreshold(int threshold);

	/**
	 * <p>
	 * Sets the delay in milliseconds after mousing over the component before
	 * expanding the renderer.
	 * </p>
	 */
	void setDelay(int delay);

	/**
	 * Hides the expanded renderer, as necessary.
	 */
	void dismiss();
}

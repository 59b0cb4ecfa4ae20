/*
 * Hover settings shared by HoverList and HoverTree; the direction values are bit flags, with BOTH
 * combining them.
 */
package com.gallemex;

public interface HoverSupport
{
	int HORIZONTAL = 0x01;
	int VERTICAL = 0x02;
	int BOTH = HORIZONTAL | VERTICAL;

	void setHoverDelay(int milliseconds);

	void setHoverEnabled(boolean enabled);

	boolean isHoverEnabled();

	void setHoverDirection(int direction);

	int getHoverDirection();
}

package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.views.ViewOptions;

import javax.swing.Icon;

/**
 * A column shown for the active element; copy is used instead of clone.
 */
public abstract class DetailColumn<F extends ActiveViewHolder> implements Cloneable {
    /**
     * Shared icon for values that are not available.
     */
    public static final Icon notAvailableIcon = DialogUtil.loadIcon("not_available_16.png");

	/**
	 * Returns true if the detail column is applicable to the given view panel
	 */
	public abstract boolean isApplicable(BaseViewPanel<F> baseViewPanel);


	/**
	 * Returns the text for the given node and for the given view level.
	 */
	public abstract String getText(F n, ViewOptions.ViewLevel viewLevel);


    public String getTooltip(F n) {
        return null;
    }


    /**
     * Returns the icon for the given node.
     */
	public abstract Icon getIcon(final F n);


	/**
	 * Creates the element shown for the given node.
	 */
    public abstract ToolbarAction createNode(final F n);

    /**
     * Returns a copy of the column.
     */
	public abstract DetailColumn<F> copy();
}

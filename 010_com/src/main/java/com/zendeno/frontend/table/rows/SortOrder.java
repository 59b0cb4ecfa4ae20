/*
 * Two sort directions. Each holds a localised label, which toString returns, a sort icon, and a
 * sign of -1 for DESCENDING or 1 for ASCENDING.
 */
package com.zendeno.frontend.table.rows;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.i18n.common.Messages;

public enum SortOrder
{
    /**
     * The labels and icons are looked up once, when the enum class initialises.
     */
    DESCENDING(Messages.getMessage("descending.label"), -1, DialogUtil.loadIcon("sort_descending.svg")), ASCENDING(Messages.getMessage("ascending.label"), 1, DialogUtil.loadIcon("sort_ascending.svg"));

    private final String label;
    /**
     * Multiplying a comparison result by the sign flips it under DESCENDING; for example, 3 times
     * -1 gives -3.
     */
    private final int sign;
    private final ThemedSvgIcon icon;

    private SortOrder(String label, int sign, ThemedSvgIcon icon)
    {
        this.label = label;
        this.sign = sign;
        this.icon = icon;
    }

    public int getSign()
    {
        return sign;
    }

    public ThemedSvgIcon getIcon()
    {
        return icon;
    }

    @Override
    public String toString()
    {
        return label;
    }
}

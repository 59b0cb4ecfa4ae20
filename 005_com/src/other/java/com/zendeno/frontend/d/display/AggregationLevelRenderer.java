/*
 * Draws AggregationLevel entries with their label and a padded icon. getLevelIcon maps each level
 * to a base icon through a switch. getCachedLevelIcon wraps that icon in a PaddedIcon once per
 * level and keeps it in a lazily created static EnumMap, which every renderer instance shares.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.PaddedIcon;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.awt.Component;
import java.util.EnumMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

// The list renderer for AggregationLevelComboBox
public class AggregationLevelRenderer extends DefaultListCellRenderer {

    public static final Icon jeeSpringIcon = DialogUtil.loadIcon("aggregation_jee_16.png");
    private static EnumMap<AggregationLevel, PaddedIcon> cachedIcons;


    public static Icon getLevelIcon(AggregationLevel level) {

        switch (level) {
        case CLASS   : return NodeIcons.classIcon;
        case PACKAGE : return NodeIcons.packageIcon;
        case METHOD  : return NodeIcons.methodIcon;
        case JEE_SPRING   : return jeeSpringIcon;
        // Any level without its own case falls back to the blank EMPTY_ICON.
        default: return Resources.EMPTY_ICON;
        }
    }


	public static PaddedIcon getCachedLevelIcon(AggregationLevel level) {
        // The map is created on the first call rather than at class load.
        if (cachedIcons == null) {
            cachedIcons = new EnumMap<>(AggregationLevel.class);
        }

        PaddedIcon icon = cachedIcons.get(level);
        if (icon == null) {
            // The base icon gets a padding of 1. The wrapped icon is stored so that later calls
            // for the same level return the same object.
            icon = new PaddedIcon(getLevelIcon(level),1);
            cachedIcons.put(level, icon);
        }
        return icon;
    }


    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // With a null list the base setup is skipped, so colors and border keep whatever an
        // earlier call left. Only the text and icon below are set.
        if (list != null)
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        AggregationLevel level = (AggregationLevel) value;
        // For a null value, the text and icon from the base renderer stay as they are.
        if (level != null) {
            setText(level.getLabel4());
            PaddedIcon icon = getCachedLevelIcon(level);
            setIcon(icon);
        }
        return this;
    }
}

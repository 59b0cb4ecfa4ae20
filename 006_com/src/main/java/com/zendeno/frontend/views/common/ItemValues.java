package com.zendeno.frontend.views.common;

/**
 * The values a panel offers for its selected items. The object tree panel offers none
 * (ObjectTreePanel.getItemValues returns null); no caller reads any member.
 */
public interface ItemValues {
}

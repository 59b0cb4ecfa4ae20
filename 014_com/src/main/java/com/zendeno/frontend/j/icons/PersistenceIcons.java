/*
 * Maps an integer code to one of five persistence icons, each loaded once when the class
 * initializes.
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

public class PersistenceIcons {

	private static final Icon removeIcon = DialogUtil.loadIcon(
			"persistence_remove_16.png");
	private static final Icon updateIcon = DialogUtil.loadIcon(
			"persistence_update_16.png");
	private static final Icon insertIcon = DialogUtil.loadIcon(
			"persistence_insert_16.png");

	private static final Icon queryIcon = DialogUtil.loadIcon(
			"persistence_query_16.png");
	private static final Icon getIcon = DialogUtil.loadIcon(
			"persistence_get_16.png");

	/**
	 * Codes 0 to 3 give the query icon, 4 gives get, 5 and 8 give remove, 6 gives insert, and 7
	 * and 9 give update. Any other value, including a negative one, returns null, so callers must
	 * cope with having no icon.
	 */
	public static Icon getPersistenceIcon(int special) {
		switch (special) {
			case 0:
			case 1:
			case 2:
			case 3:
				return queryIcon;
			case 4:
				return getIcon;
			case 5:
			case 8:
				return removeIcon;
			case 6:
				return insertIcon;
			case 7:
			case 9:
				return updateIcon;
			default:
				return null;
		}
	}

}

/*
 * Toolbar action that opens its fixed URL through Util.showUrl when performed.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Icon;

/**
 * Toolbar action that shows a web page.
 *
 */
public class UrlAction extends ToolbarAction {

	/**
	 * Loaded once when the class initialises and shared by all instances.
	 */
	protected static final Icon smallIcon = IconLoader.loadIcon("web_16.png");
	protected static final Icon largeIcon = IconLoader.loadIcon("web_24.png");

	private URL url;

	public UrlAction(URL url) {
		this.url = url;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		Util.showUrl(url);
	}
}

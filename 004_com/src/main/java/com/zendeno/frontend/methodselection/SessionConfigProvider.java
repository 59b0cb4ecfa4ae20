/*
 * Implements the holder by forwarding classpath reads and method-name writes to the given main
 * window's session configuration, while the selected flag is kept only in this object.
 */
package com.zendeno.frontend.methodselection;

import java.util.List;

import com.zendeno.frontend.MainWindow;

public class SessionConfigProvider implements SessionConfigHolder {

	private MainWindow session;
	private boolean selected;

	public SessionConfigProvider(MainWindow session) {
		this.session = session;
	}

	@Override
	public List<String> getClassPath() {
		return session.getSessionConf().getClassPath();
	}

	@Override
	public void setMethodNames(List<String> methods) {
		session.getSessionConf().setMethodNames(methods);
	}

	@Override
	public MainWindow getSession() {
		return session;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getSelected() {
		return selected;
	}

	@Override
	public String getLabel() {
		// There is no label here; every call throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
}

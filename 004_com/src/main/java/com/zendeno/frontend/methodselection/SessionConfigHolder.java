/*
 * Contract for reading a session's classpath, storing chosen method names, and reaching the
 * session window, a selected flag and a label.
 */
package com.zendeno.frontend.methodselection;

import java.util.List;

import com.zendeno.frontend.MainWindow;

public interface SessionConfigHolder {

	public List<String> getClassPath();

	public void setMethodNames(List<String> methods);

	public MainWindow getSession();

	public void setSelected(boolean selected);

	public String getLabel();
}

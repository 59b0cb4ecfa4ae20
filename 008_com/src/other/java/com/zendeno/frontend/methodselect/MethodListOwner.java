/*
 * Gives a method list panel its host's class path, parent window, session, dirty flag, duplicate
 * warning and help id.
 */
package com.zendeno.frontend.methodselect;

import com.zendeno.frontend.MainWindow;
import com.welneria.framework.gui.BaseDialog;

import java.util.List;

public interface MethodListOwner {
	List<String> getNames();
	void setClassPath(List<String> names);
	BaseDialog getParentWindow();
	MainWindow getSessionState();
	void setDirty(boolean flag);
	String getDuplicateMessage();
	String getHelpId();
}

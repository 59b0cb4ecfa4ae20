/*
 * Gives the method panel and its dialogs access to their surroundings: the class path list, parent
 * window, session, dirty flag, duplicate message and title.
 */
package com.zendeno.frontend.config.intercept.methods;

import com.welneria.framework.gui.AppDialog;
import com.zendeno.frontend.FrontendFrame;

import java.util.List;

public interface MethodSelectionHost {
    List getProbes();
    void setClassPath(List classPath);
    AppDialog getParentWindow();
    FrontendFrame getSession();
    void setDirty(boolean dirty);
    String getDuplicateMessage();
    String getDialogTitle();
}

package com.zendeno.frontend.views.calltree.nodes;

import com.zendeno.frontend.DialogUtil;

import javax.swing.Icon;

/**
 * Icons of the component nodes in the call tree: servlets, JSPs, EJBs and Spring beans.
 */
public class Icons {
    public static final Icon SERVLET = DialogUtil.loadIcon("call_servlet_16.png");
    public static final Icon JSP = DialogUtil.loadIcon("call_jsp_16.png");
    public static final Icon EJB = DialogUtil.loadIcon("call_ejb_16.png");
    public static final Icon SPRING_BEAN = DialogUtil.loadIcon("call_spring_16.png");

    private Icons() {
    }
}

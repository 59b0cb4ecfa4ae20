package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the threads history view: a time line whose tool tips can show stack traces and
 * whose thread names can carry the thread group in brackets.
 */
public class MethodsView extends TimelineView {
    private static final String SHOW_TOOLTIPS_KEY = "showTooltips";
    private static final String SHOW_THREAD_GROUP_KEY = "showThreadGroup";

    private boolean showTooltips = true;
    private boolean showThreadGroup = false;

    public MethodsView() {
        super("methodsView");
    }

    public boolean isShowTooltips() {
        return showTooltips;
    }

    public void setShowTooltips(boolean showTooltips) {
        this.showTooltips = showTooltips;
    }

    public boolean isShowThreadGroup() {
        return showThreadGroup;
    }

    public void setShowThreadGroup(boolean showThreadGroup) {
        this.showThreadGroup = showThreadGroup;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        putAttribute(element, SHOW_TOOLTIPS_KEY, showTooltips);
        putAttribute(element, SHOW_THREAD_GROUP_KEY, showThreadGroup);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        showTooltips = readAttribute(element, SHOW_TOOLTIPS_KEY, showTooltips);
        showThreadGroup = readAttribute(element, SHOW_THREAD_GROUP_KEY, showThreadGroup);
    }
}

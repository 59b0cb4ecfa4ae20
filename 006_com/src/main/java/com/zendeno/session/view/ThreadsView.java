package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the thread monitor view: the thread states that are shown.
 */
public class ThreadsView extends ViewBase {
    private static final String SHOW_RUNNABLE_KEY = "showRunnable";
    private static final String SHOW_WAITING_KEY = "showWaiting";
    private static final String SHOW_BLOCKED_KEY = "showBlocked";
    private static final String SHOW_NET_IO_KEY = "showNetIo";
    private static final String SHOW_DEAD_KEY = "showDead";

    private boolean showRunnable = true;
    private boolean showWaiting = true;
    private boolean showBlocked = true;
    private boolean showNetIo = true;
    private boolean showDead = true;

    public ThreadsView() {
        super("threadsView");
    }

    public boolean isShowRunnable() {
        return showRunnable;
    }

    public void setShowRunnable(boolean showRunnable) {
        this.showRunnable = showRunnable;
    }

    public boolean isShowWaiting() {
        return showWaiting;
    }

    public void setShowWaiting(boolean showWaiting) {
        this.showWaiting = showWaiting;
    }

    public boolean isShowBlocked() {
        return showBlocked;
    }

    public void setShowBlocked(boolean showBlocked) {
        this.showBlocked = showBlocked;
    }

    public boolean isShowNetIo() {
        return showNetIo;
    }

    public void setShowNetIo(boolean showNetIo) {
        this.showNetIo = showNetIo;
    }

    public boolean isShowDead() {
        return showDead;
    }

    public void setShowDead(boolean showDead) {
        this.showDead = showDead;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        putAttribute(element, SHOW_RUNNABLE_KEY, showRunnable);
        putAttribute(element, SHOW_WAITING_KEY, showWaiting);
        putAttribute(element, SHOW_BLOCKED_KEY, showBlocked);
        putAttribute(element, SHOW_NET_IO_KEY, showNetIo);
        putAttribute(element, SHOW_DEAD_KEY, showDead);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        showRunnable = readAttribute(element, SHOW_RUNNABLE_KEY, showRunnable);
        showWaiting = readAttribute(element, SHOW_WAITING_KEY, showWaiting);
        showBlocked = readAttribute(element, SHOW_BLOCKED_KEY, showBlocked);
        showNetIo = readAttribute(element, SHOW_NET_IO_KEY, showNetIo);
        showDead = readAttribute(element, SHOW_DEAD_KEY, showDead);
    }
}

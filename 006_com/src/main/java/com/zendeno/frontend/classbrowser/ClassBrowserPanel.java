/*
 * Shows a jclasslib browser for one class file inside a card panel, switching to an error message
 * when no class file is given. The superclass constructor calls createActions, then
 * createComponents, then buildLayout, so the history actions exist before the toolbar is built and
 * the panel exists before createContent hands it to the layout. HistoryAction reads
 * backwardAction, forwardAction and browser directly to step back and forth through the browser's
 * history.
 */
package com.zendeno.frontend.classbrowser;

import com.install4j.api.Util;
import com.zendeno.frontend.FrontendUtil;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.gjt.jclasslib.browser.BrowserComponent;
import org.gjt.jclasslib.browser.BrowserServices;
import org.gjt.jclasslib.browser.config.window.BrowserPath;
import org.gjt.jclasslib.structures.ClassFile;

public class ClassBrowserPanel extends ContentCardPanel implements BrowserServices {

    /**
     * These fields are assigned while the superclass constructor runs, so giving them initializers
     * here would overwrite those values as soon as that constructor returns.
     */
    Action backwardAction;
    Action forwardAction;

    private JPanel panel;
    BrowserComponent browser;

    private ClassFile classFile;

    public ClassBrowserPanel(ClassViewerFrame owner) {
        super(owner);
    }

    public void showClassFile(ClassFile classFile, String methodName, String descriptor) {
        if (classFile != null) {
            // This is an identity check: the browser is reset only when a different ClassFile
            // instance arrives, so showing another method of the same file keeps the current
            // browser state.
            if (classFile != this.classFile) {
                this.classFile = classFile;
                browser.reset();
            }
            // A null method name shows the class without moving the tree selection to any method.
            if (methodName != null) {
                browser.getTreePane().showMethod(methodName, descriptor);
            }
            showContent();
        } else {
            showMessage();
        }
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    public BrowserComponent getBrowserComponent() {
        return browser;
    }

    public Action getActionBackward() {
        return backwardAction;
    }

    public Action getActionForward() {
        return forwardAction;
    }

    public void activate() {
    }

    public void openClassFile(String name, BrowserPath browserPath) {
    }

    /**
     * A malformed URL only prints a stack trace, and nothing is opened.
     */
    public void showURL(String url) {
        try {
            Util.showUrl(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public boolean canOpenClassFiles() {
        return false;
    }

    protected void createActions() {
        super.createActions();
        backwardAction = new HistoryAction(this, "Backward", FrontendUtil.loadImage("browser_backward_16.png"));
        backwardAction.putValue(Action.SHORT_DESCRIPTION, "Move backward in the navigation history");
        backwardAction.setEnabled(false);
        forwardAction = new HistoryAction(this, "Forward", FrontendUtil.loadImage("browser_forward_16.png"));
        forwardAction.putValue(Action.SHORT_DESCRIPTION, "Move forward in the navigation history");
        forwardAction.setEnabled(false);
    }

    protected void createComponents() {
        super.createComponents();
        panel = new JPanel(new BorderLayout());
        browser = new BrowserComponent(this);
        panel.add(createToolBar(), BorderLayout.NORTH);
        panel.add(browser, BorderLayout.CENTER);
    }

    protected JPanel createContent() {
        return panel;
    }

    protected String getMessage() {
        return "Class file could not be found in class path";
    }

    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.add(backwardAction);
        toolBar.add(forwardAction);
        toolBar.setFloatable(false);
        return toolBar;
    }

}

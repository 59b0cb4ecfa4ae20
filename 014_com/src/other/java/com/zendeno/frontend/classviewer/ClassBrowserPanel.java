/*
 * Card panel that hosts a jclasslib BrowserComponent beneath a toolbar with backward and forward
 * buttons, and serves as that component's BrowserServices. showClass stores a class file, resets
 * the browser only for a different instance, optionally jumps to a method, and switches to the
 * content card. A null class switches to the status card instead. getClassFile gives the browser
 * an empty ClassFile while none is stored.
 */
package com.zendeno.frontend.classviewer;

import com.install4j.api.Util;
import com.zendeno.frontend.IconLoader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.gjt.jclasslib.browser.BrowserComponent;
import org.gjt.jclasslib.browser.BrowserServices;
import org.gjt.jclasslib.browser.config.BrowserPath;
import org.gjt.jclasslib.structures.ClassFile;

public class ClassBrowserPanel extends CardPanel implements BrowserServices {

    /**
     * Returned by getClassFile until a class is shown, so that method never returns null.
     */
    private static final ClassFile EMPTY_CLASS_FILE = new ClassFile();

    private Action backwardAction;
    private Action forwardAction;
    private JPanel contentPanel;
    private BrowserComponent browserComponent;
    private ClassFile classFile;

    public ClassBrowserPanel(ViewerContext context) {
        super(context);
    }

    public void showClass(ClassFile classFile, String methodName, String methodDesc) {
        if (classFile != null) {
            // The check uses identity. Passing the same object again keeps the browser's state,
            // while an equal but distinct instance causes a reset.
            if (classFile != this.classFile) {
                this.classFile = classFile;
                browserComponent.reset();
            }

            // A null method name shows only the class; otherwise the name and descriptor are
            // passed on together.
            if (methodName != null) {
                browserComponent.getTreePane().showMethod(methodName, methodDesc);
            }

            showContent();
        } else {
            showStatus();
        }
    }

    public ClassFile getClassFile() {
        return classFile != null ? classFile : EMPTY_CLASS_FILE;
    }

    public BrowserComponent getBrowserComponent() {
        return browserComponent;
    }

    public Action getBackwardAction() {
        return backwardAction;
    }

    public Action getForwardAction() {
        return forwardAction;
    }

    @Override
    public void activate() {

    }

    @Override
    public void openClassFile(String name, BrowserPath browserPath) {

    }

    @Override
    public void showURL(String s) {
        try {
            // If the string is not a valid URL, the stack trace is printed and nothing is opened.
            Util.showUrl(new URL(s));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canOpenClassFiles() {
        // Tells the browser this panel cannot open other class files; openClassFile above also
        // does nothing.
        return false;
    }

    @Override
    protected void initActions() {
        // Runs from the CardPanel constructor before initPanels, so both actions exist when
        // createToolBar adds them. Both start disabled.
        super.initActions();

        backwardAction = new NavigationAction("Backward", IconLoader.loadImage("browser_backward_16.png"));
        backwardAction.putValue(Action.SHORT_DESCRIPTION, "Move backward in the navigation history");
        backwardAction.setEnabled(false);

        forwardAction = new NavigationAction("Forward", IconLoader.loadImage("browser_forward_16.png"));
        forwardAction.putValue(Action.SHORT_DESCRIPTION, "Move forward in the navigation history");
        forwardAction.setEnabled(false);
    }

    @Override
    protected void initPanels() {
        // Builds contentPanel and browserComponent before layoutCards calls createContentPanel,
        // which only returns the prepared panel.
        super.initPanels();

        contentPanel = new JPanel(new BorderLayout());

        browserComponent = new BrowserComponent(this);

        contentPanel.add(createToolBar(), BorderLayout.NORTH);
        contentPanel.add(browserComponent, BorderLayout.CENTER);
    }

    @Override
    protected JPanel createContentPanel() {
        return contentPanel;
    }

    @Override
    protected String getStatusMessage() {
        return "Class file could not be found in class path";
    }

    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.add(backwardAction);
        toolBar.add(forwardAction);
        toolBar.setFloatable(false);
        return toolBar;
    }

    private class NavigationAction extends AbstractAction {
        public NavigationAction(String label, Icon icon) {
            super(label, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // One class serves both buttons. It identifies the button by comparing itself with the
            // two fields, then moves through the browser component's own history.
            if (this == backwardAction) {
                browserComponent.getHistory().historyBackward();
            } else if (this == forwardAction) {
                browserComponent.getHistory().historyForward();
            }
        }
    }
}

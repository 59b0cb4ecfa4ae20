/*
 * Embeds the jclasslib bytecode browser and acts as its BrowserServices host. showClassFile
 * switches to the browser for a class file, optionally jumping to a method, or to the "not found
 * in class path" message when given null. getClassFile, part of the BrowserServices interface,
 * returns a shared empty ClassFile while nothing has been shown. Back and forward toolbar actions
 * step through the browser's history, and opening and saving class files are reported as
 * unsupported.
 */
package com.zendeno.frontend.classbrowser;

import com.welneria.framework.gui.CommonIcons;
import com.install4j.api.Util;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.frontend.FrontendMessages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import org.gjt.jclasslib.browser.BrowserComponent;
import org.gjt.jclasslib.browser.BrowserServices;
import org.gjt.jclasslib.browser.config.BrowserPath;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.util.SplitterFacade;
import org.gjt.jclasslib.util.SplitterFacadeKt;

public class ClassFileBrowserPanel extends CardLayoutPanel implements BrowserServices {
    static {
        // Registered once, when this class is loaded. The splitter factory it sets builds a JIDE
        // split pane with a gripper, and the split is horizontal whatever direction is passed in.
        SplitterFacadeKt.setSplitterFactory((direction, first, second) -> {
            GripperSplitPane contentPane = new GripperSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            contentPane.setShowGripper(true);
            contentPane.add(first, "flexible");
            contentPane.add(second, "vary");
            return contentPane;
        });
    }

    /**
     * Returned by getClassFile while no file has been set, so that method never returns null.
     */
    private static final ClassFile CLASS_FILE_PLACEHOLDER = new ClassFile();

    private Action backwardAction;
    private Action forwardAction;

    private JPanel panel;
    private BrowserComponent browserComponent;
    /**
     * Null until the first non-null showClassFile call. A later call with null keeps the field and
     * only switches to the message card.
     */
    private ClassFile classFile;

    public ClassFileBrowserPanel(ViewerFrame controller) {
        super(controller);
    }

    public void showClassFile(ClassFile classFile, String methodName, String methodDescriptor) {
        if (classFile != null) {
            // Identity check: showing the same instance again skips the reset, so only the method
            // jump happens. The field is set first, so getClassFile already returns the new file
            // when reset() runs.
            if (classFile != this.classFile) {
                this.classFile = classFile;

                browserComponent.reset();
            }

            // A null method name leaves the browser showing whatever reset or the previous view
            // left.
            if (methodName != null) {
                browserComponent.getTreePane().showMethod(methodName, methodDescriptor);
            }

            showContentCard();
        } else {
            showDisabledCard();
        }
    }

    public ClassFile getClassFile() {
        return classFile != null ? classFile : CLASS_FILE_PLACEHOLDER;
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
    public void openClassFile(String name, BrowserPath path) {
    }

    @Override
    public void showURL(String url) {
        // A malformed URL only prints a stack trace; nothing is shown to the user.
        try {
            Util.showUrl(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canOpenClassFiles() {
        return false;
    }

    @Override
    public boolean canSaveClassFiles() {
        return false;
    }

    @Override
    public void modified() {
    }

    @Override
    protected void createActions() {
        // Runs before createComponents, as CardLayoutPanel orders it, so both actions exist when
        // createToolBar adds them to the toolbar.
        super.createActions();

        backwardAction = new HistoryAction(com.welneria.framework.gui.Messages2.getString("backward.action"), CommonIcons.loadCommonIcon("browser_backward_16.png"));
        backwardAction.putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("backward.description"));
        backwardAction.setEnabled(false);
        forwardAction = new HistoryAction(com.welneria.framework.gui.Messages2.getString("forward.action"), CommonIcons.loadCommonIcon("browser_forward_16.png"));
        forwardAction.putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("forward.description"));
        forwardAction.setEnabled(false);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        panel = new JPanel(new BorderLayout());
        // The browser gets this panel as its BrowserServices.
        browserComponent = new BrowserComponent(this);

        panel.add(createToolBar(), BorderLayout.NORTH);
        panel.add(browserComponent, BorderLayout.CENTER);
    }

    @Override
    protected JPanel createContentComponent() {
        return panel;
    }

    @Override
    protected String getMessage() {
        return FrontendMessages.getMessage("class.file.not.found.in.class.path.label");
    }

    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();

        toolBar.add(backwardAction);
        toolBar.add(forwardAction);

        toolBar.setFloatable(false);
        return toolBar;
    }

    private class HistoryAction extends AbstractAction {

        public HistoryAction(String name, Icon icon) {
            super(name, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // One class serves both buttons; the direction is chosen by comparing this instance
            // with the two action fields.
            if (this == backwardAction) {
                browserComponent.getHistory().historyBackward();
            } else if (this == forwardAction) {
                browserComponent.getHistory().historyForward();
            }
        }

    }

    /**
     * Adapts the JIDE split pane to jclasslib's SplitterFacade by returning itself as the
     * component.
     */
    private static class GripperSplitPane extends JideSplitPane implements SplitterFacade {
        public GripperSplitPane(int newOrientation) {
            super(newOrientation);
        }

        @Override
        public JComponent getComponent() {
            return this;
        }
    }
}

/*
 * Bytecode tab of the source viewer, embedding a jclasslib BrowserComponent and acting as its
 * BrowserServices, so the browser pulls the class to show from getClassFile. The owning frame
 * calls showMethodInClassFile, which swaps the class file, resets the browser when the instance
 * changes, jumps to a method and switches between the content and not-found panels. A toolbar with
 * back and forward actions drives the browser's history, and a static initializer makes jclasslib
 * build its splitters as JIDE split panes.
 */
package com.zendeno.frontend.viewer;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.StandardIcons;
import com.install4j.api.Util;
import com.jidesoft.swing.JideSplitPane;
import com.zendeno.frontend.FrontendMessages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.gjt.jclasslib.browser.BrowserComponent;
import org.gjt.jclasslib.browser.BrowserServices;
import org.gjt.jclasslib.browser.config.BrowserPath;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.util.SplitterFacade;
import org.gjt.jclasslib.util.SplitterFacadeKt;

public class BytecodePanel extends BaseBrowserPanel implements BrowserServices {

    static {
        // The split direction is ignored, all splitters use the same orientation
        SplitterFacadeKt.setSplitterFactory((splitDirection, component, component1) -> {
            SplitterPane splitterPane = new SplitterPane(1);
            splitterPane.setShowGripper(true);
            splitterPane.add(component, "flexible");
            splitterPane.add(component1, "vary");
            return splitterPane;
        });
    }

    private JPanel contentPanel;
    private BrowserComponent browserComponent;
    private Action backwardAction;
    private Action forwardAction;

    private ClassFile classFile;
    /**
     * Shared placeholder returned by getClassFile when no class is loaded, so the browser is never
     * handed null.
     */
    private static final ClassFile EMPTY_CLASS_FILE = new ClassFile();

    public BytecodePanel(SourceViewerFrame viewerFrame) {
        super(viewerFrame);
    }

    public void showMethodInClassFile(ClassFile newClassFile, String methodName, String methodSignature) {
        if ( newClassFile != null) {
            // Identity, not equality, decides whether to reset: passing the same instance again
            // leaves the browser as it is, while a new instance makes reset reload it through
            // getClassFile.
            if ( newClassFile != classFile) {
                classFile = newClassFile;
                browserComponent.reset();
            }

            // A null method name shows the class without selecting a method; the signature is only
            // used together with a name.
            if ( methodName != null) {
                browserComponent.getTreePane().showMethod(methodName, methodSignature);
            }

            showContentPanel();
        } else {
            showNotFoundPanel();
        }
    }

    @Override public void updateUI() {
        super.updateUI();
        // updateUI can run before initComponents, for instance from a Swing superclass
        // constructor, while browserComponent is still null; once it exists, the detail pane is
        // rebuilt so it picks up the new look and feel.
        if ( browserComponent != null) {
            browserComponent.getDetailPane().recreateCurrentPane();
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

    @Override public void activate() {
    }

    /**
     * The browser cannot open other classes from here; canOpenClassFiles and canSaveClassFiles
     * both report false to match.
     */
    @Override public void openClassFile(String className, BrowserPath initialPath) {
    }

    @Override public void showURL(String url) {
        try {
            // A malformed URI or URL is only printed as a stack trace; nothing is shown to the
            // user.
            URI uri = new URI(url);
            Util.showUrl(uri.toURL());
        } catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override public boolean canOpenClassFiles() {
        return false;
    }

    @Override public boolean canSaveClassFiles() {
        return false;
    }

    @Override public void modified() {
        // Nothing to do
    }

    @Override protected void initActions() {
        super.initActions();

        // createToolBar adds backwardAction and forwardAction, so initActions must have run before
        // initComponents builds the toolbar; both start disabled.
        backwardAction = new HistoryAction(Messages.getString("backward.action"), StandardIcons.BACKWARD.getIcon());
        backwardAction.putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("backward.description"));
        backwardAction.setEnabled(false);

        forwardAction = new HistoryAction(Messages.getString("forward.action"), StandardIcons.FORWARD.getIcon());
        forwardAction.putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("forward.description"));
        forwardAction.setEnabled(false);
    }

    @Override protected void initComponents() {
        super.initComponents();

        contentPanel = new JPanel(new BorderLayout());
        browserComponent = new BrowserComponent(this);

        contentPanel.add(createToolBar(), BorderLayout.NORTH);
        contentPanel.add(browserComponent, BorderLayout.CENTER);
    }

    @Override protected JPanel getContentPanel() {
        return contentPanel;
    }

    @Override protected String getNotFoundMessage() {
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
        final BytecodePanel bytecodePanel = BytecodePanel.this;
        public HistoryAction(String name, Icon icon) {
            super(name, icon);
        }
        @Override public void actionPerformed(ActionEvent e) {
            // One class serves both buttons: the action tells which it is by comparing itself with
            // the panel's fields, and any other instance does nothing.
            if ( this == bytecodePanel.backwardAction) {
                bytecodePanel.browserComponent.getHistory().historyBackward();
            }
            else if ( this == bytecodePanel.forwardAction) {
                bytecodePanel.browserComponent.getHistory().historyForward();
            }
        }
    }

    private static class SplitterPane extends JideSplitPane implements SplitterFacade {

        public SplitterPane(int orientation) {
            super(orientation);
        }

        /**
         * Returns itself, so the pane jclasslib receives from the splitter factory is the very
         * component placed in its layout.
         */
        @Override public JComponent getComponent() {
            return this;
        }

    }
}

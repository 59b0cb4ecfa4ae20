/*
 * Shows the controller's source lines in a viewer with copy and find toolbar buttons. When there
 * is no source location, it shows a disabled card with a not-found message instead. ClassTreePanel
 * moves the view by calling goToLine with 1-based lines, and the panel keeps the resulting 0-based
 * first line.
 */
package com.zendeno.frontend.classbrowser;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.viewer.actions.CopyAction;
import com.zendeno.frontend.viewer.actions.FindAction;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToolBar;

public class SourceViewPanel extends CardLayoutPanel
{
    private SourceViewer sourceArea;
    private JPanel panel;
    /**
     * 0-based index of the top visible line; reset to 0 whenever a class is shown.
     */
    private int currentLine;

    private JToolBar toolBar;
    private FindAction sourceToggle;
    private CopyAction actions;

    public SourceViewPanel(ViewerFrame controller) {
        super(controller);
    }

    public int getCurrentLine() {
        return currentLine;
    }

    public SourceViewer getSourceArea() {
        return sourceArea;
    }

    public void showClass(ClassLocator location) {
        currentLine = 0;
        // A null location clears the text, moves to its start and switches to the disabled card.
        if (location == null) {
            sourceArea.clearText();
            sourceArea.moveToDocumentStart(false);
            showDisabledCard();
        } else {
            sourceArea.setLines(getController().getSourceLines());
            showContentCard();
        }
    }

    public void goToLine(int lineNumber) {
        if (lineNumber >= 0 && lineNumber != Integer.MAX_VALUE) {
            currentLine = Math.max(0, lineNumber - 1);
            sourceArea.setFirstLine(currentLine);
        }
    }

    @Override
    protected void createComponents() {
        // The actions are created here because buildUi puts their buttons in the toolbar, so this
        // must run before it.
        super.createComponents();
        sourceToggle = new FindAction(this);
        actions = new CopyAction(this);
    }

    @Override
    protected void buildUi() {
        super.buildUi();

        sourceArea = new SourceViewer();

        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(actions.createToolBarButton(false));
        toolBar.add(sourceToggle.createToolBarButton(false));

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(sourceArea, BorderLayout.CENTER);
    }

    @Override
    protected JPanel createContentComponent() {
        return panel;
    }

    @Override
    protected String getMessage() {
        // Text is looked up from the frontend message bundle by key.
        return FrontendMessages.getMessage("source.file.not.found.in.source.path.alert");
    }
}

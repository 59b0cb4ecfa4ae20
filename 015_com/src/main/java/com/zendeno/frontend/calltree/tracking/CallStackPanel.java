/*
 * Shows a call stack as formatted text in a hidden-by-default panel with a "Show more" link that
 * opens the complete stack in a dialog. setCallStack shows or hides the panel and reformats only
 * when the stack or the options change. It resolves each frame's address through the session panel
 * and lets a line formatter decide how many lines fit. The last non-null stack and options are
 * cached, and the full-stack dialog reads them. Subclasses provide the dialog title and may change
 * the column layout.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.ContentPanel;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.LinkButton;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.shared.views.MethodFormatter;
import com.zendeno.frontend.shared.views.TextFormatter;
import com.zendeno.frontend.views.calltree.StackTraceFormatter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;

import net.miginfocom.swing.MigLayout;

public abstract class CallStackPanel extends ContentPanel {
    public static final String ROOT_PATH_DISPLAY_NAME = "rootPathDisplay";
    public static final String SHOW_MORE_LINK_NAME = "callStackShowMoreLink";
    private LinkButton showMoreLink;
    private FrontendContext session;
    private List<ObjectLocation> rootPath;
    private ProfileScope options;

    /**
     * A null path adds no entry; otherwise the formatted stack, joined by "<br>", is added already
     * selected.
     */
    public static void addStackSection(List<SelectableItem> entries, String title, List<ObjectLocation> path, SessionPanel panel) {
        if (path != null) {
            entries.add(new SelectableItem(title, StackTraceFormatter.format(panel, path, "<br>", true, true)).select());
        }
    }
    /**
     * Created on the first "Show more" click and reused afterwards.
     */
    private StackTraceDialog fullStackDialog;

    public CallStackPanel(FrontendContext context) {
        this.session = context;

        setName(ROOT_PATH_DISPLAY_NAME);
        showMoreLink = new LinkButton("Show more", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFullStack();
            }
        });
        showMoreLink.setToolTipText("Show complete stack trace");
        showMoreLink.setName(SHOW_MORE_LINK_NAME);

        // getColumnLayout is called from the constructor, so an override runs before the
        // subclass's own fields are initialized.
        setLayout(new MigLayout("insets 0", getColumnLayout(), "[grow]"));
        add(getTextView(), "grow");
        add(showMoreLink);

        EditorUiUtils.styleAsPanel(this);
        setVisible(false);
    }

    protected abstract String getDialogTitle();

    protected String getColumnLayout() {
        return "[grow][]";
    }

    /**
     * A null stack only hides the panel and keeps the cached stack. Reformatting happens when the
     * list differs by equals or the options object is a different instance.
     */
    public void setCallStack(List<ObjectLocation> callStack, ProfileScope options) {
        boolean visible = callStack != null;
        setVisible(visible);

        if (visible && (!Objects.equals(rootPath, callStack) || this.options != options)) {
            rootPath = callStack;
            this.options = options;

            List<String> lines = new ArrayList<String>();
            StringBuilder buffer = new StringBuilder();
            TextFormatter lineNumberFormatter = new TextFormatter(true);
            // lines are appended to the text until appendSection returns false
            boolean separator = true;
            SessionPanel sessionPanel = session.getSessionPanel();
            // Walks from the last element to the first, so the end of the list is printed first.
            // Frames whose address resolves to no method are skipped.
            for (int i = callStack.size() - 1; i >= 0; i--) {
                ObjectLocation pair = callStack.get(i);
                MethodDescriptor2 desc = sessionPanel.findMethod(pair.getAddress());
                if (desc == null) {
                    continue;
                }

                StringBuilder methodBuilder = new StringBuilder();
                MethodFormatter.appendMethod(methodBuilder, desc.getMethodSignature(), desc,
                    MethodFormatter.lineDescription(desc, pair.getLineNumber()), options, true, false,
                    sessionPanel, true, false, false, null);
                String line = methodBuilder.toString();
                if (separator) {
                    // Once appendSection returns false nothing more is written to the buffer,
                    // although later lines are still collected; lines.size() gives the index of
                    // the line being appended.
                    separator = lineNumberFormatter.appendSection(buffer, line, lines.size(), false, true);
                }
                lines.add(line);
            }
            getTextView().setContent(buffer.toString());
        }
    }

    private void showFullStack() {
        if (fullStackDialog == null) {
            fullStackDialog = new StackTraceDialog(session, getDialogTitle());
        }
        // Uses the cached stack, so after setCallStack(null) the dialog still shows the last stack
        // that was displayed.
        fullStackDialog.updateStackTrace(rootPath, options);
        fullStackDialog.showDialog(true);
    }
}

/*
 * Abstract panel that shows the leading part of a call stack in a prompt section and opens a
 * dialog with the full stack through a show-more link. setStackTrace resolves each location to a
 * method name through the session panel, rebuilds the text only for changed input, and hides the
 * panel when the stack is null. The dialog shows the remembered stack and aggregation level.
 * Subclasses supply the dialog's title and message, which are read once, when the dialog is first
 * created. The static addStackTraceItem adds a formatted trace to a list as a selected item.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.PromptSectionPanel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.display.DisplayText;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.NodeTextBuilder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;

import net.miginfocom.swing.MigLayout;

public abstract class RootPathDisplay extends PromptSectionPanel {

    public static final String ROOT_PATH_NAME = "rootPathDisplay";
    public static final String SHOW_MORE_LINK_NAME = "callStackShowMoreLink";

    private HyperlinkButton showMoreLink;
    private FrontendContext frontend;
    /**
     * Last stack passed to setStackTrace. It is kept when the stack becomes null, so showing the
     * same stack again skips the rebuild.
     */
    private List<ObjectLocation> stackPath;
    private AggregationLevel stackMode;
    /**
     * Created lazily on the first show-more click and reused afterwards.
     */
    private ResultListPanel stackDialog;

    /**
     * A null trace adds nothing. Otherwise the trace is formatted with "<br>" between frames, and
     * the descriptor returned by select() is appended.
     */
    public static void addStackTraceItem(List<ItemDescriptor> objects, String title, String icon, List<ObjectLocation> stackTrace, SessionPanel client) {

        if (stackTrace != null) {
            ItemDescriptor item = new ItemDescriptor(title, icon, StackTraceFormatter.formatTrace(client, stackTrace, "<br>", true, true));
            objects.add(item.select());
        }

    }

    public RootPathDisplay(FrontendContext frontend) {

        this.frontend = frontend;
        setName(ROOT_PATH_NAME);

        showMoreLink = new HyperlinkButton(CommonMessages.getString("show.more.link.label"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showStackDialog();
            }
        });
        showMoreLink.setToolTipText(CommonMessages.getString("show.stack.trace.description"));
        showMoreLink.setName(SHOW_MORE_LINK_NAME);

        // hidemode 3 makes hidden components take no space in MigLayout.
        setLayout(new MigLayout("insets 0, hidemode 3"));
        add(getPromptSection(), "pushx, grow");

        getPromptSection().addLink(showMoreLink);

        SwingUtils.makeTransparentRecursive(this);
        // Hidden until setStackTrace receives a non-null stack.
        setVisible(false);
    }

    /**
     * Read only when the dialog is first created.
     */
    protected abstract String getDialogTitle();

    protected abstract String getDialogMessage();

    public void setStackTrace(List<ObjectLocation> entry, AggregationLevel aggregationLevel) {

        setVisible(entry != null);
        // Rebuilds only when the stack or the aggregation level changed; equal input keeps the
        // current text.
        if (entry != null && (!Objects.equals(stackPath, entry) || stackMode != aggregationLevel)) {
            stackPath = entry;
            stackMode = aggregationLevel;
            List<String> addressesWithLines = new ArrayList<>();
            StringBuilder str = new StringBuilder();
            DisplayText appender = new DisplayText(true);
            boolean isFirst = true;
            SessionPanel client = frontend.getSessionPanel();
            // Walks the locations from the last to the first.
            for (int i = entry.size() - 1; i >= 0; i--) {
                ObjectLocation addrAndLine = entry.get(i);
                // Locations whose address does not resolve to a method descriptor are skipped and
                // do not count toward the index passed to append.
                MethodDescriptor2 desc = client.findMethodDesc(addrAndLine.getAddress());
                if (desc != null) {
                    StringBuilder nodeLabel = new StringBuilder();
                    NodeTextBuilder.appendNodeTextWithOptions(nodeLabel, desc.getDisplayName(), desc, NodeTextBuilder.synthesizedIndex(desc, addrAndLine.getLineNumber()), aggregationLevel, true, false, client, true, false, false, null);
                    String addressAndLine2 = nodeLabel.toString();

                    if (isFirst) {
                        // isFirst takes append's return value, so text keeps being added to str
                        // until append returns false. The current list size is passed as the
                        // label's index.
                        isFirst = appender.append(str, addressAndLine2, addressesWithLines.size(), false, true);
                    }
                    addressesWithLines.add(addressAndLine2);
                }
            }

            getPromptSection().setHtml(str.toString());
        }
    }

    /**
     * Refreshes the dialog with the current stack and aggregation level each time before showing
     * it.
     */
    private void showStackDialog() {

        if (stackDialog == null)
            stackDialog = (new ResultListPanel(frontend, getDialogTitle(), getDialogMessage()));

        stackDialog.showResults(stackPath, stackMode);
        stackDialog.setDialogVisible(true);
    }

}

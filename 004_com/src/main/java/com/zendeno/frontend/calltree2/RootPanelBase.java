/*
 * Message panel that shows a call path, a list of FrameLocation, as HTML with a "show more" link
 * opening a TraceListDialog on the same path. setPath hides the panel for null and rebuilds the
 * text only when the items differ by equals or the options differ by reference; the last items and
 * options are kept for the dialog. Subclasses supply the dialog's header and title text.
 */
package com.zendeno.frontend.calltree2;

import static com.zendeno.frontend.FrontendMessages.message;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.MessagePanel;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.CallPathBuilder;
import com.zendeno.frontend.display.base.CallPathFormatter;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.views.toolbar.CallTreeModelBuilder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;

import net.miginfocom.swing.MigLayout;

public abstract class RootPanelBase extends MessagePanel
{
    public static final String ROOT_PATH_DISPLAY_NAME = "rootPathDisplay";
    public static final String SHOW_MORE_LINK_NAME = "callStackShowMoreLink";

    private HyperlinkButton showMoreLink;
    private MainWindow app;
    private List<FrameLocation> pathItems;
    private AggregationLevel pathOptions;
    private TraceListDialog detailDialog;

    /**
     * Adds a ParameterEntry whose value is the path formatted with "<br>" separators; null items
     * add nothing.
     */
    public static void addPathSection(List<ParameterEntry> parameters, String key, String name, List<FrameLocation> items, FrameContext f)
    {
        if (items != null) {
            parameters.add(new ParameterEntry(key, name, CallTreeModelBuilder.formatPath(f, items, "<br>", true, true)).build());
        }
    }

    public RootPanelBase(MainWindow app)
    {
        this.app = app;
        setName(ROOT_PATH_DISPLAY_NAME);
        showMoreLink = new HyperlinkButton(message("show.more.link.label"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showDetails();
            }
        });
        showMoreLink.setToolTipText(message("show.stack.trace.description"));
        showMoreLink.setName(SHOW_MORE_LINK_NAME);

        // hidemode 3 makes MigLayout reserve no space for invisible components.
        setLayout(new MigLayout("insets 0, hidemode 3"));
        add(getContentLabel(), "pushx, grow");
        getContentLabel().addLink(showMoreLink);
        SwingUtils.makeTransparentRecursive(this);
        setVisible(false);
    }

    protected abstract String getHeaderText();
    protected abstract String getDetailTitle();

    public void setPath(List<FrameLocation> items, AggregationLevel options)
    {
        // Visibility is updated on every call, even when the text is not rebuilt.
        setVisible(items != null);
        if (items != null && (!Objects.equals(pathItems, items) || pathOptions != options)) {
            pathItems = items;
            pathOptions = options;

            List<String> nodes = new ArrayList<String>();
            StringBuilder pathString = new StringBuilder();
            CallPathBuilder builder = new CallPathBuilder(true);
            boolean insertNewLine = true;
            FrameContext f = app.getFrameContext();
            // Walks from the last element to the first, so the last element of items appears first
            // in the text.
            for (int i = items.size() - 1; i >= 0; --i) {
                FrameLocation item = items.get(i);
                FrameRef m = f.findMethod(item.getMethodId());
                // Locations whose method id is not found in the frame context are skipped
                // entirely.
                if (m != null) {
                    StringBuilder node = new StringBuilder();
                    CallPathFormatter.format(node, m.getClassDesc(), m, CallPathFormatter.describe(m, item.getInvocation()), options, true, false, f, true, false, false, null);
                    String s = node.toString();
                    // Once builder.append returns false it is not called again, so later frames
                    // stay out of pathString; nodes still collects every frame and its size is
                    // passed as the current index.
                    if (insertNewLine)
                        insertNewLine = builder.append(pathString, s, nodes.size(), false, true);
                    nodes.add(s);
                }
            }
            getContentLabel().setHtml(pathString.toString());
        }
    }

    private void showDetails()
    {
        // Created once and reused, so header and title text are read only on the first click; the
        // path is refreshed on every click.
        if (detailDialog == null)
            detailDialog = new TraceListDialog(app, getHeaderText(), getDetailTitle());
        detailDialog.setNodes(pathItems, pathOptions);
        detailDialog.setDialogVisible(true);
    }
}

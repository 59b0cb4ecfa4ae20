/*
 * A tree node for one incoming reference to an object. computeResult builds its label. Detail
 * entries, null targets and instance-of-class references use the reference's own styled name,
 * while the other cases format the target as a reference with the view's name format. In HPROF
 * snapshots, Java frame references also get a "show more" hyperlink in the label and a formatted
 * stack trace as their detail text. resetState discards the cached label and tells the tree model
 * to repaint the node.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.FormatOptions;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.StyledName;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.d.display.ShowMoreNodeLink;
import com.zendeno.frontend.tree.action.DetailKind;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;

import java.util.List;

import javax.swing.tree.TreePath;

public class IncomingReferenceNode extends ReferenceNode implements HyperlinkContainer, DetailKind
{
    /**
     * Hyperlink ranges within the label. They stay null until computeResult runs for a Java frame
     * node, and each recompute passes the previous list back to appendSnapshot.
     */
    private List<StyledLabelHyperlink> highlightRanges;

    public IncomingReferenceNode(HeapItem target, HeapEntry info, ReferencesTab view)
    {
        super(target, info, view);
        addPlaceholderChild(target);
    }

    protected ReferencesTab getTreeView()
    {
        return (ReferencesTab) super.getLayout();
    }

    @Override
    public List<StyledLabelHyperlink> getHyperlinks()
    {
        return highlightRanges;
    }

    @Override
    public void resetState()
    {
        // Dropping the cached result and then firing nodeChanged makes the tree ask for the label
        // again, which recomputes it.
        resetResult();
        getIncomingView().getTreeModel().nodeChanged(this);
    }

    @Override
    protected StyledName computeResult()
    {
        HeapEntry entry = getReferenceInfo();
        HeapItem target = getObject();
        SessionPanel sessionPanel = ((FrontendContext)getTreeView().getHeapWalkerPanel().getSessionView().getFrontend()).getSessionPanel();

        ObjectInfo objectInfo = entry.getInfo();

        StyledName result;
        // Root details, missing targets and instance-of-class references have no target to format,
        // so the reference's own styled name is used.
        if(entry.hasDetail() || target == null || objectInfo.getRenderer() == ReferenceType.INSTANCE_OF_CLASS)
        {
            result = objectInfo.getNameWithStyle(sessionPanel, sessionPanel, sessionPanel);
            // Only Java frame references from HPROF sessions get the link appended; the plain name
            // is kept in the new StyledName.
            if(isJavaFrameNode())
            {
                StringBuilder buf = new StringBuilder(result.getStyledText());
                highlightRanges = StyledLabelUtil.appendSnapshot(buf, highlightRanges, new ShowMoreNodeLink());
                result = new StyledName(result.getName(), buf.toString());
            }
        }
        else
        {
            // Ordinary references show the target formatted for this reference with the view's
            // name format.
            result = target.toReference(objectInfo, getSettings().getViewOptions().getNameFormat());
        }

        return result;
    }

    private boolean isJavaFrameNode() {
        return getReferenceInfo().getId() == ReferenceType.JAVA_FRAME && isHprofHeap();
    }

    private boolean isHprofHeap() {
        return ((FrontendContext) getIncomingView().getFrontend()).getSession().getAgentType() == AgentType.HPROF;
    }

    @Override
    protected boolean isOutgoingReference()
    {
        return false;
    }

    /**
     * Entries with detail, such as GC roots, cannot be expanded; the target argument is not
     * consulted.
     */
    @Override
    protected boolean isExpandable(HeapItem target)
    {
        return !getReferenceInfo().hasDetail();
    }

    @Override
    public ClassInfo getHeapInfo()
    {
        HeapEntry entry = getReferenceInfo();
        return entry.getTarget().getClassDescFor(entry.getInfo());
    }

    @Override
    public String getElementName()
    {
        return "incoming";
    }

    /**
     * Requires the tab's current view to be an IncomingReferencesView, otherwise the cast fails.
     */
    private IncomingReferencesView getIncomingView()
    {
        return (IncomingReferencesView)getTreeView().getCurrentView();
    }

    @Override
    public String getDetailText(TreePath path)
    {
        // Only Java frame nodes in HPROF sessions have detail text, shown unwrapped; all other
        // nodes return null with plain wrapping.
        return isJavaFrameNode() ? buildStackTrace() : null;
    }

    @Override
    public DetailKind.DetailKindType getDetailKindType(TreePath path)
    {
        return isJavaFrameNode() ? DetailKind.DetailKindType.PLAIN_NO_WRAP : DetailKind.DetailKindType.PLAIN;
    }

    /**
     * Builds "<reference id> of <thread name>" followed by one "\n    at <frame>" line per frame.
     * A thread id of 0 omits the "of" part. Null frames give null.
     */
    private String buildStackTrace()
    {
        HeapEntry ref = getReferenceInfo();
        int frameIndex = ref.getDepth();
        long base = ref.getThreadId();
        List frames = getIncomingView().getDescriptionContext().getStackFrames(base, frameIndex);
        if(frames != null)
        {
            StringBuilder buf = new StringBuilder();
            buf.append(ref.getId());
            SessionPanel sessionPanel = ((FrontendContext)getIncomingView().getFrontend()).getSessionPanel();
            if(base != 0)
                buf.append(" of ").append(ReferenceType.threadName(base, (FormatOptions)sessionPanel));
            // The prefix starts the first frame and is also handed to the formatter as the
            // separator for later frames.
            String indentPrefix = "\n    at ";
            buf.append(indentPrefix);
            buf.append(StackTraceFormatter.formatTrace(sessionPanel, frames, indentPrefix, false));
            return buf.toString();
        }
        return null;
    }

    @Override
    protected BaseViewPanel getLayout()
    {
        return getTreeView();
    }
}

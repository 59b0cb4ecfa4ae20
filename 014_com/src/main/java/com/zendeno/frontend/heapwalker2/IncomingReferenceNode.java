/*
 * Tree node for one incoming reference to an object in the heap walker's reference view. For a
 * non-root reference from a known object, the label comes from that object's reference label. GC
 * roots, missing objects and instance-of-class keys instead use the key's own styled name. For
 * Java frame references in HPROF sessions, hyperlinks are pulled out of that name and kept for
 * getHyperlinks, and the node supplies the thread's stack trace as copyable text. GC root nodes
 * cannot be expanded, so a chain ends there.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.welneria.framework.gui.hyperlink.HyperlinkSupport;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.DisplayKey;
import com.zendeno.core.calltree.DisplayLabel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.snapshot.AgentType;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.d.display.ShowMoreNodeLink;
import com.zendeno.frontend.tree.action.TreeTextSource;
import com.zendeno.frontend.stacktrace.StackTraceFormatter;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.views4.ReferencesView;

import java.util.List;

import javax.swing.tree.TreePath;

public class IncomingReferenceNode extends AbstractHeapTreeNode implements HyperlinkSupport, TreeTextSource {

    /**
     * Filled only while a Java frame label is built in createDisplayLabel; it stays null for other
     * nodes.
     */
    private List<Hyperlink> referenceList;

    public IncomingReferenceNode(BaseTreeModel context, ObjectReference ref, ReferencesView treeView) {
        super(context, ref, treeView);
        initObject(context);
    }

    protected ReferencesView getTreeView() {
        return (ReferencesView)super.getPanel();
    }

    @Override
    public List<Hyperlink> getHyperlinks() {
        return referenceList;
    }

    @Override
    public void refresh() {
        // Invalidating first makes createDisplayLabel run again; the model notification then makes
        // the tree repaint this row with the new label.
        invalidateLabel();
        getIncomingView().getTreeModel().nodeChanged(this);
    }

    @Override
    protected DisplayLabel createDisplayLabel() {
        ObjectReference ref = getReference();
        BaseTreeModel context = getObject();

        SessionFrame frame = (SessionFrame)getTreeView().getHeapWalker().getSession().getFrame();
        SessionView session = frame.getMainPanel();

        DisplayKey key = ref.getKey();
        // The object's own reference label is used only when the reference is not a GC root, an
        // object is present, and the key is not INSTANCE_OF_CLASS. All other cases use the key's
        // name.
        if (!ref.isGcRoot() && context != null && key.getType() != ReferenceType.INSTANCE_OF_CLASS) {
            return context.getReferenceLabel(key, frame.getSessionConf().getHeapWalkerSettings().getReferenceLabelFormat());
        } else {
            DisplayLabel label = key.getNameWithStyle(session.getClassNameFormat(), session.getDisplayOptions(), session.getThreadNames());
            if (isJavaFrameNode()) {
                StringBuilder builder = new StringBuilder(label.getStyledText());
                // extractHyperlinks takes the link markup out of the builder and returns the
                // links, reusing the previous list. The cleaned text becomes the new styled text
                // while the plain name is kept.
                referenceList = StyledLabelUtil.extractHyperlinks(builder, referenceList, new ShowMoreNodeLink());
                label = new DisplayLabel(label.getName(), builder.toString());
            }
            return label;
        }
    }

    private boolean isJavaFrameNode() {
        // Both conditions are required: a JAVA_FRAME reference in any other agent type is treated
        // like an ordinary root.
        return getReference().getType() == ReferenceType.JAVA_FRAME && isHprofSession();
    }

    private boolean isHprofSession() {
        return ((SessionFrame)getIncomingView().getFrame()).getController().getAgentType() == AgentType.HPROF;
    }

    @Override
    protected boolean isOutgoing() {
        return false;
    }

    @Override
    protected boolean canExpand(BaseTreeModel context) {
        // Incoming chains stop at GC roots, since a root has no referrers to list.
        return !getReference().isGcRoot();
    }

    @Override
    public ClassData getClassData() {
        ObjectReference ref = getReference();
        // Asks the referencing object for the class data that belongs to this reference's key.
        return ref.getObject().getClassData(ref.getKey());
    }

    @Override
    public String getTypeId() {
        return "incoming";
    }

    private IncomingTreeView getIncomingView() {
        return (IncomingTreeView) getTreeView().getCurrentView();
    }

    @Override
    public String getText(TreePath treePath) {
        // Only Java frame nodes provide custom text; null for the rest.
        return isJavaFrameNode() ? buildStackText() : null;
    }

    @Override
    public TreeTextSource.TextFormat getFormat(TreePath path) {
        // Stack traces are not wrapped, so each frame stays on its own line.
        return isJavaFrameNode() ? TreeTextSource.TextFormat.PLAIN_NO_WRAP : TreeTextSource.TextFormat.PLAIN;
    }

    /**
     * Builds text such as the reference type, then " of " and the thread name, then one indented
     * "at" line per frame. It returns null when the session has no stack trace for this thread and
     * monitor.
     */
    private String buildStackText() {
        ObjectReference ref = getReference();
        int moniterId = ref.getMonitorId();
        long threadId = ref.getThreadId();
        
        List list = getIncomingView().getSession().getStackTrace(threadId, moniterId);
        
        if (list != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(ref.getType());
            SessionFrame frame = (SessionFrame) getIncomingView().getFrame();
            SessionView session = frame.getMainPanel();

            // A thread id of 0 adds no thread name, leaving only the type before the frames.
            if (threadId != 0) {
                builder.append(" of ").append(ReferenceType.threadNameOf(threadId, session.getThreadNames()));
            }
            // The same prefix is also handed to formatTrace, so the frames after the first are
            // introduced the same way as the first.
            String prefix = "\n    at ";
            builder.append(prefix);
            builder.append(StackTraceFormatter.formatTrace(session, list, prefix, false));
            return builder.toString();
        } else {
            return null;
        }
    }

    @Override
    protected ObjectSetPanel getPanel() {
        return getTreeView();
    }
}

/*
 * A tree node that stands for one incoming reference, whose heap entry is the object the reference
 * comes from. createStyledName builds the label. GC roots, nodes without an entry, and
 * INSTANCE_OF_CLASS references use the reference name styled through the session's lookup cache,
 * style settings and snapshot history; all other references use the entry's field description. For
 * Java-frame references from HPROF snapshots, inline labels are pulled out of the styled text into
 * labelList. The tooltip is a stack trace built from the walker's findReferences result and
 * formatted by PathFormatter.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.labels.InlineLabel;
import com.welneria.framework.gui.labels.LabelOwner;
import com.zendeno.core.data.RecordingType;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.ReferenceEntry;
import com.zendeno.core.heap.ReferenceName;
import com.zendeno.core.heap.StyledName;
import com.zendeno.core.heap.ValueType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.common.gui.LabelStyle;
import com.zendeno.frontend.common.gui.views.tooltip.TreeTextProvider;
import com.zendeno.frontend.heapwalker.format.PathFormatter;
import com.zendeno.frontend.heapwalker.ui.base.TreeHost;
import com.zendeno.frontend.heapwalker.ui.views.HeapViewHost;

import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Node in a tree of incoming references.
 */
public class IncomingNode extends AbstractOutgoingNode implements LabelOwner, TreeTextProvider {
    /** Styled labels for java frames */
    private List<InlineLabel> labelList;

    /**
     * IncomingView passes the referring entry here, and it also becomes this node's heap entry.
     */
    public IncomingNode(HeapEntry parent, ReferenceEntry referenceEntry, HeapViewHost ownerView) {
        super(parent, referenceEntry, ownerView);
        setHeapEntry(parent);
    }

    /**
     * Calls super.getViewHost() directly, because the override at the end of the class delegates
     * back here and would otherwise recurse.
     */
    protected HeapViewHost getOwner() {
        return (HeapViewHost) super.getViewHost();
    }

    @Override
    public List<InlineLabel> getLabels() {
        // Stays null until createStyledName has handled a Java-frame reference.
        return labelList;
    }

    @Override
    public void updateLabels() {
        refreshLabel();
        // Ensure that the JTree requests a new row height for this node
        getIncomingView().getTreeModel().nodeChanged(this);
    }

    @Override
    protected StyledName createStyledName() {
        ReferenceEntry ref = getReferenceEntry();
        HeapEntry parentEntry = getHeapEntry();
        SessionPanel session = ((FrontendContext) getOwner().getHeapWalker().getSession()
                .getFrontendContext()).getSessionPanel();
        ReferenceName rn = ref.getName();

        StyledName styledName;
        // Field descriptions need a parent entry. Roots, nodes without one, and class-instance
        // references are named from the ReferenceName itself.
        if (ref.isRoot() || parentEntry == null || rn.getValueType() == ValueType.INSTANCE_OF_CLASS) {
            styledName = rn.getNameWithStyle(session.getLookupCache(),
                    session.getStyleSettings(), session.getSnapshotHistory());

            if (isJavaFrame()) {
                StringBuilder sb = new StringBuilder(styledName.getStyledText());
                // extractLabels removes inline label markup from sb and reuses the previous list;
                // the plain text is kept and the remaining markup becomes the styled text.
                labelList = StyledLabelUtil.extractLabels(sb, labelList,
                        new LabelStyle());
                styledName = new StyledName(styledName.getText(), sb.toString());
            }
        } else {
            // The display mode comes from the reference tree's render options, so a change of mode
            // changes how fields are named.
            styledName = parentEntry.describeField(rn, getReferenceTree().getRenderOptions().getDisplayMode());
        }

        return styledName;
    }

    private boolean isJavaFrame() {
        // Both conditions must hold; Java frames from other recording types get no inline labels,
        // tooltip or no-wrap mode.
        return getReferenceEntry().getValueType() == ValueType.JAVA_FRAME && isHprofSource();
    }

    private boolean isHprofSource() {
        return ((FrontendContext) getIncomingView().getFrontendContext()).getSnapshotInfo()
                .getRecordingType() == RecordingType.HPROF;
    }

    @Override
    protected boolean isRootOnly() {
        return false;
    }

    @Override
    protected boolean isEnabledFor(HeapEntry ci) {
        // The given entry is ignored; only root references are disabled.
        return !getReferenceEntry().isRoot();
    }

    @Override
    public MethodInfo getMethodInfo() {
        ReferenceEntry ref = getReferenceEntry();
        return ref.getEntry().getMethodInfo(ref.getName());
    }

    @Override
    public String getTypeName() {
        return "incoming";
    }

    private IncomingView getIncomingView() {
        return (IncomingView) getOwner().getReferenceView();
    }

    @Override
    public String getTooltip(TreePath treePath) {
        // Non-frame nodes return null, which means no tooltip text.
        return isJavaFrame() ? buildStackText() : null;
    }

    @Override
    public TreeTextProvider.WrapMode getWrapMode(TreePath treePath) {
        // Frame tooltips are not wrapped, so each stack line stays on one row.
        return isJavaFrame() ? TreeTextProvider.WrapMode.PLAIN_NO_WRAP : TreeTextProvider.WrapMode.PLAIN;
    }

    private String buildStackText() {
        ReferenceEntry ref = getReferenceEntry();
        int refIndex = ref.getIndex();
        long refAddress = ref.getAddress();
        // The stack is looked up by the reference's address and index; a null result gives no
        // tooltip.
        List path = getIncomingView().getWalker().findReferences(refAddress, refIndex);
        if (path != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(ref.getValueType());
            SessionPanel session = ((FrontendContext) getIncomingView().getFrontendContext())
                    .getSessionPanel();
            // An address of 0 leaves out the " of <address>" part. The separator passed to
            // formatPath matches the first prefix, so each frame line starts with "    at ", for
            // example "TYPE of addr\n    at a\n    at b".
            if (refAddress != 0) {
                sb.append(" of ").append(ValueType.formatAddress(refAddress, session.getSnapshotHistory()));
            }
            sb.append("\n    at ");
            sb.append(PathFormatter.formatPath(session, path, "\n    at ", false));
            return sb.toString();
        }
        return null;
    }

    @Override
    protected TreeHost getViewHost() {
        return getOwner();
    }
}

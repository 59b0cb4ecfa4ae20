/*
 * Tree node for one outgoing reference from a parent heap item. Its label is either a fixed
 * transitive-reference text, the entry's own description, or the target's styled name. Sorting
 * ranks highlighted nodes apart from the others, and the node asks for a placeholder child
 * whenever its target can be expanded further.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.StyledName;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;

/**
* 输出引用节点
*/
public class OutgoingReferenceNode extends ReferenceNode
{
    public static final StyledName TRANSITIVE_REFERENCE = new StyledName("[transitive reference]");

    public OutgoingReferenceNode(HeapItem item, HeapEntry entry, BaseViewPanel view)
    {
        super(item, entry, view);
    }

    public StyledName computeResult()
    {
        // Short form; the details flag follows the show-declaring-class display setting.
        return buildLabel(false, shouldShowTransitive());
    }

    public StyledName buildLabel(boolean longForm, boolean withDetails)
    {
        HeapEntry entry = getReferenceInfo();
        HeapItem target = entry.getTarget();
        SessionPanel session = ((FrontendContext)getLayout().getHeapWalker().getContext().getOwner()).getSessionPanel();
        // No target together with an UNKNOWN renderer yields the shared transitive-reference
        // constant.
        if ((target == null) && (entry.getRenderer() == ReferenceType.UNKNOWN)) {
            return TRANSITIVE_REFERENCE;
        }
        // Entries with details, entries with no target, and instance-of-class references describe
        // themselves, with the session panel passed for all three arguments; otherwise the target
        // names itself in the context of the entry.
        if ((entry.hasDetail()) || (target == null) || (entry.getRenderer() == ReferenceType.INSTANCE_OF_CLASS)) {
            return entry.getInfo().getNameWithStyle(session, session, session);
        }
        return target.getStyledName(entry.getInfo(), longForm, withDetails);
    }

    /**
    * 该引用指向的节点
    */
    public ClassInfo getHeapInfo()
    {
        HeapEntry entry = getReferenceInfo();
        // This needs a non-null target.
        return entry.getTarget().resolveReference(entry.getInfo());
    }

    public int compareNodes(ReferenceNode other) {
        if ((isHighlighted()) || (other.isHighlighted()))
        {
            // If only one node is highlighted, that node compares greater. If both are, the
            // smaller object compares greater: sizes 100 and 300 give a diff of 200, so the 100
            // node returns 1. The long difference is reduced to its sign.
            if (!other.isHighlighted()) return 1;
            if (!isHighlighted()) return -1;

            long sizeDiff = other.getObject().getSize() - getObject().getSize();
            if (sizeDiff != 0L) { 
                return sizeDiff > 0L ? 1 : -1;
            }
        }

        return super.compareNodes(other);
    }

    protected boolean shouldAddPlaceholder(HeapItem item)
    {
        // A placeholder child makes the node expandable before its children load. It is added for
        // expandable items, for primitive arrays (transitive is always allowed here), and for
        // items with outgoing references.
        return (item.isExpandable()) || ((isTransitiveAllowed()) && (item.getType().isPrimitiveArray())) || (item.getOutgoingCount() > 0);
    }

    protected boolean isTransitiveAllowed()
    {
        return true;
    }

    public String getElementName()
    {
        return "outgoing";
    }

    private boolean shouldShowTransitive()
    {
        return getSettings().getDisplaySettings().isShowDeclaringClass();
    }

    public int compareTo(Object other)
    {
        return compareNodes((ReferenceNode)other);
    }
}

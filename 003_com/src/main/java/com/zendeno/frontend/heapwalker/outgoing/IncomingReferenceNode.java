/*
 * Represents one incoming reference in the heap walker's incoming-reference tree. It wraps the
 * referring (source) object together with the reference. For Java-frame references in HPROF dumps,
 * it also styles the label with highlights, supplies a stack-trace tooltip and turns off wrapping.
 * The label is built lazily by the base class through createLabel. The context must be a
 * ReferenceContext whose reference view is an IncomingReferencesView, because several methods cast
 * to both.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.highlight.Highlight;
import com.welneria.framework.gui.highlight.Highlightable;
import com.zendeno.core.dump.DumpFormat;
import com.zendeno.core.dump.NameResolver;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.NodeLabel;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.core.heap.ReferenceTarget;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.StyleResolver;
import com.zendeno.frontend.ui.view.JavaFrameStyle;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.ui.view.tree.tooltip.TooltipSupplier;
import com.zendeno.frontend.views.common.StackTraceFormatter;
import com.zendeno.frontend.views.heapwalker.objects.ReferenceContext;
import com.zendeno.frontend.views.heapwalker.snapshot.SnapshotContext;

import java.util.List;

import javax.swing.tree.TreePath;

public class IncomingReferenceNode extends AbstractReferenceNode
                                   implements Highlightable, TooltipSupplier
{
   /**
    * Highlight ranges for the Java-frame label, starting as null; each time createLabel styles a
    * Java-frame label, this is replaced with the list that applyHighlights returns.
    */
   private List<Highlight> highlights;

   public IncomingReferenceNode(HeapObject source, ObjectReference reference, ReferenceContext context)
   {
      super(source, reference, context);
      // The base constructor adds no placeholder because shouldAddMarker returns false here; the
      // placeholder is added now, after the reference field is set, because acceptsChild reads
      // getReference().
      addPlaceholderChild(source, context.getSnapshot().getViewComponent());
   }

   protected ReferenceContext getView()
   {
      return (ReferenceContext)super.getContext();
   }

   @Override
   public List<Highlight> getHighlights()
   {
      return highlights;
   }

   @Override
   public void highlightsChanged()
   {
      // The cached label is rebuilt first so that the model's nodeChanged repaints the row with
      // the new highlights.
      refreshLabel();
      getIncomingView().getTreeNodeModel().nodeChanged(this);
   }

   @Override
   protected NodeLabel createLabel()
   {
      ObjectReference reference = getReference();
      HeapObject object = getObject();
      StyleResolver styleResolver = ((FrontendSession)getView().getSnapshot().getDump().getFrontend()).getStyleResolver();
      ReferenceTarget target = reference.getTarget();
      // Transitive references, a null source object and instance-of-class references are labelled
      // by the target's own name; all other references ask the source object to label the target,
      // including the size when the display settings show sizes.
      if( reference.isTransitive() || object == null || target.getKind() == ReferenceKind.INSTANCE_OF_CLASS )
      {
         NodeLabel sourceLabel = target.getNameWithStyle(styleResolver, styleResolver, styleResolver);
         if( isJavaFrame() )
         {
            StringBuilder buffer = new StringBuilder(sourceLabel.getStyledText());
            // The highlighted text is written into the buffer, while the plain text stays
            // unchanged for sorting and export.
            highlights = StyledLabelUtil.applyHighlights(buffer, highlights, new JavaFrameStyle());
            return new NodeLabel(sourceLabel.getPlainText(), buffer.toString());
         }
         else
         {
            return sourceLabel;
         }
      }
      else
      {
         return object.labelFor(target, getSettings().getDisplaySettings().isShowSize());
      }
   }

   private boolean isJavaFrame()
   {
      // Both conditions must hold: the reference kind is JAVA_FRAME and the open dump is in HPROF
      // format.
      return getReference().getKind() == ReferenceKind.JAVA_FRAME && isHprof();
   }

   private boolean isHprof()
   {
      return ((FrontendSession)getIncomingView().getFrontend()).getDumpInfo().getFormat() == DumpFormat.HPROF;
   }

   @Override
   protected boolean shouldAddMarker()
   {
      return false;
   }

   @Override
   protected boolean acceptsChild(HeapObject source, ViewComponent<FrontendSession> view)
   {
      // Transitive references get no placeholder child, so they are not shown as expandable.
      return !getReference().isTransitive();
   }

   @Override
   public ClassDescriptor2 getHeapItem()
   {
      ObjectReference reference = getReference();
      return reference.getSource().resolveTarget(reference.getTarget());
   }

   @Override
   public String getViewKey()
   {
      return "incoming";
   }

   private IncomingReferencesView getIncomingView()
   {
      return (IncomingReferencesView)getView().getReferenceView();
   }

   @Override
   public String getTooltip(TreePath path)
   {
      if( isJavaFrame() )
         return buildStackTrace();
      else
         return null;
   }

   @Override
   public WrapMode getWrapMode(TreePath treePath)
   {
      return isJavaFrame() ? WrapMode.PLAIN_NO_WRAP : WrapMode.PLAIN;
   }

   private String buildStackTrace()
   {
      ObjectReference reference = getReference();
      int stackDepth = reference.getStackDepth();
      // The reference's field id is used as the thread id for the stack-trace lookup.
      long threadId = reference.getFieldId();
      List stackTrace = getIncomingView().getSession().getStackTrace(threadId, stackDepth);
      // When the session has no stack trace for this thread and depth, there is no tooltip.
      if( stackTrace != null )
      {
         StringBuilder buffer = new StringBuilder();
         buffer.append(reference.getKind());
         FrontendSession frontend = (FrontendSession)getIncomingView().getFrontend();
         StyleResolver styleResolver = frontend.getStyleResolver();
         // A thread id of 0 omits the " of <thread>" part, so the text starts with the reference
         // kind followed directly by the frames.
         if( threadId != 0 )
         {
            buffer.append(" of ");
            buffer.append(ReferenceKind.formatId(threadId, (NameResolver)styleResolver));
         }
         // The prefix is appended once before the first frame and is also passed to the formatter.
         String javaPrefix = "\n    at ";
         buffer.append(javaPrefix);
         buffer.append(StackTraceFormatter.format(styleResolver, stackTrace, javaPrefix, false));
         return buffer.toString();
      }
      else
         return null;
   }

   @Override
   protected SnapshotContext getContext()
   {
      return getView();
   }
}

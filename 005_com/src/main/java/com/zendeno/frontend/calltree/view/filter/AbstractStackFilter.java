/*
 * Keeps JFR events whose stack trace matches the nodes of a selected call-tree path, tested either
 * on an IItem through test or on a raw row through matches. Each path node is compared with the
 * next frame that resolves to a method descriptor. Subclasses choose the direction through
 * matchesFromBottom: backward from the last frame, or forward from the first frame.
 * setMethodDescCache must run before matches, since it creates the row accessor.
 */
package com.zendeno.frontend.calltree.view.filter;

import com.zendeno.core.field.accessor.EventTimes;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.filter.AbstractFilter;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.jfr.AccessorCache;
import com.zendeno.frontend.eventcalc.EventFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.tree.TreePath;

import org.openjdk.jmc.common.IMCFrame;
import org.openjdk.jmc.common.IMCStackTrace;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.flightrecorder.JfrAttributes;

public abstract class AbstractStackFilter extends AbstractFilter<IItem> implements EventFilter {
   private List<CallTreeNode> filterPath;
   private AccessorCache attributeAccessor = new AccessorCache();
   private JfrEventReader.MethodDescProvider methodResolver;
   private EventTimes filterMatcher;

   public AbstractStackFilter(TreePath selectedPath, JfrEventReader resolver, Runnable changeListener) {
      super(changeListener);
      // The first path element is dropped and the rest becomes the filter path; a null path gives
      // an empty list, which matches every non-null trace.
      this.filterPath = selectedPath == null
              ? Collections.emptyList()
              : Arrays.stream(selectedPath.getPath()).skip(1L).map(item -> (CallTreeNode)item).collect(Collectors.toList());
      // Without a reader, every frame resolves to null, so no frame can match a path node.
      this.methodResolver = resolver != null ? resolver.getFrameResolver() : frame -> null;
   }

   protected abstract boolean matchesFromBottom();

   private boolean matchesTrace(IMCStackTrace trace, List<CallTreeNode> path) {
      if (trace == null) {
         return false;
      } else {
         List<? extends IMCFrame> frames = trace.getFrames();
         int j = path.size();
         int frmCount = frames.size();
         // In a truncated trace, one end of the path may hold a node whose class trace mode is
         // TRUNCATED_TRACES; that node is checked without using up a frame.
         boolean isTruncated = trace.getTruncationState() == IMCStackTrace.TruncationState.TRUNCATED;
         if (this.matchesFromBottom()) {
            // Bottom mode walks the frames from the last index down: for frames [f0, f1, f2] and
            // path [p0, p1], p0 is compared with f2 and p1 with f1.
            int k = frmCount - 1;

            for (int i = 0; i < j; i++) {
               CallTreeNode node = (CallTreeNode)path.get(i);
               if (isTruncated && i == 0) {
                  ClassInfo classInfo = node.getMethodInfo().getClassInfo();
                  if (classInfo == null || classInfo.getTraceMode() != NodeKind.TRUNCATED_TRACES) {
                     return false;
                  }
               } else {
                  // A path longer than the remaining frames cannot match.
                  if (k < 0) {
                     return false;
                  }

                  MethodDescriptor descriptor = this.methodResolver.getMethodDesc((IMCFrame)frames.get(k--));

                  // frames without a method descriptor are skipped
                  while (descriptor == null && k >= 0) {
                     descriptor = this.methodResolver.getMethodDesc((IMCFrame)frames.get(k--));
                  }

                  if (descriptor == null || !node.getMethodInfo().equals(descriptor)) {
                     return false;
                  }
               }
            }
         } else {
            int k = 0;

            for (int i = 0; i < j; i++) {
               CallTreeNode node = (CallTreeNode)path.get(i);
               // Top mode accepts the truncated-trace node only as the last path node, and only
               // once every frame has been used.
               if (isTruncated && i == j - 1 && k == frmCount) {
                  ClassInfo classInfo = node.getMethodInfo().getClassInfo();
                  if (classInfo == null || classInfo.getTraceMode() != NodeKind.TRUNCATED_TRACES) {
                     return false;
                  }
               } else {
                  if (k >= frmCount) {
                     return false;
                  }

                  MethodDescriptor descriptor = this.methodResolver.getMethodDesc((IMCFrame)frames.get(k++));

                  while (descriptor == null && k < frmCount) {
                     descriptor = this.methodResolver.getMethodDesc((IMCFrame)frames.get(k++));
                  }

                  if (descriptor == null || !node.getMethodInfo().equals(descriptor)) {
                     return false;
                  }
               }
            }
         }

         // Every path node has matched; frames beyond the path are ignored, so the path acts as a
         // prefix from the chosen end.
         return true;
      }
   }

   protected List<CallTreeNode> getFilterPath() {
      return this.filterPath;
   }

   @Override
   public boolean test(IItem item) {
      IMCStackTrace trace = (IMCStackTrace)this.attributeAccessor.getAccessor(item, JfrAttributes.EVENT_STACKTRACE).getMember(item);
      return this.matchesTrace(trace, this.filterPath);
   }

   @Override
   public void setMethodDescCache(JfrEventReader.MethodDescCache descriptorCache) {
      // Row matching reads stack traces through accessors built from the cache's fields, and frame
      // resolution switches to the cache for items as well.
      this.filterMatcher = EventTimes.create(descriptorCache.getFields());
      this.methodResolver = descriptorCache;
   }

   @Override
   public String valueText() {
      return null;
   }

   @Override
   public boolean matches(Object[] row) {
      IMCStackTrace trace = this.filterMatcher.getStacktrace(row);
      return this.matchesTrace(trace, this.filterPath);
   }
}

package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.heap2.FrameLocation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The view mode of a tree request: the call paths, each from the root down, whose subtrees are
 * left out of the view. A mode without paths leaves the tree as it is.
 */
public class ViewMode {

   private final List<List<FrameLocation>> excludedPaths;

   public ViewMode(List<List<FrameLocation>> excludedPaths) {
      this.excludedPaths = excludedPaths == null ? Collections.<List<FrameLocation>>emptyList() : excludedPaths;
   }

   public List<List<FrameLocation>> excludedPaths() {
      return excludedPaths;
   }

   public boolean isIdentity() {
      return excludedPaths.isEmpty();
   }

   /**
    * The path count is a short; null is written as an empty mode. Each path follows as a frame
    * list.
    */
   public static void writeViewMode(ViewMode mode, AgentDataOutput out, int index) throws IOException {
      List<List<FrameLocation>> paths = mode == null ? Collections.<List<FrameLocation>>emptyList() : mode.excludedPaths;
      out.writeShort(paths.size());
      for (List<FrameLocation> path : paths) {
         ProbeSequence.writeFrameList(path, out, index);
      }
   }
}

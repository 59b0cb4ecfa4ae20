/*
 * Tree node standing for the objects a biggest-objects response left out, carrying their count,
 * total retained size and largest single retained size. XML export writes these three numbers as
 * attributes of a cutoff element. The HTML description reports the depth recorded when the node
 * was last attached.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.zendeno.frontend.references.nodes.StringValueNode;
import com.zendeno.frontend.E.A.treeview.XmlNode;
import com.toolkit.swing.base.treemap.NumberValue;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class CutoffNode extends StringValueNode implements XmlNode
{
   private int objectCount;
   private long totalSizeBytes;
   private long maximumSingleSizeBytes;

   public CutoffNode(String label, int cutoffCount, long cutoffTotalSize, long cutoffMaxSize)
   {
      super(label);

      this.objectCount = cutoffCount;
      this.totalSizeBytes = cutoffTotalSize;
      this.maximumSingleSizeBytes = cutoffMaxSize;
   }

   @Override
   public void setParent(MutableTreeNode newParent)
   {
      super.setParent(newParent);

      // The depth is the path length minus one, so a node directly under the root gets 1 and a
      // detached node gets 0; it is recomputed on every attach.
      getNodeInfo().levelLimit = new NumberValue(getPath().length - 1);
   }

   @Override
   public String getName()
   {
      return "Cutoff";
   }
   
   @Override
   public String getDescription()
   {
      StringBuffer buf = new StringBuffer("<html><b>Cutoff</b><br>A set of many smaller objects that "
            + "are too small to be resolved individually<br>See the tree view for more information<br>");
      buf.append("Depth: ");
      // If the depth cannot be read, the node's path and the stack trace go to standard error, and
      // the text still ends with " levels".
      try
      {
         buf.append((int) getNodeInfo().levelLimit.getValue());
      }
      catch (Exception e)
      {
         System.err.println(new TreePath(getPath()));
         e.printStackTrace();
      }
      buf.append(" levels");
      return buf.toString();
   }

   @Override
   public void putAttributes(Map<String, String> map)
   {
      map.put("objectCount", String.valueOf(objectCount));
      map.put("totalSizeBytes", String.valueOf(totalSizeBytes));
      map.put("maximumSingleSizeBytes", String.valueOf(maximumSingleSizeBytes));
   }

   @Override
   public String getTagName()
   {
      return "cutoff";
   }

   @Override
   public boolean isInteractive()
   {
      return false;
   }
}

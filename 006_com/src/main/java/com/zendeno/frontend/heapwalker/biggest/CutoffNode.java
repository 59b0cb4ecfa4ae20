/*
 * Tree node standing for the instances a biggest-objects summary collapsed rather than listed:
 * their count, total size and largest single size. Its tree map depth is worked out each time it
 * is attached and shown in its HTML label. It exports the three numbers as strings.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.treemap.DepthValue;
import com.zendeno.frontend.tree.SettingsProvider;
import com.zendeno.frontend.heapwalker.references3.TreeNodeBase;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class CutoffNode extends TreeNodeBase implements SettingsProvider {
  private int objectCount;
  private long totalSizeBytes;
  private long maxSingleSizeBytes;

  public CutoffNode(String label, int objectCount, long totalSizeBytes, long maxSingleSizeBytes) {
    super(label);
    this.objectCount = objectCount;
    this.totalSizeBytes = totalSizeBytes;
    this.maxSingleSizeBytes = maxSingleSizeBytes;
  }

  @Override
  public void setParent(MutableTreeNode newParent) {
    super.setParent(newParent);
    // Depth is path length minus one, recomputed on every attach: a child of the root has a path
    // of length 2, so depth 1.
    getMetrics().depth = new DepthValue(getPath().length - 1);
  }

  @Override
  public String getShortName() {
    return "Cutoff";
  }

  @Override
  public String getHtmlLabel() {
    StringBuffer buffer = new StringBuffer("<html><b>Cutoff</b><br>A set of many smaller objects that are too small to be resolved individually<br>See the tree view for more information");
    buffer.append("<br>Depth: ");
    try {
      buffer.append((int) getMetrics().depth.getValue());
    } catch (Exception e) {
      System.err.println(new TreePath(getPath()));
      e.printStackTrace();
    }
    buffer.append(" levels");
    return buffer.toString();
  }

  @Override
  public void loadSettings(Map valueMap) {
    // Fills the given map with decimal strings; nothing is read from it.
    valueMap.put("objectCount", String.valueOf(objectCount));
    valueMap.put("totalSizeBytes", String.valueOf(totalSizeBytes));
    valueMap.put("maximumSingleSizeBytes", String.valueOf(maxSingleSizeBytes));
  }

  @Override
  public String getSettingsKey() {
    return "cutoff";
  }

  @Override
  public boolean isSettingsEnabled() {
    return false;
  }
}

/*
 * Static helpers that turn monitor records and thread ids into display text, looking ids up
 * through a SnapshotView.
 */
package com.zendeno.frontend.monitor;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.SnapshotView;

public class MonitorTexts {
  private MonitorTexts() {
  }

  /**
   * Produces two lines, for example "Class: X" then "Monitor Id: 7", where X comes from
   * describeOwnerClass.
   */
  public static String describeMonitor(SnapshotView snapshot, MonitorRecord e) {
    String strMonitor = "Class: " + describeOwnerClass(snapshot, e);
    strMonitor += "\nMonitor Id: " + e.getMonitorId();
    return strMonitor;
  }

  /**
   * Falls back to "<unrecorded object>" when the snapshot has no class for the record's class id.
   */
  public static String describeOwnerClass(SnapshotView snapshot, MonitorRecord e) {
    String strMonitor;
    HeapClassData owningClass = snapshot.findClass(e.getClassId());
    if (owningClass == null) {
      strMonitor = "<unrecorded object>";
    } else {
      strMonitor = owningClass.getDisplayName();
    }
    return strMonitor;
  }

  /**
   * A thread id of 0 gives an empty string, and an id missing from the property map gives
   * "<unknown>". Otherwise the plain form is "name [group]". With includeGroup, the name is
   * escaped and the bracketed group gets gray-foreground markup, for example "main
   * {[system]:f:(128,128,128)}".
   */
  public static String describeThread(SnapshotView snapshot, Long threadId, boolean includeGroup) {
    String threadLabel;
    if (threadId.longValue() == 0L) {
      threadLabel = "";
    } else {
      ThreadInfo2 ti = (ThreadInfo2) snapshot.getPropertyMap().get(threadId);
      if (ti == null) {
        threadLabel = "<unknown>";
      } else {
        StringBuilder sb = new StringBuilder();
        if (includeGroup) {
          sb.append(StyledLabelUtil.escape(ti.getThreadName()));
          sb.append(" {");
        } else {
          sb.append(ti.getThreadName());
          sb.append(' ');
        }
        sb.append("[");
        sb.append(StyledLabelUtil.escape(ti.getGroupName()));
        sb.append(']');
        if (includeGroup) {
          sb.append(":f:(128,128,128)}");
        }
        threadLabel = sb.toString();
      }
    }
    return threadLabel;
  }
}

/*
 * Builds the plain-text form of the shown dump into a shared StringBuffer while the thread list
 * model visits its groups and threads, for copyDump to put on the clipboard. With selectedOnly
 * set, it writes only the group that contains the selected thread and that thread itself. finish
 * does nothing, because the text has no open structure to close.
 */
package com.zendeno.frontend.i.threaddumps;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadDump;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.threads.selector.SelectorListener;
import com.zendeno.frontend.threads.selector.ThreadGroupNode;
import com.zendeno.frontend.ui.StackTraceFormatter;

class TextDumpWriter implements SelectorListener {
  final boolean selectedOnly;
  final ThreadInfo2 selectedThread;
  final StringBuffer output;
  final ThreadDumpTab owner;

  TextDumpWriter(ThreadDumpTab owner, boolean selectedOnly,
      ThreadInfo2 selectedThread, StringBuffer output) {
    this.owner = owner;
    this.selectedOnly = selectedOnly;
    this.selectedThread = selectedThread;
    this.output = output;
  }

  public void visit(Object value) {
    if (value instanceof ThreadGroupNode) {
      ThreadGroupNode node = (ThreadGroupNode) value;
      // With selectedOnly false every group header is written; otherwise only the group whose
      // threads contain the selected thread, so the copied text keeps that group's heading.
      if (!selectedOnly || node.getThreads().contains(selectedThread)) {
        output.append("* Thread group \"");
        output.append(node.getName());
        output.append("\":");
      }
    } else if (value instanceof ThreadInfo2) {
      ThreadInfo2 thread = (ThreadInfo2) value;
      if (!selectedOnly || thread.equals(selectedThread)) {
        output.append("\n\n  Thread \"");
        output.append(thread.getThreadName());
        output.append("\":");
        // Frames come from the owner's selectedDump, not from a passed-in dump, so the visit must
        // run while selectedDump is the dump the thread list was built from.
        ThreadDump trace = owner.selectedDump
            .findFrame(thread.getThreadId());
        if (trace == null) {
          output.append("\n");
          output.append("    ");
          output.append("Stacktrace not found");
        } else {
          output.append("\n    at ");
          output.append(StackTraceFormatter.formatFrames(((FrontendFrame) owner
              .getSession()).getSessionView(), trace.getFrames(), "\n    at ",
              false));
        }
      }
    }
  }

  public void finish() {
  }

}

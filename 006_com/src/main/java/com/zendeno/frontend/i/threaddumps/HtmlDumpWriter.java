/*
 * Writes one thread dump as nested HTML lists while a thread selector model visits its groups and
 * threads. A group node closes the previous group's list through finish and opens a new list that
 * uses the thread icon. A thread node writes the thread name and then its frames, which it looks
 * up by thread id in the dump passed to the constructor. firstGroup is the only state kept between
 * visits.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.image.ExportUtils;
import com.zendeno.core.model.ThreadDump;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.threads.selector.SelectorListener;
import com.zendeno.frontend.threads.selector.ThreadGroupNode;
import com.zendeno.frontend.ui.StackTraceFormatter;

import java.io.PrintWriter;

class HtmlDumpWriter implements SelectorListener {

  final String iconUrl;
  final ThreadStack dump;
  final PrintWriter writer;
  final ThreadDumpTab owner;

  /**
   * Set when the first group list is opened and never cleared, so from then on each later group,
   * and finish, close the open list first.
   */
  boolean firstGroup;

  HtmlDumpWriter(ThreadDumpTab owner, PrintWriter writer, String threadUrl,
      ThreadStack dump) {
    this.owner = owner;
    this.writer = writer;
    this.iconUrl = threadUrl;
    this.dump = dump;
  }

  public void visit(Object value) {
    if (value instanceof ThreadGroupNode) {
      // For the first group firstGroup is still false, so nothing is closed before the first list
      // opens.
      finish();
      firstGroup = true;
      ThreadGroupNode node = (ThreadGroupNode) value;
      writer.print("<li>Thread group <b>");
      writer.print(node.getName());
      writer.println("</b>:");
      writer.print("<ul style=\"list-style-image: url(");
      // writeDumpHtml exports the icon resource for the target file, so the list style refers to
      // the icon by file name only.
      writer.print(new java.io.File(iconUrl).getName());
      writer.println(");\">");
    } else if (value instanceof ThreadInfo2) {
      ThreadInfo2 thread = (ThreadInfo2) value;
      writer.print("<li>Thread <b>");
      writer.print(thread.getThreadName());
      writer.println("</b>:");
      ThreadDump trace = dump
          .findFrame(thread.getThreadId());
      if (trace == null) {
        writer.print("<br/>");
        writer.println("Stacktrace not found");
      } else {
        // The first "at" prefix is written here, and formatFrames gets the same
        // line-break-and-indent prefix for the frames it formats.
        writer.print("<br/>\n&nbsp;&nbsp;at ");
        writer.print(StackTraceFormatter.formatFrames(((FrontendFrame) owner
            .getSession()).getSessionView(), trace.getFrames(),
            "<br/>\n&nbsp;&nbsp;at ", false));
      }
      writer.print("<br/><br/>");
    }
  }

  // closes the list of the previous thread group, if one was opened
  public void finish() {
    if (firstGroup) {
      writer.println("</ul></li>");
    }
  }

}

/*
 * Tree row for one thread that counts hits and filters calls by thread id. Its name is looked up
 * in the session's thread map on every call.
 */
package com.zendeno.frontend.j.node.row;

import com.zendeno.core.model.ThreadInfo;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.cpu.node.NodeView;
import com.zendeno.frontend.j.node.filter.Filter;
import com.zendeno.frontend.j.node.filter.FrameIdFilter;

import javax.swing.Icon;

public class ThreadNode extends NamedNode implements HitCounter {

  /**
   * Loaded once at class initialization and shared by all thread rows.
   */
  public static final Icon threadIcon = DialogUtil.loadIcon("threads_16.png");

  private NodeView session;

  private long threadId;

  /**
   * Starts at zero and grows only through incrementHitCount.
   */
  private int hitCount;

  public ThreadNode(long threadId, Long id, NodeView session) {
    super(id);
    this.session = session;
    this.threadId = threadId;
  }

  public long getThreadId() {
    return threadId;
  }

  public int getHitCount() {
    return hitCount;
  }

  public void incrementHitCount() {
    hitCount++;
  }

  public String getName() {
    ThreadInfo data = (ThreadInfo)((FrontendContext)session.getContext()).getDataModel().getThreadMap().get(threadId);
    // Threads missing from the map show a placeholder name instead of failing.
    if (data == null) return "<Unknown thread>";
    
    return data.getThreadName();
  }

  public Icon getIcon() {
    return threadIcon;
  }

  public Filter createFilter() {
    return new FrameIdFilter(threadId);
  }

}

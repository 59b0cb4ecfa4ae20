/*
 * Provides the base call-tree view for memory allocations. It fixes the thread selection to all
 * thread groups, measures values as sizes in bytes and builds each tree row as a SelectionPath.
 * attachListeners routes a mouse double-click and the Enter key to onDoubleClick, which does
 * nothing here. applyDefaultSort reapplies the fixed thread selection after every refresh and
 * reload. The primary, secondary and tertiary mode flags all report true, and SelectionPath reads
 * them to decide how it computes totals and which attributes it exports. Subclasses supply
 * createModel, whose settings also serve as the table spec.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.core.calltree.CallNodeData;
import com.zendeno.core.recording.tree.TreeRequestBase;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.selector.threads.ThreadGroup;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.ui.widgets.value.ValueKind;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.ActionSupport;
import com.zendeno.frontend.calltree2.CallTreeModel;
import com.zendeno.frontend.views.base.calltree.CallTreeNode;
import com.zendeno.frontend.recordedobjects.RecordedObjectsModes;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.TreeViewSettings;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public abstract class AllocationTreeView extends AbstractCallTreeView
  implements RecordedObjectsModes, TreeSelectionListener
{
  /**
   * Shared selection covering all thread groups; it is both the call-site spec and the selection
   * that applyDefaultSort restores.
   */
  public static final ThreadSelection DEFAULT_CRITERIA = new ThreadSelection(ThreadGroup.ALL_GROUPS);

  public AllocationTreeView(CpuViewBase parent, ViewColumn<SessionFrame> column)
  {
    super(parent, column);
  }

  public abstract TreeViewSettings createModel();

  @Override
  protected void attachListeners()
  {
    super.attachListeners();

    // Runs after the superclass listeners are attached, so the first selection applied already
    // reaches them.
    applyDefaultSort();

    final JTree tree = getTreeHolder().getTreeManager().getTree();
    tree.addTreeSelectionListener(this);

    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // A double click counts only when it lands on the row that is already selected; a click on
        // empty space gives a null path and is ignored.
        if (e.getClickCount() == 2) {
          TreePath path = tree.getPathForLocation(e.getX(), e.getY());
          if ((path != null) && (path.equals(tree.getSelectionPath()))) {
            AllocationTreeView.this.onDoubleClick();
          }
        }
      }
    });
    // Enter behaves like a double click
    tree.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // '\n' is the key code of Enter; consuming the event stops the tree's own key bindings
        // from also acting on it.
        if (e.getKeyCode() == '\n') {
          AllocationTreeView.this.onDoubleClick();
          e.consume();
        }
      }
    });
  }

  @Override
  protected ValueKind getDefaultMode() {
    return ValueKind.SIZE;
  }

  @Override
  protected ThreadSelection getCallSiteSpec()
  {
    return DEFAULT_CRITERIA;
  }

  protected void applyDefaultSort() {
    setSelection(DEFAULT_CRITERIA);
  }

  @Override
  public void refresh() {
    super.refresh();
    applyDefaultSort();
  }

  @Override
  public boolean filtersOut(String filterChain)
  {
    return false;
  }

  @Override
  protected String getSizeColumnTitle() {
    return "Allocated memory";
  }

  @Override
  protected String getLabelText() {
    return "Allocations";
  }

  @Override
  public boolean isPrimaryMode()
  {
    return true;
  }

  @Override
  public boolean isSecondaryMode() {
    // Always returns the same as isPrimaryMode, so a subclass that overrides that method changes
    // both flags.
    return isPrimaryMode();
  }

  @Override
  public boolean isTertiaryMode() {
    return true;
  }

  @Override
  public void valueChanged(TreeSelectionEvent e)
  {
  }

  /**
   * Every row is a SelectionPath, which reads the mode flags of this view to compute its figures
   * and labels.
   */
  @Override
  public CallTreeNode createNode(CallNodeData delegate, CallTreeModel model) {
    return new SelectionPath(delegate, model);
  }

  protected void onDoubleClick()
  {
  }

  @Override
  protected ActionSupport createTreeHolder() {
    return new AllocationControllerBase(this);
  }

  protected boolean isAutoExpand() {
    return false;
  }

  @Override
  public void reloadData()
  {
    super.reloadData();

    // The listener is detached while the default selection is reapplied, so that change is not
    // delivered to valueChanged, and is then attached again.
    getTreeHolder().getTreeManager().getTree().removeTreeSelectionListener(this);
    applyDefaultSort();
    getTreeHolder().getTreeManager().getTree().addTreeSelectionListener(this);
  }

  /**
   * Copies the options panel settings and the search spec into the request and returns the same
   * object, so calls can be chained on the typed request.
   */
  protected <T extends TreeRequestBase> T configure(T request) {
    request.setAllocationOptions(getOptionsPanel().getOptions());
    request.setProbes(getSearchSpec());
    return request;
  }

  @Override
  protected boolean hasExtraToolbar()
  {
    return true;
  }

  @Override
  public PercentageBarSettings getTableSpec() {
    // Each call builds new settings through createModel rather than reusing earlier ones.
    return createModel();
  }
}

/*
 * List panel for thread-dump events that extends EventListPanel with compare and export actions in
 * its menu, toolbar and button row. Through overrides it supplies the base class with labels, the
 * item class, and the bookmark type, command type and handler class for taking a dump.
 * compareSelected needs exactly two selected dumps; it formats both through the owning
 * ThreadDumpsView and passes titles and texts to the owner's showCompare.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ToolBarHelper;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.core.heap.BookmarkType;
import com.zendeno.core.heap.ThreadDumpEvent;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.commands.CallTreeBuilder;
import com.zendeno.core.source.commands.CommandHandler;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.common.EventListPanel;
import com.zendeno.frontend.sections.threaddump.actions.CompareThreadDumpsAction;
import com.zendeno.frontend.sections.threaddump.actions.ExportThreadDumpsAction;

import java.util.List;

import javax.swing.JPanel;

public class ThreadDumpListPanel extends EventListPanel<ThreadDumpEvent> {
  private CompareThreadDumpsAction compareAction;
  private ExportThreadDumpsAction exportAction;
  /**
   * The owning view, used to format dumps and their times, to show comparisons and for
   * copyAllDumps.
   */
  private ThreadDumpsView owner;

  public ThreadDumpListPanel(ThreadDumpsView owner) {
    super(owner);
    this.owner = owner;
  }

  public void reloadDumps() {
    this.owner.copyAllDumps();
  }

  public ExportThreadDumpsAction getExportAction() {
    return this.exportAction;
  }

  @Override
  protected void createActions() {
    // Both actions are null until this runs, so registerActions, layoutToolbar, updateActionState
    // and addActions depend on createActions being called first.
    super.createActions();

    this.compareAction = new CompareThreadDumpsAction(this);

    this.exportAction = new ExportThreadDumpsAction(this);
  }

  @Override
  protected void registerActions(MenuBuilder builder) {
    super.registerActions(builder);
    builder.add(this.compareAction, MenuBuilder.DEFAULT_GROUP);

    builder.add(this.exportAction, MenuBuilder.DEFAULT_GROUP);
  }

  @Override
  protected void layoutToolbar() {
    super.layoutToolbar();
    ToolBarHelper.addAction(0, getToolBar(), this.compareAction);

    ToolBarHelper.addAction(0, getToolBar(), this.exportAction);
  }

  @Override
  protected void updateActionState() {
    super.updateActionState();
    // Compare is enabled as soon as one dump exists, and the check for exactly two selected items
    // is left to compareSelected. With a single dump the action is therefore enabled but only
    // shows the alert.
    int numberOfEvents = getEvents().length;
    this.compareAction.setEnabled(numberOfEvents > 0);
  }

  @Override
  protected String getEditDialogTitle() {
    return ThreadDumpMessages.getString("edit.thread.dump.label.label");
  }

  @Override
  protected Class<ThreadDumpEvent> getItemClass() {
    return ThreadDumpEvent.class;
  }

  @Override
  public String getTitle() {
    return ThreadDumpMessages.getString("edit.thread.dump.label.action");
  }

  @Override
  public String getDescription() {
    return ThreadDumpMessages.getString("edit.thread.dump.label.description");
  }

  @Override
  protected String getEditDescription() {
    return ThreadDumpMessages.getString("edit.thread.dump.description");
  }

  @Override
  protected String getAddLabel() {
    return ThreadDumpMessages.getString("add.thread.dump.action");
  }

  @Override
  protected String getAddDescription() {
    return ThreadDumpMessages.getString("add.thread.dump.description");
  }

  @Override
  protected String getDeleteMessage(int count) {
    // The count fills the alert's placeholder, for example 3 when three dumps are being deleted.
    return ThreadDumpMessages.getString("delete.thread.dumps.alert", new Object[] { Integer.valueOf(count) });
  }

  @Override
  protected String getHeaderLabel() {
    return ThreadDumpMessages.getString("thread.dumps.label");
  }

  @Override
  protected BookmarkType getDumpKind() {
    return BookmarkType.THREAD_DUMP;
  }

  @Override
  protected CommandType getDumpOperation() {
    return CommandType.THREAD_DUMP;
  }

  @Override
  protected Class<? extends CommandHandler<ThreadDumpEvent>> getDumpCallback() {
    return CallTreeBuilder.class;
  }

  protected CompareThreadDumpsAction getCompareAction() {
    return this.compareAction;
  }

  public void compareSelected() {
    List items = getSelectedItems();
    // Any selection other than two items, such as one or three, shows an alert and compares
    // nothing.
    if (items.size() != 2) {
      Resources.showMessage(this, ThreadDumpMessages.getString("select.two.thread.dumps.for.comparison.alert"), null, 2);
      return;
    }
    // Selection order decides the sides: the first selected item supplies title1 and content1, the
    // second supplies title2 and content2, in that order to showCompare.
    ThreadDumpEvent first = (ThreadDumpEvent)items.get(0);
    ThreadDumpEvent second = (ThreadDumpEvent)items.get(1);
    String content1 = this.owner.formatDump(first);
    String content2 = this.owner.formatDump(second);

    String title1 = formatTimeHeader(first);
    String title2 = formatTimeHeader(second);

    this.owner.showCompare(title1, content1, title2, content2);
  }

  private String formatTimeHeader(ThreadDumpEvent item) {
    // The owner's formatted dump time fills the header message's placeholder, so each title
    // carries only the time.
    return ThreadDumpMessages.getString("at.0.time.header.label", new Object[] { this.owner.formatDumpTime(item) });
  }

  @Override
  protected void addActions(JPanel buttonPanel) {
    super.addActions(buttonPanel);
    buttonPanel.add(getCompareAction().createButton(false));
    buttonPanel.add(getExportAction().createButton(false));
  }
}

/*
 * Shows JVMs found by a subclass's loadJvms in a sortable, text-filterable table, refreshed on a
 * timer while the panel is visible, and lets the user pick one to attach to or to take an HPROF
 * heap dump of. Loading runs in a SwingWorker inside ProcessTableModel. Its result is kept as
 * pendingJvms and passed through filterJvms, which applies the agent-status filters from the
 * session config, before it becomes the rows. The quick filter bar and the sortable table both
 * wrap that model, so a view row must be mapped back through both before it can index the row
 * list. initialize must run once before use, because layout and listeners need the created
 * components.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.DialogOption;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.QuickTableFilter;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.ThemedScrollPane;
import com.welneria.framework.gui.TreeEditSupport;
import com.app.ui.ColorSwatchIcon;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.components.SortableTable;
import com.welneria.framework.gui.models.SortableTableModel;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.start.AttachModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for panels that display a list of discovered JVMs for attaching.
 */
public abstract class JvmListPanel extends ContentElement
{

  public static final String HEAP_DUMP_ONLY_BUTTON_NAME = "heapDumpOnlyButton";

  private static final Icon WARNING_ICON = FrontendUtil.loadImage("warning_triangle_16.png");
  private static final Rectangle EMPTY_RECT = new Rectangle(0, 0, 0, 0);
  private static final Color AGENT_LOADED_COLOR = UiConstants.validColor;
  private static final Color CONNECTED_COLOR = UiConstants.invalidColor;
  private static final Color OFFLINE_COLOR = UiConstants.disabledForeground;
  /**
   * Column indexes into ProcessTableModel. The PID column holds getName and the name column holds
   * getWorkDir.
   */
  private static final int COLUMN_PID = 0;
  private static final int COLUMN_NAME = 1;
  private static final int COLUMN_STATUS = 2;
  /**
   * Columns that the quick filter bar and the table search match against.
   */
  private static final int[] SEARCH_COLUMNS = {COLUMN_PID, COLUMN_NAME};
  /**
   * Default timer period. The timer asks getRefreshDelay on each getDelay call, so a subclass
   * override changes the effective period.
   */
  private static final int REFRESH_DELAY_MS = 1000;

  private QuickTableFilter filterBar;
  private SortableTable jvmTable;
  private DefaultOverlayable overlayPane;
  private ProcessTableModel tableModel;
  private ThemedScrollPane scrollPane;
  private StyledLabel headerLabel;
  private AgentStatusFilterBox filterPanel;
  private TreeEditSupport descriptionPanel;
  private JButton heapDumpButton;
  private Timer refreshTimer;
  private StyledLabel warningLabel;
  private TreeEditSupport emptyMessage;
  /**
   * Set while updateView restores the selection, so the selection listener ignores those
   * programmatic changes.
   */
  private boolean updating;
  /**
   * One-shot attach type, set by the heap dump button and cleared by getAttachType or reset.
   */
  private AttachModel requestedType;
  /**
   * Selection remembered when the panel becomes visible. findSelected consumes it once, on the
   * first update that finds no live selection.
   */
  private AttachableInfo pendingJvm;
  /**
   * While true, load starts no new worker.
   */
  private boolean refreshPaused;
  private JLabel searchingLabel;

  public JvmListPanel(AttachPanelHost owner)
  {
    super(owner);
  }

  protected void initialize()
  {
    createComponents();
    layoutComponents();
    addListeners();
  }

  protected abstract List<AttachableInfo> loadJvms(SwingWorker worker);

  protected abstract String getEmptyTitle();

  protected abstract String getEmptyMessage();

  protected abstract boolean isExtraSpacingEnabled();

  public Component getTable()
  {
    return jvmTable;
  }

  protected void createComponents()
  {
    tableModel = new ProcessTableModel();
    filterBar = new QuickTableFilter(tableModel, SEARCH_COLUMNS);
    filterBar.setBackground(new Color(filterBar.getTextField().getBackground().getRGB()));
    filterBar.setHintText(Messages.getString("filter.hint.label"));
    jvmTable = new SortableTable(new SortableTableModel(filterBar.getDisplayTableModel())
    {
      {
        setAlwaysUseComparators(true);
      }

      @Override
      protected Comparator getComparator(int aColumn)
      {
        if (aColumn == COLUMN_PID)
        {
          // PIDs sort numerically, and ties are ordered by their text. For example, "9" sorts
          // before "12", and a value that does not parse as an integer gets key 0 and sorts before
          // both.
          return Comparator.comparingInt((o) ->
          {
            try
            {
              return Integer.parseInt(o.toString());
            } catch (NumberFormatException e)
            {
              // ignore
            }
            return 0;
          }).thenComparing(Object::toString);
        }
        return super.getComparator(aColumn);
      }
    });
    TableUtils.installNavigationKeys(jvmTable);
    jvmTable.setSearchColumns(SEARCH_COLUMNS);
    jvmTable.setColumnAutoResizable(true);
    jvmTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    jvmTable.setMultiColumnSortable(false);
    // The initial sort is by PID.
    jvmTable.sortColumn(COLUMN_PID);

    JTableHeader tableHeader = jvmTable.getTableHeader();
    tableHeader.setReorderingAllowed(false);

    TableColumnModel columnModel = jvmTable.getColumnModel();
    TableColumn column = columnModel.getColumn(COLUMN_PID);
    column.setPreferredWidth(70);
    column.setMaxWidth(200);
    column = columnModel.getColumn(COLUMN_NAME);
    column.setPreferredWidth(400);

    // Single selection matches getSelectedJvm, which resolves exactly one selected row.
    jvmTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    filterBar.setTable(jvmTable);

    scrollPane = new ThemedScrollPane(jvmTable, ThemedScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                      ThemedScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setPreferredSize(new Dimension(250, 250));
    scrollPane.setMinimumSize(new Dimension(250, 100));

    // The overlay shows the disabled searching label centered over the table until updateView or
    // setRefreshPaused hides it.
    overlayPane = new DefaultOverlayable(scrollPane);
    searchingLabel = new JLabel(FrontendMessages.getMessage("searching.for.jvms.progress.label"));
    searchingLabel.setEnabled(false);
    overlayPane.addOverlayComponent(searchingLabel, SwingUtilities.CENTER);
    headerLabel = new StyledLabel();
    filterPanel = new AgentStatusFilterBox(this);
    // Each tick asks the model to load. load skips the tick when refresh is paused or an earlier
    // worker is still running, so a tick never starts a second worker alongside a live one.
    refreshTimer = new Timer(REFRESH_DELAY_MS, e -> {
      SwingUtilities.invokeLater(() -> tableModel.load());
    })
    {
      @Override
      public int getDelay()
      {
        // Returning the overridable delay lets the period follow getRefreshDelay rather than the
        // constructor value.
        return getRefreshDelay();
      }
    };
    warningLabel = new StyledLabel(WARNING_ICON);
    warningLabel.setVisible(false);
    emptyMessage = new TreeEditSupport("");
    emptyMessage.setVisible(false);

    heapDumpButton = new JButton(FrontendMessages.getMessage("heap.dump.only.action"));
    heapDumpButton.setName(HEAP_DUMP_ONLY_BUTTON_NAME);
    // The heap dump button is passed to the description panel, and addButtonsTo later adds the
    // same button to the button panel as well.
    descriptionPanel = new TreeEditSupport(getDescription(), new JComponent[]{heapDumpButton});
  }

  protected int getRefreshDelay()
  {
    return REFRESH_DELAY_MS;
  }

  protected String getDescription()
  {
    return FrontendMessages.getText("attach.hprof.description",
                                       "If you only need to analyze the heap with minimum overhead, you can take an <b>HPROF heap dump</b>."
                                       + "<p>Not all features are available, but the <b>overhead is minimal</b>. The snapshot is saved to a file and displayed in the heap walker.</p>");
  }

  protected void layoutComponents()
  {
    // Uses a single growing column. Each add below takes the next cell unless its constraint
    // splits or wraps.
    setLayout(new MigLayout("wrap, insets 0", "[grow]"));
    addTopComponents();
    // The header text, header label and filter checkboxes share one row through split.
    add(new JLabel(FrontendMessages.getMessage("displayed.jvms.label.2")), "split, sgx header, gapright unrel");
    add(headerLabel);
    add(filterPanel);
    addBottomComponents();
    // The table overlay takes all spare vertical space. It gets an extra unrelated gap above it
    // when isExtraSpacingEnabled is true.
    add(overlayPane, "newline" + (isExtraSpacingEnabled() ? " unrel" : "") +", grow, pushy");
    add(new JLabel(FrontendMessages.getMessage("legend.label")), "split, gapright unrel");
    add(createLegendPanel(), "wrap unrel");
    add(filterBar, "growx");
    // hidemode 3 removes the warning and empty message from the layout while hidden, so they take
    // no space until updateView shows them.
    add(warningLabel, "hidemode 3, split, gapbottom unrel, newline unrel");
    add(emptyMessage, "hidemode 3, gapbottom unrel");
  }

  public void setRefreshPaused(boolean aPaused)
  {
    // Pausing also hides the searching overlay, since load starts no worker while paused.
    refreshPaused = aPaused;
    if (aPaused)
    {
      hideOverlay();
    }
  }

  /**
   * Hook for extra rows above the header row; addBottomComponents places rows between the header
   * row and the table.
   */
  protected void addTopComponents()
  {
  }

  protected void addBottomComponents()
  {
  }

  @Override
  public void addButtonsTo(JPanel aPanel)
  {
    super.addButtonsTo(aPanel);
    aPanel.add(descriptionPanel, "tag ok, w pref!");
    aPanel.add(heapDumpButton, "tag ok, sgy buttons");
  }

  @Override
  public void setControlsVisible(boolean aVisible)
  {
    super.setControlsVisible(aVisible);
    heapDumpButton.setVisible(aVisible);
    descriptionPanel.setVisible(aVisible);
  }

  @Override
  public SessionConfig createAttachConfig()
  {
    // Creates a fresh config marked only as a local attach; it holds no reference to the selected
    // JVM.
    SessionConfig sessionConfig = new SessionConfig();
    sessionConfig.setAttachEnabled(true);
    sessionConfig.setName("Local attach");
    sessionConfig.setSessionType(SessionType.LOCAL_ATTACH);
    return sessionConfig;
  }

  protected void addListeners()
  {
    // A user selection change clears the owner's ready state. Changes made inside updateView are
    // excluded through the updating flag.
    jvmTable.getSelectionModel().addListSelectionListener(e -> {
      if (!updating)
      {
        getOwner().setReady(false);
      }
    });
    jvmTable.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // A double click submits only when a row is actually selected.
        if (e.getClickCount() == 2 && jvmTable.getSelectedRow() > -1)
        {
          getOwner().submit();
        }
      }
    });
    heapDumpButton.addActionListener(e -> {
      // The type is set before submit, so the next getAttachType call returns the HPROF type once.
      requestedType = AttachModel.TYPE_ATTACH_HPROF;
      getOwner().submit();
    });
  }

  protected void refreshJvms()
  {
    // Clearing first cancels any running worker and nulls it, so the following load is not skipped
    // because of that worker.
    clearJvms();
    tableModel.load();
  }

  protected void clearJvms()
  {
    tableModel.clear();
  }

  protected void cancelLoading()
  {
    tableModel.cancelLoad();
  }

  private JPanel createLegendPanel()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0"));
    // Legend swatches use lightened versions of the colors used for the row backgrounds.
    panel.add(new JLabel(new ColorSwatchIcon(GuiUtils.lightenColor(AGENT_LOADED_COLOR))));
    panel.add(new JLabel(FrontendMessages.getMessage("profiling.agent.loaded.label")), "gapright unrel");
    panel.add(new JLabel(new ColorSwatchIcon(GuiUtils.lightenColor(CONNECTED_COLOR))));
    panel.add(new JLabel(FrontendMessages.getMessage("zendeno.gui.connected.label")), "gapright unrel");
    panel.add(new JLabel(new ColorSwatchIcon(GuiUtils.lightenColor(OFFLINE_COLOR))));
    panel.add(new JLabel(FrontendMessages.getMessage("offline.mode.label")), "gapright unrel");
    return panel;
  }

  @Override
  public AttachModel getAttachType()
  {
    // Returns the requested type once and clears it, so later calls fall back to a plain attach.
    if (requestedType != null)
    {
      AttachModel type = requestedType;
      requestedType = null;
      return type;
    }

    return AttachModel.TYPE_ATTACH;
  }

  protected AttachModel getRequestedType()
  {
    return requestedType;
  }

  @Override
  public void reset()
  {
    requestedType = null;
  }

  @Override
  public void updateState()
  {
    super.updateState();
    // A heap dump needs a selected JVM that is also an Attachable.
    heapDumpButton.setEnabled(hasSelection() && getSelectedJvm() instanceof Attachable);
  }

  @Override
  public boolean hasSelection()
  {
    return jvmTable.getSelectedRow() != -1;
  }

  @Override
  public void onVisibilityChanged(boolean visible)
  {
    super.onVisibilityChanged(visible);
    if (visible)
    {
      // Rebuilds the checkbox state from the three session flags. With no session config, the
      // checkboxes keep their current state.
      SessionConfig sessionConf = getHost().getSessionConf();
      if (sessionConf != null)
      {
        List<AgentStatusFilter> filters = new ArrayList<>();
        if (sessionConf.isShowUnprofiledJvms())
        {
          filters.add(AgentStatusFilter.FILTER_NOT_PROFILED);
        }
        if (sessionConf.isShowProfiledJvms())
        {
          filters.add(AgentStatusFilter.FILTER_PROFILED);
        }
        if (sessionConf.isShowBusyJvms())
        {
          filters.add(AgentStatusFilter.FILTER_BUSY);
        }
        filterPanel.setFilters(filters);
      }
      // The current selection is kept in pendingJvm, then the table is cleared and scrolled to the
      // top. The first load result then reselects the JVM with the same name.
      pendingJvm = getSelectedJvm();
      jvmTable.clearSelection();
      jvmTable.scrollRectToVisible(EMPTY_RECT);
      refreshJvms();
      refreshTimer.start();
    }
    else
    {
      // Hiding stops periodic reloads but does not cancel a worker that is already running.
      refreshTimer.stop();
      jvmTable.resetView();
    }
    super.setVisible(visible);
  }

  @Override
  public boolean validateAttach()
  {
    AttachableInfo attachable = getSelectedJvm();
    // Checks run in a fixed order, and the first one that fails shows its message and returns
    // false: offline-profiled JVM, JVM already connected to another GUI, version mismatch, then
    // the class sharing prompt.
    if (attachable.isAutoDetach())
    {
      DialogUtil.showMessage(this, FrontendMessages.getMessage("ssh.error.attach.not.supported"),
                             FrontendMessages.getHtml("ssh.error.attach.not.supported.offline",
                                                      "It is not possible to attach a ZendeNo GUI to a JVM that is profiled in offline mode.\n\n"
                                                      + "You can use the command line executable \"jpcontroller\" to record data and save snapshots."),
                             0);
      return false;
    }
    if (attachable.isSilent())
    {
      DialogUtil.showMessage(this, FrontendMessages.getMessage("ssh.error.attach.not.supported"),
                             FrontendMessages.getHtml("ssh.error.attach.not.supported.connected",
                                                      "Only one ZendeNo GUI can be connected to a JVM at the same time.\n\n"
                                                      + "If possible, please detach the other ZendeNo GUI first."),
                             0);
      return false;
    }
    boolean versionMatch = false;
    try
    {
      // The host string must parse to an integer equal to 64. A null host passes. A value that
      // does not parse throws, the catch leaves versionMatch false, and it is reported like a
      // mismatch.
      if (attachable.getHost() != null)
      {
        int agentVersion = Integer.parseInt(attachable.getHost());
        versionMatch = agentVersion == 64;
      }
      else
      {
        versionMatch = true;
      }
    } catch (Throwable e)
    {
      e.printStackTrace();
    }
    if (!versionMatch)
    {
      DialogUtil.showMessage(this, FrontendMessages.getMessage("ssh.error.attach.not.supported"),
                             FrontendMessages.getHtml("ssh.error.attach.not.supported.incompatible",
                                                      "A profiling agent of an incompatible version of ZendeNo is loaded in the selected JVM.\n\n"
                                                      + "If a profiling agent is already loaded, you can only attach with the same version of the ZendeNo GUI."),
                             0);
      return false;
    }
    // For local JVMs, unless HPROF was requested, the user must confirm the warning dialog or
    // validation fails. The HPROF skip applies only while requestedType has not yet been consumed
    // by getAttachType.
    if (requestedType != AttachModel.TYPE_ATTACH_HPROF && attachable.isLocal() && !FrontendUi.showEnumDialog(this,
                                                                                                     FrontendMessages.getMessage(
                                                                                                             "danger.alert"), FrontendMessages.getHtml(
        "ssh.class sharing.warning.message",
                                                                                                             "The selected JVM uses class sharing\n\n"
                                                                                                             + "Under some circumstances, a bug in the JVM can cause the JVM to crash in attach mode.\n"
                                                                                                             + "To avoid this problem, start the JVM with the VM parameter \"-Xshare:off\".\n\n"
                                                                                                             + "Do you wish to proceed with attaching anyway?"),
                                                                                                     DialogOption.CANCEL,
                                                                                                     DialogOption.CANCEL,
                                                                                                     2)
            .isConfirmed())
    {
      return false;
    }
    return true;
  }

  @Override
  public AttachableInfo getSelectedJvm()
  {
    // The view row passes through two mappings: the table's sort order maps it to the filter bar's
    // display model, and the filter bar maps that row to an index in jvms. For example, with rows
    // [A, B, C] and the text filter showing only C, view row 0 maps to filter row 0 and then to
    // index 2.
    int selectedRow = jvmTable.getSelectedRow();
    if (selectedRow > -1)
    {
      selectedRow = ((FilterableTableModel)filterBar.getDisplayTableModel()).getActualRowAt(jvmTable.getActualRowAt(selectedRow));
      return tableModel.getJvms().get(selectedRow);
    }
    return null;
  }

  public void applyFilters(List<AgentStatusFilter> aFilters)
  {
    // Without a session config, nothing is stored and the view is not re-filtered.
    SessionConfig config = getHost().getSessionConf();
    if (config != null)
    {
      config.setShowUnprofiledJvms(aFilters.contains(AgentStatusFilter.FILTER_NOT_PROFILED));
      config.setShowProfiledJvms(aFilters.contains(AgentStatusFilter.FILTER_PROFILED));
      config.setShowBusyJvms(aFilters.contains(AgentStatusFilter.FILTER_BUSY));
      // Re-filters the last loaded list right away instead of waiting for the next load.
      tableModel.updateView();
      ConfigManager.getInstance().saveConfig();
    }
  }

  /**
   * Entries flagged isSecure are always dropped. When no session config exists, every other entry
   * is shown.
   */
  private List<AttachableInfo> filterJvms(List<AttachableInfo> aList)
  {
    SessionConfig config = getHost().getSessionConf();
    boolean notProfiledEnabled = config == null || config.isShowUnprofiledJvms();
    boolean profiledEnabled = config == null || config.isShowProfiledJvms();
    boolean busyEnabled = config == null || config.isShowBusyJvms();
    List<AttachableInfo> filtered = new ArrayList<>();
    if (aList != null)
    {
      for (AttachableInfo myAttachableInfo : aList)
      {
        if (!myAttachableInfo.isSecure())
        {
          boolean busy = myAttachableInfo.isSilent() || myAttachableInfo.isAutoDetach();
          boolean profiled = myAttachableInfo.isDebug();
          // An entry passes if any matching clause is enabled: busy entries by the busy filter,
          // profiled non-busy entries by the profiled filter, and unprofiled entries by the
          // not-profiled filter whether busy or not. For example, a silent entry with isDebug
          // false stays visible with the busy filter off, as long as the not-profiled filter is
          // on.
          if ((busy && busyEnabled) || (!busy && profiled && profiledEnabled) || (!profiled && notProfiledEnabled))
          {
            filtered.add(myAttachableInfo);
          }
        }
      }
    }
    return filtered;
  }

  /**
   * Keeps the displayed rows in jvms and the last unfiltered load result in pendingJvms, so
   * filters can be reapplied without reloading. pendingJvms is written only by clear and by the
   * worker's done.
   */
  private class ProcessTableModel extends AbstractTableModel implements StyleModel
  {
    /**
     * Starts empty, so the table has zero rows before the first load.
     */
    private List<AttachableInfo> jvms = Collections.emptyList();
    /**
     * One style instance serves every cell and is reset at the start of each getCellStyleAt call.
     */
    private CellStyle cellStyle = new CellStyle();
    private List<AttachableInfo> pendingJvms;
    private SwingWorker worker;

    public List<AttachableInfo> getJvms()
    {
      return jvms;
    }

    public void clear()
    {
      pendingJvms = null;
      cancelLoad();
      jvms = Collections.emptyList();
      fireTableDataChanged();
      refreshOverlay();
    }

    public void cancelLoad()
    {
      if (worker != null)
      {
        // cancel(true) may interrupt the loading thread. done then sees isCancelled and discards
        // any result.
        worker.cancel(true);
        worker = null;
      }
    }

    public void load()
    {
      // Starts a worker only when refresh is not paused and no earlier worker is still running.
      if (!refreshPaused && (worker == null || worker.isDone()))
      {
        worker = new SwingWorker()
        {
          private List<AttachableInfo> loadInBackground()
          {
            List<AttachableInfo> result = loadJvms(this);
            // A load cancelled while loadJvms ran returns null. done never stores it, because done
            // checks isCancelled as well.
            if (isCancelled())
            {
              return null;
            }
            return result;
          }

          @Override
          protected void done()
          {
            // SwingWorker runs done on the event dispatch thread, so the result can update the
            // table directly. A failure inside loadJvms surfaces from get as an exception and is
            // only printed.
            if (!isCancelled())
            {
              try
              {
                pendingJvms = (List<AttachableInfo>)get();
                updateView();
              } catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          }

          @Override
          protected Object doInBackground() throws Exception
          {
            return loadInBackground();
          }
        };
        worker.execute();
      }
    }

    public void updateView()
    {
      // The overlay is hidden only once data has arrived, so the searching label stays up during
      // the first load.
      if (pendingJvms != null)
      {
        hideOverlay();
      }
      List<AttachableInfo> filtered = filterJvms(pendingJvms);
      // The row to reselect and the scroll position are captured before jvms is replaced, because
      // getSelectedJvm indexes the old rows.
      AttachableInfo selected = findSelected(filtered);
      Rectangle viewRect = scrollPane.getViewport().getViewRect();
      jvms = filtered;
      if (pendingJvms != null)
      {
        updating = true;
        try
        {
          fireTableDataChanged();
          if (selected != null)
          {
            // The model index is converted to a view index through the table's sort order before
            // it is selected.
            int row = jvms.indexOf(selected);
            row = jvmTable.getSortedRowAt(row);
            jvmTable.getSelectionModel().setSelectionInterval(row, row);
          }
          else
          {
            jvmTable.clearSelection();
          }
          // Returns the viewport to the rectangle captured before the update.
          scrollPane.scrollRectToVisible(viewRect);
        } finally
        {
          // Reset in finally, so a failure while reselecting cannot leave later selection events
          // ignored.
          updating = false;
        }
        // The owner's ready state is cleared once after each update, outside the suppressed block.
        getOwner().setReady(false);

        // The warning appears only when the load itself returned no JVMs and some status filter is
        // active. A non-empty list that is fully filtered out shows no warning.
        if (filterPanel.hasActiveFilters() && pendingJvms.size() == 0)
        {
          StyledLabelBuilder.setStyledText(warningLabel, getEmptyTitle());
          warningLabel.setVisible(true);
          emptyMessage.setMessage(getEmptyMessage(), 500);
          emptyMessage.setVisible(true);
        }
        else
        {
          warningLabel.setVisible(false);
          emptyMessage.setVisible(false);
        }
      }
    }

    private AttachableInfo findSelected(List<AttachableInfo> aList)
    {
      // Prefers the live selection; otherwise it uses pendingJvm once and clears it, so only one
      // update reapplies it.
      AttachableInfo selected = getSelectedJvm();
      if (selected == null)
      {
        selected = pendingJvm;
        pendingJvm = null;
      }
      if (selected != null)
      {
        for (AttachableInfo info : aList)
        {
          // Matching is by name, and the entry from the new list is returned so that indexOf in
          // updateView finds it.
          if (info.getName().equals(selected.getName()))
          {
            return info;
          }
        }
      }
      return null;
    }

    public int getRowCount()
    {
      return jvms.size();
    }

    public int getColumnCount()
    {
      return 2;
    }

    @Override
    public String getColumnName(int column)
    {
      switch (column)
      {
        case COLUMN_PID:
          return FrontendMessages.getMessage("pid.column");
        case COLUMN_NAME:
          return FrontendMessages.getMessage("process.name.column");
      }
      // Any other column index is rejected, with the index as the message.
      throw new RuntimeException(String.valueOf(column));
    }

    public Object getValueAt(int row, int col)
    {
      AttachableInfo info = jvms.get(row);
      switch (col)
      {
        case COLUMN_PID:
          // The PID column shows the entry's name, and the name column shows its working
          // directory.
          return info.getName();
        case COLUMN_NAME:
          return info.getWorkDir();
      }
      throw new RuntimeException(String.valueOf(col));
    }

    public CellStyle getCellStyleAt(int row, int col)
    {
      AttachableInfo info = jvms.get(row);
      cellStyle.setForeground(null);
      cellStyle.setBackground(null);
      if (col == COLUMN_NAME)
      {
        // A working directory of "<unknown>" is drawn in the theme's disabled label color.
        if (info.getWorkDir().equals("<unknown>"))
        {
          cellStyle.setForeground(UIManager.getColor("Label.disabledForeground"));
        }
      }
      // The background follows this precedence: connected, then offline, then agent loaded. An
      // entry matching none keeps the default background.
      if (info.isSilent())
      {
        cellStyle.setBackground(CONNECTED_COLOR);
      }
      else if (info.isAutoDetach())
      {
        cellStyle.setBackground(OFFLINE_COLOR);
      }
      else if (info.isDebug())
      {
        cellStyle.setBackground(AGENT_LOADED_COLOR);
      }
      return cellStyle;
    }

    public boolean isCellStyleOn()
    {
      return true;
    }
  }

  protected void refreshOverlay()
  {
    // Toggling off and on shows the searching overlay again after a clear, even if it was already
    // showing.
    overlayPane.setOverlayVisible(false);
    overlayPane.setOverlayVisible(true);
  }

  protected void hideOverlay()
  {
    overlayPane.setOverlayVisible(false);
  }

  public DefaultOverlayable getOverlay()
  {
    return overlayPane;
  }

  protected JLabel getSearchingLabel()
  {
    return searchingLabel;
  }

}

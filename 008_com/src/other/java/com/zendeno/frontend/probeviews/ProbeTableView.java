/*
 * Abstract Swing table view bound to one probe card. The constructor registers with the session
 * controller as a trigger listener and as the handler for probe event data responses, and dispose
 * removes both registrations. refreshData asks the controller for this probe's event data unless
 * the session is disconnected or the view is frozen; handleMessage passes only the responses
 * matching this probe name to the subclass's handleProbeData. The freeze toggle is built in
 * createControls, which must run before refreshData, buildMenu, buildToolbar, onStopRecording or
 * getResolvedIndex use it.
 */
package com.zendeno.frontend.probeviews;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.messages.MessageListener;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.ProbeEventDataResponse;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.statistics.StatisticsQuery;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.QuickSearchHandler;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.views.probes.ProbeViewHost;
import com.zendeno.frontend.recording.FreezeAction;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.table.AbstractTableView;
import com.zendeno.frontend.table.ColumnFilterPanel;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.table.FilteredTableModel;
import com.zendeno.model.ui.ViewPanel;
import com.sylanex.core.widgets.layout.ToolbarLayout;

import java.awt.Color;
import java.util.List;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base table view for the events of a single probe.
 */
public abstract class ProbeTableView<T, M extends FilteredTableModel<T>, S extends ColumnFilterPanel>
        extends AbstractTableView<MainWindow, T, M, S> implements ProbeViewHost, QuickSearchHandler, MessageListener,
        ListSelectionListener {

  /* ------------------------------------------------------------------------ */

  /**
   * Test if values of the given structure are considered to be string-like values.
   *
   * @param structure Data type.
   * @return true if string-like value.
   */

  public static boolean isStringValue(AdditionalDataDescriptor structure) {
    // STRING, INTERNED_STRING and OBJECT count as string-like; every other data type returns
    // false.
    DataType dataType = structure.getDataType();
    return dataType == DataType.STRING || dataType == DataType.INTERNED_STRING
            || dataType == DataType.OBJECT;
  }

  /* ----------------------------------------------------------------------- */

  /**
   * Returns the value kind for the given data structure.
   *
   * @param structure Data structure.
   * @return Value kind.
   */

  public static ColumnType getValueKind(AdditionalDataDescriptor structure) {
    // Data types not listed here, including all the string-like ones, fall through to STRING.
    DataType dataType = structure.getDataType();
    if (dataType == DataType.INT || dataType == DataType.LONG) {
      return ColumnType.INTEGER_NUMBER;
    } else if (dataType == DataType.FLOAT || dataType == DataType.DOUBLE) {
      return ColumnType.FRACTIONAL_NUMBER;
    } else {
      return ColumnType.STRING;
    }
  }

  /* ----------------------------------------------------------------------- */

  /** To which card does this table belong? */
  private ProbeCard context;
  /** Freeze toggle. */
  private FreezeAction toggleButton;
  /** Last known event count. */
  private int eventCount;

  /* ----------------------------------------------------------------------- */


  protected ProbeTableView(ProbeCard context, String title) {
    // The base is given the card's title, then setTitle applies the title passed in.
    super(context.getTitle());
    this.context = context;

    setTitle(title);

    // getWindow must return a MainWindow here, or the cast throws.
    MainWindow window = (MainWindow) getWindow();
    SessionController controller = window.getSessionController();

    controller.addTriggerListener(this);
    // handleMessage still checks the result type and probe name, so responses meant for other
    // probes are ignored.
    controller.registerHandler(ProbeEventDataResponse.class, this);
  }

  /* ----------------------------------------------------------------------- */

  /* Interface ListSelectionListener */

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Skipped while the model is updating, so row changes during a load do not change the
    // selection state. The table checked is the same one addSelectionListeners attached to, and
    // getSelectedRow returns -1 when no row is selected.
    if (!getModel().isUpdating()) {
      JTable table = getFilteredTable() != null ? getFilteredTable() : getTable();
      setHasSelection(table.getSelectedRow() > -1);
    }
  }

  /* ----------------------------------------------------------------------- */

  protected abstract void handleProbeData(ProbeEventDataResponse edr);

  /* ----------------------------------------------------------------------- */

  /**
   * Returns the card for which this table has been created.
   *
   * @return Card.
   */

  public ProbeCard getContext() {
    return context;
  }

  /* ----------------------------------------------------------------------- */

  /**
   * Returns the freeze toggle.
   *
   * @return Toggle button.
   */

  protected FreezeAction getToggleButton() {
    return toggleButton;
  }

  /* ----------------------------------------------------------------------- */

  /**
   * Returns the item of the context card.
   */

  protected ProbeItem getCurrentNode() {
    // This is the same item whose key getProbeName uses.
    return getContext().getItem();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public ViewPanel getViewPanel() {
    return null;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected void onLoad() {
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public synchronized void refreshData() {
    MainWindow window = (MainWindow) getWindow();
    SessionController controller = window.getSessionController();
    // When disconnected or frozen, nothing is requested and eventCount keeps its last value.
    // toggleButton must already exist at this point.
    if (controller.isConnected() && !toggleButton.isFrozen()) {
      synchronized (getModel().getLock()) {
        // The request runs under the model's lock, so it does not interleave with other code
        // synchronized on that lock.
        eventCount = controller.requestProbeEventData(getProbeName());
      }
    }
  }

  /* ----------------------------------------------------------------------- */

  /**
   * Returns the last known event count.
   *
   * @return Event count.
   */

  public int getEventCount() {
    return eventCount;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public SelectionView getSelectionView() {
    // The view acts as its own selection view.
    return this;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public boolean supportsSettings(Properties propertyFile) {
    // The argument is not read, so any properties object is accepted.
    return true;
  }

  /* ----------------------------------------------------------------------- */

  /**
   * Creates a statistics query object based on the given settings.
   *
   * @param settings Analysis settings.
   * @return Query object.
   */

  protected StatisticsQuery createQuery(AnalysisSettings settings) {
    // The query is keyed by this probe's name and the control of the card's item.
    return settings.createQuery(getProbeName(), getContext().getItem().getControl());
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public boolean acceptsView(String viewName) {
    // Only "probeTimeLine" is accepted, and only while the card has a time line and this view is
    // showing; any other name gives false.
    return viewName.equals("probeTimeLine") && getContext().hasTimeLine() && isShowing();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public void dispose() {
    // Resources are released and the base disposed first; the window is fetched afterwards, so
    // getWindow must still return the MainWindow after super.dispose.
    releaseResources();
    super.dispose();

    MainWindow window = (MainWindow) getWindow();
    SessionController controller = window.getSessionController();

    controller.removeTriggerListener(this);
    controller.unregisterAllHandlers(this);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public void handleMessage(Message message) {
    CommResult result = message.getResult();
    if (result instanceof ProbeEventDataResponse) {
      ProbeEventDataResponse edr = (ProbeEventDataResponse) result;
      // Responses for other probes reach this handler too and are dropped here.
      if (edr.getProbeName().equals(getProbeName())) {
        handleProbeData(edr);
      }
    }
  }

  /* ----------------------------------------------------------------------- */

  protected String getProbeName() {
    // The item key identifies this probe both in outgoing requests and when matching incoming
    // responses.
    return context.getItem().getKey();
  }

  /* ----------------------------------------------------------------------- */

  public void clearSelection2() {
    // Sets the model's rows to null; the table's selection model is not touched directly.
    getModel().setRows(null);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected void createControls() {
    super.createControls();
    toggleButton = new FreezeAction(this);
    // Enabled only when no snapshot is loading; onStopRecording disables it later.
    toggleButton.setEnabled(!((MainWindow) getWindow()).getSessionController().isLoadingSnapshot());
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected void configureSelector() {
    super.configureSelector();
    getSelector().setBackground(Color.WHITE);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected void addSelectionListeners() {
    super.addSelectionListeners();
    if (getFilteredTable() != null) {
      // Uses the same choice as valueChanged: the filtered table when it exists, the plain table
      // otherwise.
      getFilteredTable().getSelectionModel().addListSelectionListener(this);
    }
    else {
      getTable().getSelectionModel().addListSelectionListener(this);
    }
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected void buildMenu(MenuBuilder builder) {
    // In the menu, the toggle is added before the base's items.
    builder.addComponent(toggleButton, MenuBuilder.DEFAULT_GROUP);
    super.buildMenu(builder);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected void buildToolbar(ToolbarLayout toolbarLayout) {
    super.buildToolbar(toolbarLayout);
    // In the toolbar, the toggle is added after the base's components.
    toolbarLayout.addComponent(toggleButton, ToolbarLayout.DEFAULT_GROUP);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected boolean allowsSelection() {
    return true;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public void setExportProperties(List<SelectableItem> exportProperties) {
    // The list is stored in the card's export settings before the base handles it, so the card
    // holds it as well as the view.
    getContext().getExportSettings().setExportProperties(exportProperties);
    super.setExportProperties(exportProperties);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public int getResolvedIndex() {
    MainWindow window = (MainWindow) getWindow();
    // The window's current index is passed through the freeze toggle's resolveIndex.
    return toggleButton.resolveIndex(window.getCurrentIndex());
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected String getViewName() {
    return "nestedView";
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public void onStopRecording() {
    super.onStopRecording();
    toggleButton.setEnabled(false);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected M createModel() {
    return null;
  }

  /* ----------------------------------------------------------------------- */
}

/*
 * Shows recorded probe events in a table with a value-type combo above it, so a tracking dialog
 * can pick events to track. Row selection changes tell the TrackingDialog whether any row is
 * selected, and a double click accepts the choice. reloadData sets a pending flag that lets the
 * next table refresh through, while refreshes that come without a pending reload are dropped.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.source.events.TableRefresh;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.sections.probe.events.EventTableModel;
import com.zendeno.frontend.sections.probe.events.EventTablePanel;
import com.zendeno.frontend.sections.probe.events.ProbeTableBase;
import com.zendeno.frontend.sections.probe.layout.PanelState;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class ProbeTrackerTable extends ProbeTableBase implements TrackingSelection {

  private ValueTypePanel valueTypePanel;
  private TrackingDialog selectionListener;
  /**
   * Set by reloadData and cleared by the first onTableRefresh after it, so each reload lets
   * exactly one refresh reach the base class.
   */
  private boolean refreshPending;

  public ProbeTrackerTable(TrackingDialog selectionListener, ProbePanel context) {
    super(context);
    this.selectionListener = selectionListener;
  }

  @Override
  protected void onTableRefresh(TableRefresh refresh) {
    // The check and the clear happen together under the event model's lock, so of two refreshes
    // racing after one reload only the first goes on to the base class.
    synchronized (((EventTableModel) getEventModel()).getLock()) {
      if (!refreshPending) {
        return;
      }
      refreshPending = false;
    }
    super.onTableRefresh(refresh);
  }

  @Override
  public boolean hasTotalLineTable() {
    return false;
  }

  @Override
  protected boolean isRowSelectionEnabled() {
    return false;
  }

  @Override
  protected boolean isScrollable() {
    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // initLayout adds this panel to the main panel, so it must be created here, before layout
    // runs.
    valueTypePanel = new ValueTypePanel(getValueTypeSource().getValueTypes());
    // requireNonNull throws right away if the event view has no detail panel, instead of failing
    // later; otherwise the detail panel starts open.
    Objects.requireNonNull(((EventTablePanel) getEventView()).getDetailPanel()).setState(PanelState.OPEN);
  }

  @Override
  protected void initLayout() {
    super.initLayout();

    JPanel mainPanel = getMainPanel();
    mainPanel.add(valueTypePanel, BorderLayout.NORTH);
    EdtRunner.initComponent(this);
    setOpaque(false);
    mainPanel.setOpaque(false);
    configureBorders();
    updateComponents();
  }

  @Override
  public TrackingInfo getSelectedTrackingInfo() {
    // Passes the value type chosen in the combo to createTrackingInfo.
    return createTrackingInfo(valueTypePanel.getSelectedValueType());
  }

  @Override
  public void onSelectionChanged() {
    if (selectionListener != null) {
      lateInit();
      // enabled is false when no row is selected, e.g. a count of 0, and true for one or more
      // rows.
      boolean enabled = getTable().getSelectedRowCount() > 0;
      selectionListener.updateSelection(this, enabled);
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    super.valueChanged(e);
    onSelectionChanged();
  }

  @Override
  public void reloadData() {
    // Armed before the reload steps below so that the refresh they cause gets through
    // onTableRefresh.
    refreshPending = true;
    getTable().clearSelection();
    resetTable();
    // A null list leaves the table reset and empty, an empty list falls back to the base reload,
    // and a non-empty list is shown directly.
    List items = getProbePanel().getRecordedEvents();
    if (items != null) {
      if (!items.isEmpty()) {
        showEvents(items);
        updateTable();
      } else {
        super.reloadData();
      }
    }
  }

  @Override
  public boolean handleMouseClick(JTable table, MouseEvent e) {
    // Only a double click accepts the dialog's selection and consumes the event; any other click
    // goes to the base handling.
    if (e.getClickCount() == 2) {
      selectionListener.acceptSelection();
      return true;
    }
    return super.handleMouseClick(table, e);
  }
}

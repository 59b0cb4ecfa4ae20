package com.zendeno.frontend.probes;

import com.zendeno.agent.util.AgentConfig;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.session.ProbeType;
import com.zendeno.session.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The built-in probes tab of the probes page: every built-in probe of the page's category with its
 * enabled, event recording and payload annotation flags. The table edits copies of the session's
 * probe configurations, which computeEnabled writes back into the session.
 */
public class ProbeSetPanel extends AbstractOptionPanel {

  public static final String BUILT_IN_PROBES_KEY = "zendeno.sessions.probes.builtIn";

  private ProbesPage probesPage;
  private ProbeSetModel config;
  private JTable probeTable;

  public ProbeSetPanel(ProbesPage probesPage) {
    super(probesPage);
    this.probesPage = probesPage;
    config = new ProbeSetModel();
    probeTable = new JTable(config);
    probeTable.setName("builtInProbes");
    initLayout();
  }

  /**
   * The edited copies; read back by the session settings page when a failed check rolls the session
   * back.
   */
  public ProbeSetModel getConfig() {
    return config;
  }

  private void initLayout() {
    setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));
    add(new JLabel(probesPage.getProbeConfig().getDescription() + ":"), "wrap");
    add(new JScrollPane(probeTable));
    FrontendUtil.enableHelp(this, BUILT_IN_PROBES_KEY);
  }

  /**
   * Probes of the category without a configuration in the session are shown with a new enabled
   * configuration, which enters the session only when the page is applied.
   */
  @Override
  protected void onReset() {
    super.onReset();
    Session session = getSettingsPage().getSession2();
    List probes = new ArrayList();
    for (Iterator it = ProbeType.ofCategory(probesPage.getProbeConfig()).iterator(); it.hasNext(); ) {
      ProbeType type = (ProbeType)it.next();
      String key = AgentConfig.probeNameForId(type.getId());
      ProbeConfig probeConfig = session.getProbeConfig(key);
      probes.add(probeConfig != null ? probeConfig.copy() : new ProbeConfig(key, true));
    }
    config.setProbes(probes);
  }

  /**
   * Marks the page dirty for every flag that differs from the session, then stores the copies.
   */
  @Override
  protected boolean computeEnabled() {
    if (probeTable.isEditing()) {
      probeTable.getCellEditor().stopCellEditing();
    }
    Session session = getSettingsPage().getSession2();
    for (Iterator it = config.getProbes().iterator(); it.hasNext(); ) {
      ProbeConfig probeConfig = (ProbeConfig)it.next();
      ProbeConfig current = session.getProbeConfig(probeConfig.getName());
      if (current == null) {
        markPageDirty();
      } else {
        checkBooleanChanged(current.isEnabled(), probeConfig.isEnabled());
        checkBooleanChanged(current.isRecordEvents(), probeConfig.isRecordEvents());
        checkBooleanChanged(current.isAnnotatePayloads(), probeConfig.isAnnotatePayloads());
      }
      session.putProbe(probeConfig.copy());
    }
    return true;
  }

  /**
   * One row per built-in probe: its name and three editable flags.
   */
  public static class ProbeSetModel extends AbstractTableModel {
    private static final String[] COLUMNS = {"Probe", "Enabled", "Record events", "Annotate payloads"};

    private List probes = new ArrayList();

    public List getProbes() {
      return probes;
    }

    void setProbes(List probes) {
      this.probes = probes;
      fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
      return probes.size();
    }

    @Override
    public int getColumnCount() {
      return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
      return COLUMNS[column];
    }

    @Override
    public Class getColumnClass(int column) {
      return column == 0 ? String.class : Boolean.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return column > 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
      ProbeConfig probeConfig = (ProbeConfig)probes.get(row);
      switch (column) {
        case 0:
          ProbeType type = ProbeType.fromProbeClassName(probeConfig.getName());
          return type != null ? type.toString() : probeConfig.getName();
        case 1:
          return Boolean.valueOf(probeConfig.isEnabled());
        case 2:
          return Boolean.valueOf(probeConfig.isRecordEvents());
        default:
          return Boolean.valueOf(probeConfig.isAnnotatePayloads());
      }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      ProbeConfig probeConfig = (ProbeConfig)probes.get(row);
      boolean flag = ((Boolean)value).booleanValue();
      switch (column) {
        case 1:
          probeConfig.setEnabled(flag);
          break;
        case 2:
          probeConfig.setRecordEvents(flag);
          break;
        case 3:
          probeConfig.setAnnotatePayloads(flag);
          break;
        default:
          return;
      }
      fireTableCellUpdated(row, column);
    }
  }
}

/*
 * Detail panel that shows a statistics snapshot as a grid of rows, each with a title and three
 * value labels. buildLayout creates a header row, a separator, and then the total and self rows,
 * an extra row and an alt row, each chosen by its own flag. setData loads the snapshot of an
 * AbstractStatsNode on a SwingWorker and fills the labels on the event thread. refresh blanks
 * every value label. A subclass must call buildLayout with the same flag answers it later gives to
 * setData, because the value labels exist only for rows that were built.
 */
package com.zendeno.frontend.ui.stats;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.core.base.snapshot.StatsSnapshot;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.d.display.DetailView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public abstract class StatsPanel extends JPanel implements DetailView
{
  private JLabel totalInclusive;
  private JLabel totalInstances;
  private JLabel totalSize;
  private JLabel selfInclusive;
  private JLabel selfInstances;
  private JLabel selfSize;
  private JLabel extraInclusive;
  private JLabel extraInstances;
  private JLabel extraSize;
  private JLabel altInclusive;
  private JLabel altInstances;
  private JLabel altSize;

  /**
   * Collects every value label made by createValueLabel, so refresh can blank them all.
   */
  private List<JLabel> labels = new ArrayList();

  protected void buildLayout()
  {
    // Four columns with wrapping: one title cell and three value cells per row.
    setLayout(new MigLayout("insets 5 5 10 0, wrap", "[]2*para[]2*para[]2*para[]", "[][][][]"));

    // The first header cell is skipped so that the three headers sit above the value columns.
    add(SwingLafUtils.emphasize(new JLabel(CommonMessages.getString("this.invocation.column"))), "skip");

    // "split 2" places the header and its help label together in one cell.
    add(SwingLafUtils.emphasize(new JLabel(CommonMessages.getString("sub.tree.column"))), "split 2");
    add(new HelpLabel(getTotalTitle()));

    add(SwingLafUtils.emphasize(new JLabel(CommonMessages.getString("all.invocations.column"))), "split 2");
    add(new HelpLabel(getSelfTitle()));

    add(new JSeparator(0), "spanx, grow");

    if (showsTotals())
    {
      add(SwingLafUtils.emphasize(new JLabel(CommonMessages.getString("total.column"))));
      // "sgx" puts this cell in a horizontal size group.
      add(this.totalInclusive = createValueLabel(), "sgx");
      add(this.totalInstances = createValueLabel());
      add(this.totalSize = createValueLabel());

      add(SwingLafUtils.emphasize(new JLabel(CommonMessages.getString("self.column"))));
      add(this.selfInclusive = createValueLabel());
      add(this.selfInstances = createValueLabel());
      add(this.selfSize = createValueLabel());
    }
    // The extra and alt rows use subclass titles rather than fixed messages.
    if (showsSelf())
    {
      add(SwingLafUtils.emphasize(new JLabel(getExtraTitle())));
      add(this.extraInclusive = createValueLabel());
      add(this.extraInstances = createValueLabel());
      add(this.extraSize = createValueLabel());
    }
    if (showsAlt())
    {
      add(SwingLafUtils.emphasize(new JLabel(getAltTitle())));
      add(this.altInclusive = createValueLabel());
      add(this.altInstances = createValueLabel());
      add(this.altSize = createValueLabel());
    }
  }

  protected boolean showsTotals()
  {
    return true;
  }

  protected boolean showsSelf()
  {
    return true;
  }

  protected boolean showsAlt()
  {
    return false;
  }

  protected abstract String getTotalTitle();

  protected abstract String getSelfTitle();

  protected abstract String getExtraTitle();

  protected abstract String getAltTitle();

  /**
   * Every value label is registered in labels so refresh can reach it.
   */
  private JLabel createValueLabel()
  {
    JLabel label = new JLabel();
    this.labels.add(label);
    return label;
  }

  @Override
  public void setData(Object aData)
  {
    AbstractStatsNode node = (AbstractStatsNode) aData;

    // The snapshot is loaded off the event thread in doInBackground, and done runs on the event
    // thread, which makes updating the labels there allowed.
    new SwingWorker()
    {
      protected StatsSnapshot loadStats()
      {
        return node.getInvocations();
      }

      @Override
      protected void done()
      {
        try
        {
          StatsSnapshot snapshot = (StatsSnapshot) get();
          // A null snapshot leaves the labels as they are.
          if (snapshot == null)
          {
            return;
          }
          // These checks must give the same answers as during buildLayout, since labels for rows
          // that were not built are null.
          if (StatsPanel.this.showsTotals())
          {
            StatsPanel.this.totalInclusive.setText(node.formatValue(snapshot.getTotalInclusive()));
            StatsPanel.this.totalInstances.setText(node.formatValue(snapshot.getTotalInstances()));
            StatsPanel.this.totalSize.setText(node.formatValue(snapshot.getTotalSize()));

            StatsPanel.this.selfInclusive.setText(node.formatValue(snapshot.getSelfInclusive()));
            StatsPanel.this.selfInstances.setText(node.formatValue(snapshot.getSelfInstances()));
            StatsPanel.this.selfSize.setText(node.formatValue(snapshot.getSelfSize()));
          }
          if (StatsPanel.this.showsSelf())
          {
            // The extra and alt rows are formatted as plain grouped longs, not with the node's
            // unit and scale.
            StatsPanel.this.extraInclusive.setText(NumberFormatter.formatLong(snapshot.getExtraInclusive()));
            StatsPanel.this.extraInstances.setText(NumberFormatter.formatLong(snapshot.getExtraInstances()));
            StatsPanel.this.extraSize.setText(NumberFormatter.formatLong(snapshot.getExtraSize()));
          }
          if (StatsPanel.this.showsAlt())
          {
            StatsPanel.this.altInclusive.setText(NumberFormatter.formatLong(snapshot.getAltInclusive()));
            StatsPanel.this.altInstances.setText(NumberFormatter.formatLong(snapshot.getAltInstances()));
            StatsPanel.this.altSize.setText(NumberFormatter.formatLong(snapshot.getAltSize()));
          }
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }

      @Override
      protected Object doInBackground() throws Exception
      {
        return loadStats();
      }
    }.execute();
  }

  @Override
  public void refresh()
  {
    for (JLabel label : this.labels)
    {
      label.setText("");
    }
  }
}

/*
 * A combo box for picking a metric, backed by a model that lists metric options with an optional
 * default entry first. The second constructor installs the model built from the metric list and
 * hides the box when that list is empty. Selection reads cast the current item to a metric option
 * and then unwrap its metric.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.ListComboBox;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.agent.probe.structures.MetricStructure;

import java.util.List;

import javax.swing.JList;

public class MetricComboBox extends ListComboBox<MetricOption> {
  public static final String METRIC_KEY = "metric";
  public static final String METRIC_LABEL = "metric";

  public MetricComboBox() {
    setName(METRIC_KEY);
    setRenderer(new MetricCellRenderer());
  }

  /**
   * The list is only checked for emptiness; the options actually shown come from the given model.
   */
  public MetricComboBox(List<? extends MetricStructure> metrics, MetricListModel metricListModel) {
    this();

    setModel(metricListModel);
    if (metrics.isEmpty()) {
      setVisible(false);
    }
  }

  public MetricOption getSelectedMetric() {
    return (MetricOption) super.getSelectedItem();
  }

  /**
   * Returns null both when nothing is selected and when the default option is selected, because
   * that option wraps no metric.
   */
  public MetricStructure getSelectedStructure() {
    final MetricOption selectedItem = getSelectedMetric();
    if (selectedItem != null) {
      return selectedItem.getMetric();
    } else {
      return null;
    }
  }

  /**
   * Overridden so every read of the selection goes through the cast in getSelectedMetric; an item
   * that is not a MetricOption would fail there with a ClassCastException.
   */
  @Override
  public Object getSelectedItem() {
    return getSelectedMetric();
  }

  private static class MetricCellRenderer extends StyledListCellRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.customizeStyledLabel(list, toText(value), index, isSelected, cellHasFocus);
    }

    private String toText(Object value) {
      if (value instanceof MetricOption option) {
        return option.toString();
      } else {
        return value.toString();
      }
    }
  }

  public static class MetricListModel extends ListComboBox.ItemComboBoxModel<MetricOption> {
    /**
     * With metrics [a, b] and singleFrame false the model holds DEFAULT, a, b; with singleFrame
     * true it holds just a, b; an empty list yields an empty model without DEFAULT.
     */
    public MetricListModel(boolean singleFrame, List<? extends MetricStructure> metrics) {
      if (!metrics.isEmpty()) {
        if (!singleFrame) {
          addElement(MetricOption.DEFAULT);
        }

        for (MetricStructure metric : metrics) {
          addElement(new MetricOption(metric));
        }
      }
    }
  }
}

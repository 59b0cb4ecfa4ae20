/*
 * Charts CPU load as a single series in percent, fed from one of the extra series attached to each
 * telemetry sample. accumulate scans the sample's additional infos for the CPU load type. It then
 * uses the matching index to pick the data array from getExtraSeries, so the two lists are read as
 * parallel.
 */
package com.zendeno.core.metrics;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.data.TelemetryArrayResponse;
import com.zendeno.core.heap.MetricType;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class CpuLoadMetrics extends MetricBase
{
  public CpuLoadMetrics(ChartHost eventHandler)
  {
    super(eventHandler, TelemetryType.CPU_LOAD);
  }

  public StatisticKey getLabel()
  {
    return CpuLoad.LOAD;
  }

  protected void createEntries()
  {
    addSeries(new Series(this, CpuLoad.LOAD));
  }

  protected void accumulate(TelemetryArrayResponse sample)
  {
    int[] timestamps = sample.getTimestamps();
    List additionalInfos = sample.getAdditionalInfos();
    // Samples without additional infos add nothing here; processSample still fires its change
    // event afterwards.
    if (additionalInfos == null) {
      return;
    }
    // only the first extra series of the CPU load type is used
    for (int i = 0; i < additionalInfos.size(); i++) {
      if (((TelemetryArrayResponse.AdditionalTelemetryInfo)additionalInfos.get(i)).getType() == MetricType.CPU_LOAD) {
        // Both lists are indexed by i. If no info has the CPU load type, no values are appended.
        int[] seriesData = (int[])sample.getExtraSeries().get(i);
        getSeries(getLabel()).addValues(seriesData, timestamps);
        break;
      }
    }
  }

  public Unit getUnit()
  {
    return Unit.PERCENT;
  }

  private enum CpuLoad
    implements StatisticKey
  {
    /**
     * The only key, with sort order 0. getLabel returns it, so the series is looked up under this
     * constant.
     */
    LOAD("CPU load", "load", new Color(0, 255, 0), _Integer.valueOf(0));
    private String description;
    private String key;
    private Color color;
    private Integer sortOrder;

    private CpuLoad(String description, String key, Color color, Integer sortOrder)
    {
      this.description = description;
      this.key = key;
      this.color = color;
      this.sortOrder = sortOrder;
    }

    public String toString()
    {
      return this.description;
    }

    public Color getColor()
    {
      return this.color;
    }

    public String getDescription()
    {
      return this.description;
    }

    public String getKey()
    {
      return this.key;
    }

    public Integer getSortOrder()
    {
      return this.sortOrder;
    }
  }
}

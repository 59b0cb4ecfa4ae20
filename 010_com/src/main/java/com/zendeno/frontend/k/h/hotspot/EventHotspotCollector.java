/*
 * Consumes probe events and builds a histogram of their durations for hotspot analysis. Each event
 * must pass both the hotspot filters and the probe-option filter. An accepted event raises the
 * total count and, if its duration bucket is within the counter's limit, is added to the bucket
 * counter. getSnapshot turns the counter into an AnalysisResult and attaches the total count.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.util.collect.BucketCounter;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.ProfilingSettings;
import com.zendeno.frontend.ui.table.distribution.Buckets;
import com.zendeno.frontend.ui.table.rows.hotspots.HotspotFilters;
import com.zendeno.frontend.ui.table.rows.hotspots.filters.HotspotFilter;
import com.zendeno.frontend.views.common.analysis.AnalysisResult;
import com.zendeno.frontend.views.probes.hotspot.selection.HotspotSelection;

import java.util.List;
import java.util.function.Consumer;

public class EventHotspotCollector implements Consumer
{
  public static final HotspotSelection EMPTY = new HotspotSelection( null, 0L, null );
  private final List<HotspotFilter<ProbeEvent>> hotspots;
  private final List<ProbeEventOption> probeOptions;

  private BucketCounter<AnalysisResult> collector;
  private long count;

  public EventHotspotCollector( List<HotspotFilter<ProbeEvent>> hotspots, List<ProbeEventOption> probeOptions, ProbeEventsView context )
  {
    this.hotspots = hotspots;
    this.probeOptions = probeOptions;

    ProfilingSettings settings = ( (Frontend) context.getFrontend() ).getSettings();
    // Sizes the counter at ten times the configured histogram size and ten times the configured
    // resolution.
    collector = BucketCounter.create( settings.getHistogramSize() * 10, settings.getHistogramResolution() * 10 );
  }

  public void record( ProbeEvent event )
  {
    if( ! HotspotFilters.matches( event, hotspots, EMPTY ) )
      return;
    if( ! ProbeFilter.containsProbe( event, probeOptions ) )
      return;

    // Counted before the bucket check, so an event whose bucket lies beyond the limit still adds
    // to the total; the total can thus exceed the sum of the buckets.
    count++;

    int duration = Buckets.indexOf( event.getDuration() );
    if( duration <= collector.getBucketLimit() )
      collector.add( duration );
  }

  public AnalysisResult getSnapshot()
  {
    AnalysisResult results = collector.build( AnalysisResult::new );
    results.setTotalCount( count );
    return results;
  }

  /**
   * Raw Consumer; any element that is not a ProbeEvent fails on the cast.
   */
  @Override
  public void accept( Object event )
  {
    record( (ProbeEvent) event );
  }
}

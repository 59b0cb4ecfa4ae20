/*
 * Heap statistics comparison that adds a memory-type page ahead of the value-type and measurement
 * pages. Besides the shared bookmarks, it collects the heap and non-heap pool names present in
 * every analyzed snapshot. refresh creates empty pool lists, and each update seeds them from
 * snapshot 0 and narrows them for later snapshots. close posts the lists to the memory-type page
 * on the Swing event thread. The memory type and optional pool also join the command-line options,
 * the properties and the saved comparison data.
 */
package com.zendeno.frontend.comparison.memory3;

import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.stats.MemoryStatistic;
import com.zendeno.core.stats.StatisticType;

import java.util.Map;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.telemetry.HeapStatisticsComparison;
import com.zendeno.frontend.export.ReportFormat;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class HeapStatisticsStep extends StatisticsComparisonStep
{
    /**
     * Created in addExtraSteps, which runs while the pages are created.
     */
    MemoryTypeStep memoryTypeStep;
    /**
     * Pool names found in all snapshots analyzed since the last refresh; package-private for
     * HeapStatisticsRefreshTask.
     */
    LinkedList heapItems;
    LinkedList nonHeapItems;

    public HeapStatisticsStep(TelemetryComparison wizard)
    {
        super(wizard, StatisticType.HEAP_STATISTICS);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // When analysis is not possible, both selectors go back to just their placeholder and the
        // pools count as not loaded.
        if (!canAnalyze())
            memoryTypeStep.setPools((LinkedList) null, (LinkedList) null);
    }

    @Override
    protected void addFeatures(List items)
    {
        super.addFeatures(items);
        memoryTypeStep.addPropertyDescriptors(items);
    }

    @Override
    public boolean checkProperties(Properties properties, ReportFormat reportFormat)
    {
        return super.checkProperties(properties, reportFormat) && memoryTypeStep.applyProperties(properties, reportFormat);
    }

    @Override
    public boolean canAnalyze()
    {
        // A special pool needs the snapshots analyzed even when the inherited check would not ask
        // for it.
        return super.canAnalyze() || memoryTypeStep.isSpecialPoolUsed();
    }

    @Override
    public void refresh()
    {
        super.refresh();
        // Fresh lists for each analysis; collectItemsOfType adds to and removes from them, so it
        // relies on their existing.
        heapItems = new LinkedList();
        nonHeapItems = new LinkedList();
    }

    @Override
    public void update(int bookmarkIndex, SnapshotLoader nodes)
            throws SnapshotException
    {
        super.update(bookmarkIndex, nodes);
        // The first snapshot seeds the pool lists; each later snapshot narrows them.
        collectMemoryItems(nodes, bookmarkIndex == 0);
    }

    @Override
    public void close()
            throws SnapshotException
    {
        super.close();
        SwingUtilities.invokeLater(new HeapStatisticsRefreshTask(this));
    }

    @Override
    protected void fillData(ComparisonData data)
    {
        super.fillData(data);
        memoryTypeStep.saveSettings(data);
    }

    @Override
    protected ComparisonPanel createResult(ComparisonData comparisonData)
    {
        return new HeapStatisticsComparison(comparisonData, getFrontend());
    }

    private void collectMemoryItems(SnapshotLoader nodes, boolean firstTime)
    {
        // The snapshot's memory statistic holds one statistic per heap and non-heap pool.
        MemoryStatistic memory = (MemoryStatistic) nodes.getDataStore().getFeeds()[StatisticType.HEAP_STATISTICS.ordinal()];
        // A snapshot without this statistic gives null maps, which count as having no pools.
        collectItemsOfType(memory == null ? null : memory.getHeapMap(), heapItems, firstTime);
        collectItemsOfType(memory == null ? null : memory.getNonHeapMap(), nonHeapItems, firstTime);
    }

    private void collectItemsOfType(Map pools, LinkedList poolNames, boolean firstTime)
    {
        LinkedList newNames = new LinkedList();
        java.util.Collection committedPools = pools == null ? null : pools.keySet();
        if (committedPools != null)
        {
            for (Iterator iterator = committedPools.iterator(); iterator.hasNext();)
            {
                newNames.add((String) iterator.next());
            }

        }
        // Example: snapshot 0 with pools A, B, C, then snapshot 1 with A, C, leaves A, C. A later
        // snapshot with no pools empties the list, while a first snapshot with no pools adds
        // nothing.
        if (firstTime)
            poolNames.addAll(newNames);
        else
            for (Iterator iterator1 = poolNames.iterator(); iterator1.hasNext();)
            {
                String name = (String) iterator1.next();
                if (!newNames.contains(name))
                    iterator1.remove();
            }

    }

    @Override
    protected void addExtraSteps(List pages)
    {
        // Called from createPages before the value-type and measurement pages are added, so this
        // page comes first of the three.
        memoryTypeStep = new MemoryTypeStep(this);
        pages.add(memoryTypeStep);
    }
}

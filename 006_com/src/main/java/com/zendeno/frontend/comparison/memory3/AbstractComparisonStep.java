/*
 * Base comparison for one statistic type. It adds a value-type page and a measurement page after
 * any extra pages a subclass supplies. It also collects the bookmarks shared by every analyzed
 * snapshot: refresh clears the shared list, update narrows it once per snapshot, and close hands
 * the result to the value-type page on the Swing event thread. Both pages take part in export
 * options, command-line properties and the saved comparison data, each time after the inherited
 * handling.
 */
package com.zendeno.frontend.comparison.memory3;

import com.zendeno.core.model.Bookmark;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.MultiSnapshotComparison;
import com.zendeno.frontend.export.ReportFormat;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

public abstract class AbstractComparisonStep extends MultiSnapshotComparison
{
    private StatisticType comparisonType;
    /**
     * Created in createPages and null before that, so onStart, canAnalyze and the property and
     * data hooks need the pages to exist. Package-private because ComparisonRefreshTask reads it.
     */
    ComparisonTypePage telemetryStep;
    private MeasurementStep measurementStep;
    /**
     * Bookmarks whose labels occur in every snapshot analyzed since the last refresh; null means
     * no snapshot has been seen yet.
     */
    LinkedList commonItems;

    protected AbstractComparisonStep(ComparisonWizard wizard, StatisticType comparisonType)
    {
        super(wizard);
        this.comparisonType = comparisonType;
    }

    protected abstract MeasurementStep createMeasurementStep();

    public StatisticType getComparisonType()
    {
        return comparisonType;
    }

    @Override
    public String getTitle()
    {
        return comparisonType.getLabel() + " comparison";
    }

    @Override
    public String getLabel()
    {
        return comparisonType.getLabel();
    }

    @Override
    public void onStart()
    {
        // With no bookmark values to compare, the page's bookmark list is cleared.
        if (!canAnalyze())
            telemetryStep.setBookmarks((LinkedList) null);
    }

    @Override
    protected void addFeatures(List items)
    {
        super.addFeatures(items);
        telemetryStep.addExportOptions(items);
        measurementStep.addItems(items);
    }

    @Override
    public boolean checkProperties(Properties properties, ReportFormat reportFormat)
    {
        // Short-circuits: if an earlier check fails, the later pages receive no properties.
        return super.checkProperties(properties, reportFormat)
                && telemetryStep.applyProperties(properties)
                && measurementStep.applyProperties(properties);
    }

    @Override
    public boolean canAnalyze()
    {
        return telemetryStep.getValueType() == TelemetryValueType.BOOKMARK;
    }

    @Override
    public void refresh()
    {
        super.refresh();
        // Resetting to null makes the next update seed the list from that snapshot instead of
        // narrowing it.
        commonItems = null;
    }

    @Override
    public void update(int bookmarkIndex, SnapshotLoader nodes)
            throws SnapshotException
    {
        collectCommonItems(nodes);
    }

    @Override
    public void close()
            throws SnapshotException
    {
        super.close();
        // The shared list is read when the task runs on the event thread, not when it is posted.
        SwingUtilities.invokeLater(new ComparisonRefreshTask(this));
    }

    @Override
    protected void fillData(ComparisonData data)
    {
        super.fillData(data);
        telemetryStep.populateParameters(data);
        measurementStep.saveSettings(data);
    }

    private void collectCommonItems(SnapshotLoader nodes)
    {
        List bookmarks = nodes.getDataStore().getEntries();
        // For the first snapshot, keep one bookmark per label, so labels a, b, a yield a, b. For
        // later snapshots, drop each kept bookmark whose label the snapshot lacks, so a, b
        // followed by b, c leaves only b.
        if (commonItems == null)
        {
            commonItems = new LinkedList();
            for (Iterator iterator = bookmarks.iterator(); iterator.hasNext();)
            {
                Bookmark bookmark = (Bookmark) iterator.next();
                if (!containsSameItem(bookmark, commonItems))
                    commonItems.add(bookmark);
            }

        }
        else
        {
            for (Iterator iterator = commonItems.iterator(); iterator.hasNext();)
                if (!containsSameItem((Bookmark) iterator.next(), bookmarks))
                    iterator.remove();

        }
    }

    private boolean containsSameItem(Bookmark newItem, List oldItems)
    {
        for (Iterator iterator = oldItems.iterator(); iterator.hasNext();)
        {
            Bookmark bookmark = (Bookmark) iterator.next();
            if (bookmark.getLabel().equals(newItem.getLabel()))
                return true;
        }

        return false;
    }

    @Override
    protected void createPages(List pages)
    {
        super.createPages(pages);
        // Subclass pages come before the value-type and measurement pages.
        addExtraSteps(pages);
        telemetryStep = new ComparisonTypePage(this);
        measurementStep = createMeasurementStep();
        pages.add(telemetryStep);
        pages.add(measurementStep);
    }

    protected void addExtraSteps(List pages)
    {

    }

    @Override
    public int count()
    {
        // Sets bit 0x10 on top of the inherited value, e.g. 3 becomes 19; a value that already has
        // the bit is unchanged.
        return super.count() | 0x10;
    }
}

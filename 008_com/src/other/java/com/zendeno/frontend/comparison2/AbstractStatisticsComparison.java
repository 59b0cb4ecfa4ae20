/*
 * Base for comparing one statistics type across several snapshots. It owns two wizard pages, the
 * value-type page and a subclass-made measurements page, and forwards options, settings and
 * command-line arguments to both after the superclass. When the bookmark value type is chosen,
 * each analyzeSnapshot call narrows a shared list to bookmark labels found in every snapshot
 * analyzed since reset, and updateView hands that list to the value-type page on the Swing event
 * thread. The delegating methods rely on addComponents having created both pages.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.statistics.telemetry.StatisticsType;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;
import com.zendeno.frontend.comparison.wizard.MultiSnapshotComparison;
import com.zendeno.frontend.window.export.ExportContext;
import com.zendeno.cli.CliOption;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Multi-snapshot comparison for statistics.
 */
public abstract class AbstractStatisticsComparison extends MultiSnapshotComparison
{
    private StatisticsType statisticsType;
    private ValueTypeComparison valueTypeComparison;
    private AbstractMeasurementComparison measurementsComparison;
    /**
     * Null means no snapshot has been analyzed since reset; otherwise it holds the label
     * intersection so far.
     */
    private LinkedList<Bookmark> bookmarks;

    protected AbstractStatisticsComparison(ComparisonWizard wizard, StatisticsType statisticsType)
    {
        super(wizard);
        this.statisticsType = statisticsType;
    }

    protected abstract AbstractMeasurementComparison createMeasurementsComparison();

    public StatisticsType getStatisticsType()
    {
        return statisticsType;
    }

    @Override
    public String getDisplayName()
    {
        return statisticsType.getDisplayName() + " comparison";
    }

    @Override
    public String getType()
    {
        return statisticsType.getTypeId();
    }

    /**
     * Clears the previously generated values.
     */
    @Override
    public void clearSelections()
    {
        // With a non-bookmark value type, the chooser is emptied and marked unanalyzed, so
        // choosing the bookmark type later prompts for a new analysis.
        if (!requiresAnalysis())
            valueTypeComparison.setBookmarks(null);
    }

    @Override
    protected void addOptions(List<CliOption> options)
    {
        super.addOptions(options);
        valueTypeComparison.addOptions(options);
        measurementsComparison.addOptions(options);
    }

    @Override
    public boolean applyOptions(Properties settings, ExportContext.ExportSettings exportSettings)
    {
        // && short-circuits: once one part rejects the options, the pages after it are not
        // applied.
        return super.applyOptions(settings, exportSettings) && valueTypeComparison.applyOptions(settings)
                && measurementsComparison.applyOptions(settings);
    }

    @Override
    public boolean requiresAnalysis()
    {
        // Only the bookmark value type depends on analyzed snapshot content.
        return valueTypeComparison.getValueType() == ValueType.BOOKMARK;
    }

    @Override
    public void reset()
    {
        super.reset();
        // Nulling the list makes the next analyzeSnapshot start a fresh intersection.
        bookmarks = null;
    }

    @Override
    public void analyzeSnapshot(int i, SnapshotSession snapshot) throws AnalysisException
    {
        this.collectBookmarks(snapshot);
    }

    @Override
    public void updateView() throws AnalysisException
    {
        super.updateView();
        // The combo box is a Swing component, so the update is queued on the event thread; the
        // field is read when the task runs, not when it is queued.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                valueTypeComparison.setBookmarks(bookmarks);
            }
        });
    }

    @Override
    protected void addSettings(ComparisonInfo settings)
    {
        super.addSettings(settings);
        valueTypeComparison.addSettings(settings);
        measurementsComparison.addSettings(settings);
    }

    /**
     * Keeps only the bookmarks whose names exist in all analyzed snapshots.
     */
    private void collectBookmarks(SnapshotSession snapshot)
    {
        List<Bookmark> theirBookmarks = snapshot.getAnalysis().getBookmarks();

        // The first snapshot seeds the list, skipping bookmarks whose label is already taken;
        // later snapshots only remove. Example: labels A, B, A give A, B; a second snapshot with
        // B, C leaves B.
        if (bookmarks == null)
        {
            bookmarks = new LinkedList<Bookmark>();
            for (Bookmark bookmark : theirBookmarks)
            {
                if (!containsBookmarkName(bookmark, bookmarks))
                {
                    bookmarks.add(bookmark);
                }
            }
        }
        else
        {
            // Removal goes through the iterator so the list can shrink while it is walked.
            for (Iterator<Bookmark> i = bookmarks.iterator(); i.hasNext();)
            {
                Bookmark ours = i.next();
                if (!containsBookmarkName(ours, theirBookmarks))
                {
                    i.remove();
                }
            }
        }
    }

    private boolean containsBookmarkName(Bookmark bookmark, List<Bookmark> bookmarks)
    {
        for (Iterator<Bookmark> iterator = bookmarks.iterator(); iterator.hasNext();)
        {
            Bookmark other = iterator.next();
            // Matching is by label only; colour and other bookmark fields are ignored.
            if (other.getLabel().equals(bookmark.getLabel()))
                return true;
        }
        return false;
    }

    @Override
    protected void addComponents(List<ComparisonPage> components)
    {
        // Page order is superclass pages, subclass extras, value type, then measurements;
        // addExtraComponents runs before the two pages exist, so overrides cannot use them.
        super.addComponents(components);
        addExtraComponents(components);
        valueTypeComparison = new ValueTypeComparison(this);
        measurementsComparison = createMeasurementsComparison();
        components.add(valueTypeComparison);
        components.add(measurementsComparison);
    }

    /**
     * Additional components for subclasses.
     */
    protected void addExtraComponents(List<ComparisonPage> components)
    {
    }
}

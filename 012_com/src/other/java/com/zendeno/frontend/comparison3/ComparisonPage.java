/*
 * Holds the comparison kind and wires the type and measurement pages into the wizard, delegating
 * option description, option loading and payload filling to both. Analysis is needed only when the
 * bookmark value type is chosen. Each analysis step then narrows a shared bookmark list, which
 * afterAnalysis hands to the type page and releaseResources discards. Subclasses add their own
 * pages through addChildPages, which runs before the two pages are created.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.core.telemetry.data.ComparisonKind;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison.view.Payload;
import com.zendeno.frontend.comparison.view2.TelemetryComparison;
import com.zendeno.frontend.comparison2.SnapshotComparisonType;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.ExportRequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Snapshot comparison of one telemetry kind, adding the comparison type and measurement pages.
 */
public class ComparisonPage extends SnapshotComparisonType {
    private ComparisonKind comparisonKind;

    private ComparisonTypePage typePage;
    private ComparedMeasurementsPage measurementsPage;

    private LinkedList<ProfileNode> bookmarks;

    public ComparisonPage(VmTelemetryComparison comparison, ComparisonKind kind) {
        super(comparison);
        comparisonKind = kind;
    }

    public ComparisonKind getComparisonKind() {
        return comparisonKind;
    }

    public String getLabel() {
        return comparisonKind.getDisplayName() + " comparison";
    }

    public String getDescription() {
        return comparisonKind.getDescription();
    }

    @Override
    public String getSummary() {
        return null;
    }

    public void onPrepare() {
        // Without bookmark mode, any bookmark list from an earlier analysis is removed from the
        // chooser.
        if (!requiresAnalysis())
            typePage.setBookmarks(null);
    }

    protected void addResults(List<NameHolder> names) {
        super.addResults(names);
        typePage.describeOptions(names);
        measurementsPage.describeOptions(names);
    }

    public boolean isCompatible(Properties props, ExportRequest.ExportFormat format) {
        // Short-circuits in order: if the type options fail to load, the measurements are not
        // loaded.
        return super.isCompatible(props, format) && typePage.loadOptions(props, format) && measurementsPage.loadMeasurements(props, format);
    }

    public boolean requiresAnalysis() {
        return typePage.getValueType() == ValueSelection.BOOKMARK;
    }

    public void releaseResources() {
        super.releaseResources();
        // Null makes the next analysis start a new bookmark list instead of narrowing the old one.
        bookmarks = null;
    }

    public void onAnalysisStep(int snapshot, AnalysisResult result) throws AnalysisException {
        // The snapshot index is not used here. A null bookmarks field marks the first step
        // instead.
        loadBookmarks(result);
    }

    public void afterAnalysis() throws AnalysisException {
        super.afterAnalysis();
        typePage.setBookmarks(bookmarks);
    }

    protected void fillPayload(Payload result) {
        super.fillPayload(result);
        typePage.storeOptions(result);
        measurementsPage.storeFeedLineTypes(result);
    }

    protected ComparisonTab createResult(Payload result) {
        return new TelemetryComparison(result, getContext(), comparisonKind);
    }

    private void loadBookmarks(AnalysisResult result) {
        List<ProfileNode> newList = result.getProfileData().getBookmarks();

        // Example: a first snapshot with bookmarks start, load, start gives start, load, and a
        // next one with load, end leaves only load. Names decide both the removal of duplicates
        // and the narrowing.
        if (bookmarks == null) {
            bookmarks = new LinkedList<>();
            for (ProfileNode node: newList) {
                if (!containsBookmark(node, bookmarks))
                    bookmarks.add(node);
            }
        } else {
            Iterator<ProfileNode> iterator = bookmarks.iterator();
            while (iterator.hasNext()) {
                if (!containsBookmark(iterator.next(), newList))
                    iterator.remove();
            }
        }
    }

    private boolean containsBookmark(ProfileNode node, List<ProfileNode> list) {
        for (ProfileNode nodeInList: list) {
            // Compares names only, so nodes that share a name count as the same bookmark whatever
            // their other fields hold.
            if (nodeInList.getName().equals(node.getName()))
                return true;
        }
        return false;
    }

    protected void addSteps(List<WizardPage> steps) {
        super.addSteps(steps);
        // Subclass pages are added first, so they come before the type and measurement pages in
        // the step list.
        addChildPages(steps);

        typePage = new ComparisonTypePage(this);
        measurementsPage = new ComparedMeasurementsPage(this);

        steps.add(typePage);
        steps.add(measurementsPage);
    }

    protected void addChildPages(List<WizardPage> pages) {}
}

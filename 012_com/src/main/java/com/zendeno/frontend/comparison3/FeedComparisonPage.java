/*
 * Comparison page for the feed telemetry kind. It adds a memory type child page and collects the
 * names of primary and secondary entries while snapshots are analyzed. Each analysis step narrows
 * two name lists to the names present in every snapshot so far, and after analysis the child page
 * receives them as pool names. The other hooks first run the ComparisonPage behaviour and then
 * forward to the child page, which can also make analysis necessary when it has a memory pool.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.core.telemetry.data.ComparisonKind;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.comm.messages.EventCommand;
import com.zendeno.core.model.TelemetryType;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison.view.Payload;
import com.zendeno.frontend.comparison.view2.MemoryComparison;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.ExportRequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class FeedComparisonPage extends ComparisonPage {
    private MemoryTypeComparison feedPage;
    private LinkedList<String> primaryLines;
    private LinkedList<String> secondaryLines;

    public FeedComparisonPage(VmTelemetryComparison comparison) {
        super(comparison, ComparisonKind.FEED);
    }

    public void onPrepare() {
        super.onPrepare();
        // Outside analysis the child page's pool names are cleared.
        if (!requiresAnalysis())
            feedPage.setPoolNames(null, null);
    }

    protected void addResults(List<NameHolder> names) {
        super.addResults(names);
        feedPage.addParameterDescriptions(names);
    }

    public boolean isCompatible(Properties props, ExportRequest.ExportFormat format) {
        return super.isCompatible(props, format) && feedPage.applyProperties(props, format);
    }

    public boolean requiresAnalysis() {
        return super.requiresAnalysis() || feedPage.hasMemoryPool();
    }

    public void releaseResources() {
        super.releaseResources();
        // Fresh empty lists are needed here for two reasons: snapshot 0 appends to them rather
        // than replacing them, and onAnalysisStep expects them to exist.
        primaryLines = new LinkedList<String>();
        secondaryLines = new LinkedList<String>();
    }

    public void onAnalysisStep(int snapshot, AnalysisResult result) throws AnalysisException {
        super.onAnalysisStep(snapshot, result);
        // Only snapshot 0 seeds the lists. Later snapshots narrow them.
        updateFeedLines(result, snapshot == 0);
    }

    public void afterAnalysis() throws AnalysisException {
        super.afterAnalysis();
        feedPage.setPoolNames(primaryLines, secondaryLines);
    }

    protected void fillPayload(Payload result) {
        super.fillPayload(result);
        feedPage.addSnapshotAttributes(result);
    }

    protected ComparisonTab createResult(Payload result) {
        return new MemoryComparison(result, getContext());
    }

    private void updateFeedLines(AnalysisResult result, boolean start) {
        updateLineList(result, TelemetryType.PRIMARY, primaryLines, start);
        updateLineList(result, TelemetryType.SECONDARY, secondaryLines, start);
    }

    private void updateLineList(AnalysisResult result, TelemetryType type, LinkedList<String> lines, boolean start) {
        LinkedList<String> names = new LinkedList<String>();
        List<EventCommand.Entry> entries = result.getEntries();
        for (EventCommand.Entry entry: entries) {
            if (entry.getType() == type)
                names.add(entry.getValue());
        }

        // Example: primary names A, B, C in snapshot 0 and B, C, D in snapshot 1 leave B, C. A
        // name absent from any one snapshot is dropped for good.
        if (start) {
            lines.addAll(names);
        } else {
            Iterator<String> iterator = lines.iterator();
            while (iterator.hasNext()) {
                if (!names.contains(iterator.next()))
                    iterator.remove();
            }
        }
    }

    @Override
    protected void addChildPages(List<WizardPage> pages) {
        feedPage = new MemoryTypeComparison(this);
        pages.add(feedPage);
    }

    public int getRunOrder() {
        // Sets bit 0x10 on the superclass order, so 0x01 becomes 0x11. A value that already has
        // the bit stays unchanged.
        return super.getRunOrder() | 0x10;
    }
}

/*
 * Base class for one kind of snapshot comparison offered by the wizard. It creates its wizard
 * pages lazily and only once. It acts as a no-op Analyzer, through runAnalysis, when snapshots
 * only need reading. For a real result, analyzeSnapshots sets up a ComparisonInfo, builds the
 * panel on the event thread and runs the comparison with that panel as the analyzer. It also
 * relays request progress events to the wizard's progress dialog on the event thread.
 */
package com.zendeno.frontend.comparison.wizard;

import com.zendeno.core.comm.event.RequestEvent;
import com.zendeno.core.comm.event.ResultListener;
import com.zendeno.core.comm.internal.SnapshotFormat;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.comparison.Analyzer;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.view.content.ExportSpec;
import com.zendeno.cli.CliOption;
import com.sylanex.gui.util.Flags;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.gui.wizard.ProgressDialog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

public abstract class Comparison implements Analyzer, ResultListener {

    private ComparisonWizard wizard;
    private List<ComparisonPage> pages;
    /**
     * Stays null until loadResults is called.
     */
    private List<CliOption> results;

    protected Comparison(ComparisonWizard wizard) {
        this.wizard = wizard;
    }

    public abstract String getTitle();

    public abstract String getId();

    public abstract String getDescription();

    public abstract boolean isAnalysisRequired();

    public abstract boolean acceptsFiles(List<File> files);

    protected abstract void createPages(List<ComparisonPage> list);

    protected abstract void runComparison(Analyzer analyzer) throws SnapshotException;

    protected abstract void configureSnapshots(ComparisonInfo info);

    protected abstract ComparisonPanel analyze(ComparisonInfo info);

    /**
     * Pages are created before results are added, because subclasses may read page state while
     * analyzing.
     */
    public void loadResults() {
        results = new LinkedList<CliOption>();
        ensurePages();
        addResults(results);
    }

    public ComparisonWizard getWizard() {
        return wizard;
    }

    protected void addResults(List<CliOption> results) {
        // An empty ComparisonInfo is enough here, because only the options of the built panel's
        // content are kept.
        ComparisonPanel p = analyze(new ComparisonInfo());
        results.addAll(p.getContent().getOptions());
    }

    public boolean isCompatible(Properties spec, ExportSpec.Options settings) {
        return true;
    }

    public void refreshPages() {
        ensurePages();
        // Calls ensurePages first so that refreshing before the first getPages still works.
        for (ComparisonPage p : pages) {
            p.refresh();
        }
    }

    public List<CliOption> getResults() {
        return results;
    }

    public List<ComparisonPage> getPages() {
        ensurePages();
        return pages;
    }

    private void ensurePages() {
        // createPages runs at most once per instance, and later calls reuse the same list.
        if (pages == null) {
            pages = new LinkedList<ComparisonPage>();
            createPages(pages);
        }
    }

    @Override
    public void reset() {
        Flags.clear();
    }

    /**
     * When this object is the analyzer passed to runComparison, snapshots are read but no
     * per-snapshot result is kept.
     */
    @Override
    public void analyzeSnapshot(int snapshotIndex, SnapshotSession snapshot) throws SnapshotException {
        // ignore
    }

    @Override
    public void updateView() throws SnapshotException {
        // ignore
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    public void runAnalysis() throws SnapshotException {
        // Passes this object as the analyzer, so the comparison runs without building a panel.
        runComparison(this);
    }

    public ComparisonPanel analyzeSnapshots() throws SnapshotException {
        final ComparisonInfo info = new ComparisonInfo();
        // Each new comparison is numbered from the frame's counter.
        info.setName("Comparison " + getFrame().nextId());
        info.setIcon(getWizard().getConfig().getIcon());
        info.setTitle(getTitle());

        configureSnapshots(info);
        // The panel is created on the event thread and handed back, then the comparison runs on
        // the calling thread with the panel receiving each snapshot's data.
        ComparisonPanel panel = SwingLafUtils.callOnEdt(new Callable<ComparisonPanel>() {
            @Override
            public ComparisonPanel call() throws Exception {
                return analyze(info);
            }
        });
        runComparison(panel);
        return panel;
    }

    public void activatePage(String name) {
        // Every page whose name matches is activated.
        for (ComparisonPage p : pages) {
            if (p.getName().equals(name)) {
                p.activate();
            }
        }
    }

    public void onStart() {
        // ignore
    }

    protected void showProgress(ProgressDialog progress, SnapshotFile snapshot, Analyzer analyzer) {
        // This object's isActive returns true, so analysis run through runAnalysis shows
        // "Reading"; an inactive analyzer shows "Analyzing".
        progress.setMessage((analyzer.isActive() ? "Reading" : "Analyzing")
                + " snapshot \"" + snapshot.getFile().getName() + "\" ..."); //$NON-NLS-1$
        progress.setDetail(""); //$NON-NLS-1$
        progress.setIndeterminate(true);
    }

    protected SnapshotComparisonFrame getFrame() {
        return getWizard().getMainWindow();
    }

    @Override
    public void onRequestEvent(final RequestEvent event) {
        // Events can arrive off the event thread, so progress updates are moved onto it before
        // touching the dialog.
        GuiHelper.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog progress = wizard.getProgress();
                progress.setProgress(event.getProgress());
                progress.setDetail(event.getStatus().getText());
            }
        });
    }

    protected void checkSnapshot(SnapshotFile snapshot) throws SnapshotException {
        // Only ZendeNo snapshots are accepted unless a subclass overrides
        // allowsOtherSnapshots().
        if (!allowsOtherSnapshots()) {
            // Throws for any file that is not in the ZendeNo format, which ends the comparison for
            // that snapshot.
            if (!SnapshotFormat.isZendeNoSnapshot(snapshot.getFile())) {
                throw new SnapshotException("This comparison only supports ZendeNo snapshots.");
            }
        }
    }

    protected boolean allowsOtherSnapshots() {
        return false;
    }

}

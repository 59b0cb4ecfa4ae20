/*
 * Time-based table panel for the heap walker that draws an AllocationHistogram as its canvas and
 * allows several intervals to be selected. Its time-axis settings come from the current session,
 * falling back to ChronoView's shared default when no session exists. Exported rows are filled by
 * the histogram under Time and Count columns, and CSV is accepted on top of the base formats. The
 * BookmarkRangeAction controller is created in onInit, so getController returns null before then.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.CsvFormat;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.d.b.charts.BookmarkMenu;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.SelectionMode;
import com.zendeno.frontend.d.b.charts.TablePanel;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.views.HeapWalkerView;
import com.zendeno.frontend.ui.BookmarkController;
import com.zendeno.frontend.heapwalker.chrono.AllocationHistogram;
import com.zendeno.frontend.heapwalker.chrono.BookmarkRangeAction;
import com.zendeno.frontend.heapwalker.chrono.ChronoTreeHeader;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.session.Session;
import com.zendeno.session.view.TimeAxisView;

import java.util.List;

public class ChronoPanel extends TablePanel {

    final ChronoView owner;
    private BookmarkRangeAction controller;

    public ChronoPanel(ChronoView owner, HeapWalkerView view) {
        super(view);
        this.owner = owner;
        setPanelName("Heap Walker - Time");
    }

    public BookmarkRangeAction getController() {
        return controller;
    }

    @Override
    protected TimeAxisView getViewSettings() {
        // The host is cast to FrontendFrame; when it has no session, the static default settings
        // are returned.
        Session session = ((FrontendFrame) getSession()).getSession2();

        if (session == null) {
            return ChronoView.defaultModel;
        }

        return session.getHeapWalkerChronoView();
    }

    @Override
    protected RowModel createTimeline() {
        return new BookmarkController(this);
    }

    protected void reset() {
    }

    protected AllocationHistogram createChronoModel() {
        return new AllocationHistogram(this);
    }

    @Override
    protected AbstractTimeAxisSettings createTimeAxisSettings() {
        return null;
    }

    @Override
    protected void addFormatOption(List toAdd) {
        toAdd.add("Time");
        toAdd.add("Count");
    }

    @Override
    protected boolean fillRow(int index, List items) {
        // Delegates row filling to the histogram, so the canvas must be the AllocationHistogram
        // that createCanvas returns.
        return ((AllocationHistogram) getCanvas()).fillRow(index, items);
    }

    @Override
    protected boolean isSupported(ReportFormat target) {
        return super.isSupported(target) || (target instanceof CsvFormat);
    }

    @Override
    public String getTitle() {
        return ((FrontendFrame) getSession()).getViewName();
    }

    @Override
    protected BookmarkMenu createPopupMenu() {
        return new ChronoTreeHeader(this);
    }

    public ChronoView getOwner() {
        return owner;
    }

    @Override
    public SelectionMode getSelectionMode() {
        // The user may select several separate time intervals, which ChronoExportAction later
        // turns into ranges.
        return SelectionMode.MULTIPLE_INTERVALS;
    }

    protected boolean isMultiSelect() {
        return false;
    }

    @Override
    protected void onInit() {
        super.onInit();
        controller = new BookmarkRangeAction(this);
    }

    @Override
    protected TimelinePanel createCanvas() {
        // Builds the canvas through createChronoModel, so a subclass can override that hook to
        // supply another histogram.
        return createChronoModel();
    }
}

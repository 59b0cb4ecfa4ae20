/*
 * Base class for views that show a timeline canvas and can export it as an HTML report. Subclasses
 * supply the canvas, timeline, time-axis settings and view settings through the abstract
 * factories. onInit builds the zoom actions, createCards builds the mouse listener, timeline,
 * popup menu and canvas, and layoutPanel places the canvas. layoutPanel dereferences zoomFitAction
 * and canvas, so it relies on onInit and createCards having already run. Item events whose name
 * matches the graph key re-lay out and repaint the canvas. writeContent renders the canvas to an
 * image file and writes the image tag, canvas text and bookmarks into the report.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.image.ExportUtils;
import com.selmevel.ui.html.HtmlUtils;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.timeline.actions.ZoomFitAction;
import com.zendeno.frontend.timeline.actions.ZoomInAction;
import com.zendeno.frontend.timeline.actions.ZoomOutAction;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.view.TimeAxisView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JPanel;

public abstract class AbstractGraphView extends ExportView {

    // GUI elements
    private TimelinePanel canvas;
    // actions
    private ZoomInAction zoomInAction;
    private ZoomOutAction zoomOutAction;
    private ZoomFitAction zoomFitAction;

    /**
     * Built lazily by createDataModel and then reused; stays null when hasTimeAxis returns false.
     */
    private AbstractTimeAxisSettings settings;
    private MouseListener mouseListener;
    private BookmarkMenu popupMenu;

    /**
     * May be null if createTimeline returns null; writeContent checks before writing bookmarks.
     */
    private RowModel timeline;

    /**
     * Used both as the label of the graph window size option and as the key passed to
     * applyStoredSize, so the two stay matched.
     */
    private static final String MIN_LABEL = "min";

    public AbstractGraphView(SectionContainer parentTab) {
        super(parentTab);
    }

    public AbstractGraphView(SectionContainer parentTab, IconResources icons) {
        super(parentTab, icons);
    }

    @Override
    public void onOpen() {
        super.onOpen();

        canvas.refreshLayout();
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    public RowModel getTimeline() {
        return timeline;
    }

    public ZoomInAction getZoomInAction() {
        return zoomInAction;
    }

    public ZoomOutAction getZoomOutAction() {
        return zoomOutAction;
    }

    public ZoomFitAction getZoomFitAction() {
        return zoomFitAction;
    }

    public MouseListener getMouseListener() {
        return mouseListener;
    }

    /**
     * Returns no listener by default; subclasses may override to supply one.
     */
    public MouseListener getSecondaryMouseListener() {
        return null;
    }

    public TimelinePanel getCanvas() {
        return canvas;
    }

    public BookmarkMenu getPopupMenu() {
        return popupMenu;
    }

    @Override
    public void onItemAdded(ItemEvent ev) {
        // Events for any other graph key are ignored, so views sharing a session only refresh for
        // their own data.
        if (ev.getName().equals(getGraphKey())) {
            // Layout is refreshed before the subclass hook runs, and the repaint comes last so it
            // shows the updated state.
            canvas.refreshLayout();
            onDataChanged();

            canvas.repaint();
        }
    }

    protected String getGraphKey() {
        return getViewSettings().getKey();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        addAction(getExportPanel());
    }

    protected boolean hasTimeAxis() {
        return true;
    }

    public boolean isScrollable() {
        return false;
    }

    public void onUpdate() {
    }

    @Override
    public ViewSettingsDialogBase createDataModel() {
        // The settings are created only once, on the first call where hasTimeAxis is true; later
        // calls return the same object.
        if (settings == null && hasTimeAxis()) {
            settings = createTimeAxisSettings();
        }
        return settings;
    }

    @Override
    protected void addFormatOption(List columnIds) {
        super.addFormatOption(columnIds);
        addSizeOptions(columnIds, "graph window", MIN_LABEL, "");
    }

    @Override
    public boolean validateSettings(Properties props, ReportFormat format) {
        // Because of the short-circuit, applyStoredSize is not called when the base validation
        // already fails.
        return super.validateSettings(props, format) &&
                applyStoredSize(props, format, MIN_LABEL);
    }

    @Override
    protected boolean writeContent(PrintWriter out, File reportFile) {
        BufferedImage img = canvas.captureImage();
        // A null capture is handled as an image too large to create, as the message text says.
        if (img == null) {
            // In interactive mode the export stops after the message is shown with type 2 and
            // returns false, so no report content is written.
            if (!FrontendApplication.getInstance().isConsoleMode()) {
                FrontendUtil.showMessage(this, "Image exceeds maximum size. Please reduce the zoom level.",
                        2);
                return false;
            }

            // In console mode no one can answer a message, so the zoom level number is raised by
            // one per pass until a capture succeeds.
            while (img == null) {
                int level = canvas.getZoomLevel() + 1;
                canvas.setZoomLevel(level);
                img = canvas.captureImage();
            }

            // The level is set to 0 afterwards, whatever level the canvas had before the export.
            canvas.setZoomLevel(0);
        }

        // The name is made unique next to the report file with the "telemetry" prefix, so earlier
        // images are not overwritten.
        String imgName = HtmlUtils.uniqueImageName("telemetry", reportFile);
        HtmlUtils.writeImage(img, imgName, reportFile);

        writeHeader(out, reportFile);

        // The tag gets the captured image's own width and height, which after a console retry are
        // those of the last capture.
        ExportUtils.writeImageTag(out, imgName, img.getWidth(), img.getHeight(), false);

        writeFooter(out, reportFile);

        out.print("<p>");
        canvas.exportReport(out, reportFile);
        out.print("</p>");

        if (timeline != null) {
            timeline.writeBookmarks(out, reportFile);
        }

        return true;
    }

    /**
     * Empty hook; subclasses can write HTML before the image.
     */
    protected void writeHeader(PrintWriter out, File reportFile) {
    }

    protected void writeFooter(PrintWriter out, File reportFile) {
    }

    protected abstract TimelinePanel createCanvas();

    protected abstract AbstractTimeAxisSettings createTimeAxisSettings();

    protected abstract TimeAxisView getViewSettings();

    protected abstract RowModel createTimeline();

    @Override
    protected void onInit() {
        super.onInit();

        zoomInAction = new ZoomInAction(this);
        zoomOutAction = new ZoomOutAction(this);
        zoomFitAction = new ZoomFitAction(this);
    }

    @Override
    protected void configureMenu(MenuBuilder builder) {
        super.configureMenu(builder);

        JMenu subMenu = new KeyBindings("Zoom");
        subMenu.setIcon(FrontendUtil.spacerIcon);
        subMenu.add(zoomInAction);
        subMenu.add(zoomOutAction);
        subMenu.add(zoomFitAction);

        builder.addItem(subMenu, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        builder.addAction(getExportPanel(), MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected void createCards() {
        super.createCards();

        // The timeline is created before the popup menu and canvas, so it is already set when
        // their factories run.
        mouseListener = new PopupMouseListener(this);

        timeline = createTimeline();

        popupMenu = createPopupMenu();
        canvas = createCanvas();
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();

        // The fit action's state is updated here, once the actions exist.
        zoomFitAction.updateState();

        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(canvas, BorderLayout.CENTER);
    }

    protected BookmarkMenu createPopupMenu() {
        return new SimpleTelemetryView(this);
    }

    protected void onDataChanged() {
    }

    /**
     * Called for press, release and click because, in AWT, which of these events is the popup
     * trigger depends on the platform.
     */
    void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int tx = e.getX();
        int ty = e.getY();

        // The coordinates are taken relative to the component that produced the event, which is
        // where the menu appears.
        popupMenu.show((Component) e.getSource(), tx, ty);
    }
}

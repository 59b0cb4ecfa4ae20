/*
 * Builds the settings page for a JPG image export and writes the graph through an ImageExporter.
 * createSettings lays out viewport, format and tiling sections. writeGraph attaches a canvas
 * created by the exporter to the graph and gives it the view's root layer. It then applies quality
 * and antialiasing from the settings, writes through the superclass and puts the view canvas back.
 */
package graph.io;

import app.export.ExportBase;
import app.export.ExportSettings;
import app.export.ImageExporter;
import app.layout3.Canvas;
import app.layout3.Graph;
import app.layout3.GraphicLayer;
import app.layout3.Layer;
import app.swing.table.CellContext;

/**
 * The JPG exporter saves to a JPG image. The settings
 * choose the quality, antialiasing, viewport and tiling
 * of the image.
 */
public class JpgExport extends Graph2 {

    private static final String NAME = "JPG_OUTPUT";
    private static final String FORMAT = "JPG";
    private static final String QUALITY_KEY = "QUALITY";
    private static final String ANTIALIASING_KEY = "ANTIALIASING";

    private ExportSettings settings = new ExportSettings();

    public JpgExport() {
        super(NAME, "[AB]", "JPG Export");
    }

    protected CellContext createSettings() {
        CellContext defaults = new CellContext(NAME);

        defaults.addHeader("VIEWPORT");
        addViewportSettings(defaults);

        defaults.addHeader(FORMAT);
        // Quality is an integer from 1 to 100, defaulting to 75; writeGraph scales it to a
        // fraction.
        defaults.addIntegerSetting(QUALITY_KEY, 75, 1, 100);
        defaults.addBooleanSetting(ANTIALIASING_KEY, true);
        addAdvancedSettings(defaults);

        defaults.addHeader("TILING");
        addTilingSettings(defaults);

        return defaults;
    }

    protected ExportBase createView() {
        return new ImageExporter();
    }

    protected void writeGraph() {
        ImageExporter exporter = (ImageExporter) getFormat();
        Graph graph = getGraph();
        Canvas c = exporter.createCanvas(graph);
        Canvas v = getView();
        graph.attachCanvas(c);
        connectViews(c, v);
        c.setRootLayer(v.getRootLayer());

        CellContext defaults = getSettings();
        // The setting is scaled by 0.01, so the default 75 becomes 0.75f, 100 becomes 1.0f and 1
        // becomes 0.01f.
        exporter.setQuality(0.01f * defaults.getNumber(QUALITY_KEY));
        exporter.setAntialiasing(defaults.getBoolean(ANTIALIASING_KEY));
        prepareCanvas();

        prepareLayers();
        Layer layer = v.getActiveLayer();

        // Only a GraphicLayer is pointed at the export canvas for the write; it is set back to the
        // view canvas right after.
        if (layer instanceof GraphicLayer) {
            GraphicLayer gl = (GraphicLayer) layer;
            gl.setCanvas(c);
            c.setCurrentLayer(gl);
            super.writeGraph();
            gl.setCanvas(v);

            // writes a second time when the flag is set
            if (MathUtil.EXTRA_PASS != 0) {
                // This second write runs after the layer has been set back to the view canvas.
                super.writeGraph();
            }
        } else {
            super.writeGraph();
        }

        // Export is finished before the view canvas is restored; the graph's current canvas at
        // this point is the one detached.
        finishExport(exporter);
        graph.detachCanvas(graph.getCurrentCanvas());
        graph.attachCanvas(v);
    }
}

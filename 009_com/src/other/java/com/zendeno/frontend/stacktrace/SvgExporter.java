/*
 * Renders a zoomable component into an SVG DOM through Batik's SVGGraphics2D and streams the
 * result as SVG text to a writer. The DOM implementation can be passed in and defaults to Batik's
 * SVG DOM implementation.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.zoom.Zoomable;

import java.io.PrintWriter;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Exports a {@link Zoomable} component as SVG.
 */
public class SvgExporter {

    public static void export(Zoomable zoomable, PrintWriter printWriter) {
        export(zoomable, SVGDOMImplementation.getDOMImplementation(), printWriter);
    }

    public static void export(Zoomable zoomable, DOMImplementation domImpl, PrintWriter printWriter) {
        Document doc = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);
        SVGGraphics2D svgGraphics = new SVGGraphics2D(doc);
        // The canvas size is the size that painting returns, so it can only be set after
        // paintToGraphics has drawn.
        svgGraphics.setSVGCanvasSize(zoomable.paintToGraphics(svgGraphics));
        try {
            svgGraphics.stream(printWriter, true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}

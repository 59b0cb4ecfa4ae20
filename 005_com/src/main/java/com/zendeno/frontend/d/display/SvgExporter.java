/*
 * Renders a Measurable figure into a new SVG DOM document through Batik's SVGGraphics2D and
 * streams the result to the writer as text. The figure is measured against that graphics object,
 * and the size it returns becomes the SVG canvas size before streaming.
 */
package com.zendeno.frontend.d.display;

import java.awt.Dimension;
import java.io.PrintWriter;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

import com.welneria.framework.gui.flamegraph.Measurable;

public class SvgExporter {

    public static void exportSvg(Measurable figure, PrintWriter writer) {
        DOMImplementation i = SVGDOMImplementation.getDOMImplementation();
        writeSvg(figure, i, writer);
    }

    public static void writeSvg(Measurable figure, DOMImplementation implementation, PrintWriter writer) {
        String namespace = "http://www.w3.org/2000/svg";
        Document doc = implementation.createDocument(namespace, "svg", null);

        SVGGraphics2D g = new SVGGraphics2D(doc);
        Dimension size = figure.measure(g);
        g.setSVGCanvasSize(size);

        try {
            // The flag selects CSS style attributes for the output. Any failure is printed to
            // standard error and is not rethrown, so callers get no exception.
            g.stream(writer, true);
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}

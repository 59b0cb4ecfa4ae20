/*
 * Turns a SimpleStyle element of the style namespace in GraphML input into a SimpleStyle result.
 * Every attribute is optional, and an absent or empty value leaves that property null. Elements
 * with another name, namespace or node type are skipped and no result is set.
 */
package app.sort;

import app.io.common.LineTypeParser;
import app.io.graphml.input.ElementReader;
import app.io.graphml.input.ReadContext;
import app.io.graphml.table.ColorFormat;
import app.layout3.AnchorType;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleStyleReader implements ElementReader {

    public void read(ReadContext cxt) {
        Node n = cxt.getCurrentNode();
        if ("SimpleStyle".equals(n.getLocalName())
            && "http://www.styles.example/xml/graphml".equals(n.getNamespaceURI())
            && n.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element)n;

            AnchorType bs = null;
            String s = e.getAttribute("borderLineType");
            String w = e.getAttribute("borderLineWidth");
            // A stroke needs both type and width; if either is empty there is no stroke. The width
            // is parsed as a double and truncated, so "1.9" gives 1, and a non-numeric width makes
            // parseDouble throw.
            if (!"".equals(s) && !"".equals(w)) {
                bs = AnchorType.create((int)Double.parseDouble(w),
                    LineTypeParser.toLineType(s));
            }
            Color bco = null;
            s = e.getAttribute("borderLineColor");
            if (!"".equals(s)) {
                bco = ColorFormat.parseColor(s);
            }
            Color bfo = null;
            s = e.getAttribute("borderFillColor");
            if (!"".equals(s)) {
                bfo = ColorFormat.parseColor(s);
            }

            // The line stroke follows the same both-or-nothing rule.
            AnchorType ls = null;
            s = e.getAttribute("lineType");
            w = e.getAttribute("lineWidth");
            if (!"".equals(s) && !"".equals(w)) {
                ls = AnchorType.create((int)Double.parseDouble(w),
                    LineTypeParser.toLineType(s));
            }
            Color lco = null;
            s = e.getAttribute("lineColor");
            if (!"".equals(s)) {
                lco = ColorFormat.parseColor(s);
            }
            Color lfo = null;
            s = e.getAttribute("fillColor");
            if (!"".equals(s)) {
                lfo = ColorFormat.parseColor(s);
            }
            cxt.setResult(new SimpleStyle(bs, bco, bfo, ls, lco, lfo));
        }
    }
}

/*
 * Supplies strokes and colors for borders, lines and fill for a given node; SimpleStyle ignores
 * the node.
 */
package app.sort;

import app.layout3.DiagramNode;

import java.awt.Color;
import java.awt.Stroke;

public interface StyleProvider {

    Stroke getBorderStroke(DiagramNode node);
    Color getBorderColor(DiagramNode node);
    Color getBorderFillColor(DiagramNode node);

    Stroke getLineStroke(DiagramNode node);
    Color getLineColor(DiagramNode node);
    Color getFillColor(DiagramNode node);
}

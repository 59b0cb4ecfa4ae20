/*
 * Writes one edge: its source and target node indexes, the first label's text, a "graphics"
 * section delegated to a GraphicsWriter, and an "edgeAnchor" section with the port offsets. The
 * anchor values are scaled back to fractions of half the node size, the reverse of what
 * EdgeReader.finish applies. One "LabelGraphics" section follows per label. Either delegate may be
 * null, and its sections are then skipped.
 */
package app.graphml;

import app.layout3.EdgeHandle;
import app.layout3.EdgeRealizer;
import app.layout3.Graph;
import app.layout3.NodeRealizer;
import app.linked.Edge;

import java.io.IOException;

public class EdgeWriter2 implements GraphicsWriter {
  private GraphicsWriter graphics;
  
  private GraphicsWriter labelGraphics;

  /**
   * With no delegates only source, target, label text and anchors are written until the setters
   * supply writers.
   */
  public EdgeWriter2() {
    this(null, null);
  }
  
  public EdgeWriter2(GraphicsWriter graphics, GraphicsWriter labelGraphics) {
    this.graphics = graphics;
    this.labelGraphics = labelGraphics;
  }

  public void write(Object object, GraphmlWriter writer) throws IOException {
    Edge edge = (Edge) object;
    final Graph aGraph = (Graph) edge.getGraph();
    final EdgeRealizer r = aGraph.getEdgeRealizer(edge);

    // Edges are written by node index, so a reader must map these indexes back to nodes.
    writer.writeValue("source", edge.source().index());
    writer.writeValue("target", edge.target().index());

    if (r.labelCount() > 0) {
      writer.writeEscapedAttribute("label", r.getLabel(0).getText());
    }

    if (graphics != null) {
      writer.writeStartElement("graphics");
      graphics.write(r, writer);
      writer.writeEndElement();
    }

    // edge anchor
    final EdgeHandle targetHandle = r.getTargetPort();
    // The anchor section is written when either port has a non-zero offset on either axis.
    boolean hasAnchor = targetHandle.getOffsetX() != 0.0 || targetHandle.getOffsetY() != 0.0;
    final EdgeHandle sourceHandle = r.getSourcePort();
    hasAnchor |= sourceHandle.getOffsetX() != 0.0 || sourceHandle.getOffsetY() != 0.0;
    if (hasAnchor) {
      NodeRealizer nr1 = aGraph.getNodeRealizer(edge.source());
      NodeRealizer nr2 = aGraph.getNodeRealizer(edge.target());
      writer.writeStartElement("edgeAnchor");
      // Each value is written only when non-zero and the node dimension is positive, which avoids
      // dividing by zero. For example, offset 20 on a node 40 wide gives 2*20/40 = 1.0.
      if (sourceHandle.getOffsetX() != 0.0 && nr1.getWidth() > 0.0) {
        writer.writeDoubleAttribute("xSource", (float) (2 * sourceHandle.getOffsetX() / nr1.getWidth()));
      }
      if (sourceHandle.getOffsetY() != 0.0 && nr1.getHeight() > 0.0) {
        writer.writeDoubleAttribute("ySource", (float) (2 * sourceHandle.getOffsetY() / nr1.getHeight()));
      }
      final EdgeHandle th = r.getTargetPort();
      if (th.getOffsetX() != 0.0 && nr2.getWidth() > 0.0) {
        writer.writeDoubleAttribute("xTarget", (float) (2 * th.getOffsetX() / nr2.getWidth()));
      }
      if (th.getOffsetY() != 0.0 && nr2.getHeight() > 0.0) {
        writer.writeDoubleAttribute("yTarget", (float) (2 * th.getOffsetY() / nr2.getHeight()));
      }
      writer.writeEndElement();
    }

    // Every label gets its own section, label 0 included, even though its text was already written
    // as "label".
    if (r.labelCount() > 0 && labelGraphics != null) {
      for (int i = 0; i < r.labelCount(); i++) {
        writer.writeStartElement("LabelGraphics");
        labelGraphics.write(r.getLabel(i), writer);
        writer.writeEndElement();
      }
    }
  }

  public GraphicsWriter getLabelGraphics() {
    return labelGraphics;
  }

  public void setLabelGraphics(GraphicsWriter labelGraphics) {
    this.labelGraphics = labelGraphics;
  }

  public GraphicsWriter getGraphics() {
    return graphics;
  }

  public void setGraphics(GraphicsWriter graphics) {
    this.graphics = graphics;
  }

}

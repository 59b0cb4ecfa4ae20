package layout.multipage;

import app.linked.Edge;

/**
 * Information about an edge of the multi-page layout graph: its key, style and edge.
 */
public interface EdgeInfo {

  /**
   * Style codes 0 to 3, in the order NONE, SINGLE, DOUBLE, TRIPLE.
   */
  byte STYLE_DOUBLE = 2;
  byte STYLE_TRIPLE = 3;
  byte STYLE_SINGLE = 1;
  byte STYLE_NONE = 0;

  Edge getEdge();

  byte getStyle();

  /**
   * FallbackDataMap reads an edge's fallback data under this key.
   */
  Object getKey();

}

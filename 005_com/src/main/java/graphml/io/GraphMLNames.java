package graphml.io;

/**
 * Interface that bundles up all string constants that are used in GraphML for XML tag, attribute, or attribute value
 * names.
 */
public interface GraphMLNames {
  /**
   * GraphML root element.
   */
  public static final String GRAPHML_TAG = "graphml";
  /**
   * GraphML graph element.
   */
  public static final String GRAPH_TAG = "graph";
  /**
   * GraphML edge element.
   */
  public static final String EDGE_TAG = "edge";
  /**
   * GraphML node element.
   */
  public static final String NODE_TAG = "node";
  /**
   * GraphML port element.
   */
  public static final String PORT_TAG = "port";
  /**
   * GraphML data definition element.
   */
  public static final String KEY_TAG = "key";
  /**
   * GraphML data value element.
   */
  public static final String DATA_TAG = "data";
  /**
   * GraphML description element.
   */
  public static final String DESC_TAG = "desc";
  /**
   * GraphML default data value element.
   */
  public static final String DEFAULT_TAG = "default";
  /**
   * GraphML id attribute.
   */
  public static final String ID_ATTR = "id";
  /**
   * GraphML source attribute.
   */
  public static final String SOURCE_ATTR = "source";
  /**
   * GraphML target attribute.
   */
  public static final String TARGET_ATTR = "target";
  /**
   * GraphML source port attribute.
   */
  public static final String SOURCE_PORT_ATTR = "sourceport";
  /**
   * GraphML target port attribute.
   */
  public static final String TARGET_PORT_ATTR = "targetport";

  /**
   * GraphML <code>directed</code> attribute.
   */
  public static final String DIRECTED_ATTR = "directed";

  /**
   * GraphML attribute value for undirected edges.
   */
  public static final String UNDIRECTED_VALUE = "undirected";

  /**
   * GraphML attribute value for directed edges.
   */
  public static final String DIRECTED_VALUE = "directed";

  /**
   * GraphML attribute for the edge default.
   */
  public static final String EDGE_DEFAULT_ATTR = "edgedefault";
  /**
   * GraphML name attribute.
   */
  public static final String NAME_ATTR = "name";
  /**
   * GraphML known data key type attribute.
   */
  public static final String ATTR_TYPE_ATTR = "attr.type";
  /**
   * GraphML known data key name attribute.
   */
  public static final String ATTR_NAME_ATTR = "attr.name";

  /**
   * GraphML known data key uri attribute.
   */
  public static final String ATTR_URI_ATTR = "attr.uri";
  /**
   * GraphML known data key applicability attribute.
   */
  public static final String FOR_ATTR = "for";
}

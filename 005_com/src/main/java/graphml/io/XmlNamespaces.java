package graphml.io;

/**
 * This interface is meant to bundle up all string constants what is related to XML namespaces used when dealing with
 * GraphML.
 */
public interface XmlNamespaces {

  /**
   * The common uri for the yFiles XML framework.
   */
  public static final String YFILES_COMMON_URI = "http://www.yworks.com/xml/yfiles-common/2.0";

  /**
   * The common prefix for the yFiles XML framework.
   */
  public static final String YFILES_PREFIX = "yfiles";

  /**
   * The common markup language uri.
   */
  public static final String YFILES_MARKUP_URI = "http://www.yworks.com/xml/yfiles-common/markup/2.0";

  /**
   * The common markup language prefix.
   */
  public static final String YFILES_MARKUP_PREFIX = "x";

  /**
   * The primitive elements uri.
   */
  public static final String PRIMITIVES_URI = "http://www.yworks.com/xml/yfiles-common/markup/primitives/2.0";

  /**
   * The primitive elements prefix.
   */
  public static final String SYS_PREFIX = "sys";

  /**
   * The yworks graphml uri.
   */
  public static final String YWORKS_GRAPHML_URI = "http://www.yworks.com/xml/graphml";
  /**
   * The yworks graphml elements prefix.
   */
  public static final String Y_PREFIX = "y";

  /**
   * The plain graphml uri.
   */
  public static final String GRAPHML_URI = "http://graphml.graphdrawing.org/xmlns";


  /**
   * The rather convenient empty prefix.
   */
  public static final String EMPTY_PREFIX = "";

  /**
   * The XML schema instance uri.
   */
  public static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * The XML namespace uri - needed for resolving the namespace uri for xsi.
   */
  public static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
  /**
   * The graphml schema uri for validation.
   */
  public static final String SCHEMA_LOCATION_URI = "http://www.yworks.com/xml/schema/graphml/1.1/ygraphml.xsd";

  /**
   *  The java element namespace uri
   */
  public static final String JAVA_URI = "http://www.yworks.com/xml/yfiles-common/1.0/java";

  /**
   * The java element prefix
   */
  public static final String JAVA_PREFIX = "java";
}

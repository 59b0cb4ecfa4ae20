package graphml.io;

import app.linked.Graph;
import app.linked.GraphItem;
import app.io.graphml.writer.DataKey;
import app.transform.EdgeRealizer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class offers support for reading and writing GraphML documents.
 * Furthermore, different methods for adding GraphML namespace prefixes, for
 * customizing the Data entries to be written, and for installing custom
 * {@link app.io.graphml.writer.WriteHandler WriteHandler}s and
 * {@link app.io.graphml.reader.ReadHandler ReadHandler}s are provided.
 */
public class GraphMLHandler {

  /**
   * A map that allows ReadHandlers to access context independent data
   * values.
   */
  private final Map readDataMap;

  /**
   * A map that allows subclasses and WriteHandlers to access context
   * independent data values.
   */
  private final Map writeDataMap;

  /**
   * Whether schema locations should be written.
   */
  private boolean writeSchemaLocations;

  /**
   * Whether graphs to read should be validated beforehand.
   */
  private boolean validateOnRead;

  /**
   * A map containing namespace URIs mapped to the corresponding
   * <code>xmlns</code>-prefix for the document's root.
   */
  private final Map namespacePrefixes;

  /**
   * A map containing namespace / schema location information.
   */
  private final Map schemaLocations;

  /**
   * A list of listeners that are explicitly registered by clients and
   * notified in #onElementWrite( app.io.graphml.writer.ElementWriteEvent).
   */
  private List elementWriteListeners;

  /**
   * A list of listeners that are explicitly registered by clients and
   * notified in #onGraphWrite( app.io.graphml.writer.WriteContext).
   */
  private List graphWriteListeners;

  /** A registry for WriteHandlers. */
  private WriteHandlerRegistry writeHandlers;

  /**
   * A list of listeners that are explicitly registered by clients and
   * notified in #onElementRead( io.graphml.reader.ElementReadEvent).
   */
  private List elementReadListeners;

  /**
   * A list of listeners that are explicitly registered by clients and
   * notified in #onGraphRead( io.graphml.reader.ReadContext).
   */
  private List graphReadListeners;

  /** A registry for ReadHandlers. */
  private ReadHandlerRegistry readHandlers;

  public static boolean loopGuard;

  /**
   * Creates an instance of this class. Default settings are:
   * <ul>
   *   <li>
   *     Schema locations are written
   *   </li>
   *   <li>
   *     Graphs to read are <code>validate()</code>d beforehand
   *   </li>
   *   <li>
   *     No namespace prefix mapping is set.
   *   </li>
   * </ul>
   */
  public GraphMLHandler() {
    // All listener lists and registries are created empty here and never reassigned in this class,
    // so every instance starts with no listeners, no handlers and no stored data.
    boolean fcon = GraphMLHandler.loopGuard;
    this.readDataMap = new HashMap();
    this.writeDataMap = new HashMap();
    this.writeSchemaLocations = true;
    this.validateOnRead = true;
    this.namespacePrefixes = new HashMap();
    this.schemaLocations = new HashMap();
    this.elementWriteListeners = new LinkedList();
    this.graphWriteListeners = new LinkedList();
    this.writeHandlers = new WriteHandlerRegistry();
    this.elementReadListeners = new LinkedList();
    this.graphReadListeners = new LinkedList();
    this.readHandlers = new ReadHandlerRegistry();

    if (fcon)
      Graph.guardToggle = !Graph.guardToggle;
  }

  /**
   * Returns whether schema locations should be written.
   * @see #setWriteSchemaLocations
   */
  public boolean getWriteSchemaLocations() {
    return writeSchemaLocations;
  }

  /**
   * Specifies whether schema locations should be written.
   * <br> The default is <code>true</code>.
   * @see #getWriteSchemaLocations
   */
  public void setWriteSchemaLocations(boolean writeSchemaLocations) {
    this.writeSchemaLocations = writeSchemaLocations;
  }

  /**
   * Returns whether graphs to read should be validated beforehand.
   * @see #setValidateOnRead
   */
  public boolean getValidateOnRead() {
    return validateOnRead;
  }

  /**
   * Specifies whether graphs to read should be validated beforehand.
   * <br> The default is <code>true</code>.
   * @see #getValidateOnRead
   */
  public void setValidateOnRead(boolean validateOnRead) {
    this.validateOnRead = validateOnRead;
  }

  /**
   * Adds a namespace prefix.
   * @param uri the namespace URI to specify a prefix for.
   * @param prefix the prefix for the given namespace.
   */
  public void addNamespacePrefix(String uri, String prefix) {
    // Adding the same URI again replaces its prefix. The map is copied each time a writer context
    // is built, so changes apply to later writes only.
    namespacePrefixes.put(uri, prefix);
  }

  /**
   * Adds namespace / schema location info.
   * @param namespace the namespace URI to specify schema location info for.
   * @param location schema location info.
   */
  public void addSchemaLocation(String namespace, String location) {
    // Adding the same namespace again replaces its location. A location given for the GraphML
    // namespace takes the place of the built-in default in writeSchemaLocationInfo.
    schemaLocations.put(namespace, location);
  }

  /**
   * Writes the specified graph to the provided OutputStream.
   * The encoding used is UTF-8.
   * @param graph The graph to write to the OutputStream.
   * @param os This OutputStream will be used to write the graph.
   */
  public void writeToStream(Graph graph, OutputStream os) throws app.io.graphml.writer.GraphMLWriteException {
    // Always UTF-8. Use writeToStreamWithEncoding to choose another encoding.
    writeToStreamWithEncoding(graph, os, "UTF-8");
  }

  /**
   * Writes the specified graph to the provided OutputStream.
   * @param graph The graph to write to the OutputStream.
   * @param os This OutputStream will be used to write the graph.
   * @param encoding Specifies the encoding which shall be used
   * for writing to the stream.
   */
  public void writeToStreamWithEncoding(Graph graph, OutputStream os, String encoding) throws app.io.graphml.writer.GraphMLWriteException {
    // Both arguments are checked before any writer or context is created, so a null argument
    // leaves the stream untouched.
    if (graph == null) {
      throw new IllegalArgumentException("graph may not be null");
    }
    if (os == null) {
      throw new IllegalArgumentException("os may not be null");
    }
    writeGraph(graph, null, createStreamXmlWriter(os, encoding));
  }

  /**
   * Writes the specified graph to the provided Writer.
   * @param graph The graph that should be written.
   * @param writer This Writer instance will be used to write the graph.
   */
  public void writeToWriter(Graph graph, Writer writer) throws app.io.graphml.writer.GraphMLWriteException {
    if (graph == null) {
      throw new IllegalArgumentException("graph may not be null");
    }
    if (writer == null) {
      throw new IllegalArgumentException("os may not be null");
    }
    writeGraph(graph, null, createXmlWriter(writer));
  }

  /**
   * Writes the provided graph using the given XmlWriter.
   * @param graph The graph to write.
   * @param documentLocation the file path of the output document, or <code>null</code>.
   * @param xmlWriter Specifies the XmlWriter used for writing.
   */
  private void writeGraph(Graph graph, String documentLocation, app.io.graphml.writer.XmlWriter xmlWriter) throws app.io.graphml.writer.GraphMLWriteException {
    // A fresh context is built on every call from the current settings, listeners and handlers, so
    // configuration changes take effect on the next write.
    app.io.graphml.writer.GraphWriterContext context = createGraphWriter(graph);

    if (documentLocation != null) {
      context.put("DocumentLocation", new File(documentLocation).toURI());
    }
    context.write(graph, xmlWriter);
    // finish is called only after the context has written the whole graph.
    xmlWriter.finish();
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  // Data Writer API

  /**
   * This method registers a DataWriter which will add the specified
   * Data value to <code>Elements</code> of specified
   * category. The <code>name</code> parameter specifies the
   * <code>attr.name</code> attribute used for the GraphML Data element.
   * @param name An attr.name value used to write the value
   * @param value The DataProvider that supplies the values.
   * @param kind The category of GraphML elements the value will be written to.
   * @param type The GraphML data type the value will be written as.
   */
  public void addDataWriter(final String name, final app.linked.DataProvider value, final ElementKind kind, final DataType2 type) {
    // The empty default passed here means createKey leaves the key without a default value.
    addDataWriterWithDefault(name, "", value, kind, type);
  }

  /**
   * This method registers a DataWriter which will add the specified Data value
   * to all <code>Elements</code> of specified
   * category. The <code>name</code> parameter specifies the
   * <code>attr.name</code> attribute used for the GraphML Data element.
   * @param name An attr.name value used to write the value
   * @param value The DataProvider that supplies the values.
   * @param defaultValue A default value registered with the key.
   * @param kind The category of GraphML elements the value will be written to.
   * @param type The GraphML data type the value will be written as.
   */
  public void addDataWriterWithDefault(final String name, final String defaultValue, final app.linked.DataProvider value, final ElementKind kind, final DataType2 type) {
    // The filter accepts every event. The kind is handed to the DataElementWriter and is also used
    // to create the key.
    registerWriteListener(
            new AcceptAllFilter(this),
            new ConstantElementProvider(this, value),
            new CreatingKeyProvider(this, name, defaultValue, kind, type),
            kind);
  }

  /**
   * Registers a DataWriter for the given DataProvider with an undefined
   * data type and the given graph write listener.
   * @see #addDataWriterWithDefaultAndHandler(String, String, app.linked.DataProvider, ElementKind, DataType2, app.io.graphml.writer.ElementWriter)
   */
  public void addDataWriterWithHandler(final String name, final app.linked.DataProvider value, final ElementKind kind, final app.io.graphml.writer.ElementWriter handler) {
    addDataWriterWithDefaultAndHandler(name, "", value, kind, DataType2.UNDEFINED, handler);
  }

  /**
   * Registers a DataWriter for the given DataProvider whose key is created
   * with the given default value, data type and graph write listener.
   */
  public void addDataWriterWithDefaultAndHandler(final String name, final String defaultValue, final app.linked.DataProvider value, final ElementKind kind, final DataType2 type, final app.io.graphml.writer.ElementWriter handler) {
    registerWriteListener(
            new AllElementsFilter(this),
            new ConstantElementSupplier(this, value),
            new KeyWithHandlerProvider(this, name, kind, type, handler, defaultValue),
            kind);
  }

  /**
   * This method adds a DataWriter which will add a constant key-value
   * pair to all elements of specified category. The key and value
   * are both specified by the name parameter.
   */
  public void addKeyDataWriter(String name, ElementKind kind, DataType2 type) {
    // The name serves both as the key name and as the constant value written. The default is null,
    // so no default value is set.
    addObjectDataWriterWithDefault(name, null, name, kind, type);
  }

  /**
   * This method adds a DataWriter which will add a constant key-value
   * pair to all elements of specified category. The key is specified by
   * the name parameter and the value by the value parameter.
   */
  public void addObjectDataWriter(String name, Object value, ElementKind kind, DataType2 type) {
    addObjectDataWriterWithDefault(name, null, value, kind, type);
  }

  /**
   * This method adds a DataWriter which will add a constant key-value
   * pair to all elements of specified category. The key is specified by
   * the name parameter and the value by the value parameter.
   */
  public void addObjectDataWriterWithDefault(String name, String defaultValue, Object value, ElementKind kind, DataType2 type) {
    registerWriteListener(
            new AllObjectsFilter(this),
            new ConstantObjectElementProvider(this, value),
            new CreatingObjectKeyProvider(this, name, defaultValue, kind, type),
            kind);
  }

  /**
   * Maps a data type to a key class. INT, BOOLEAN, DOUBLE, FLOAT, LONG and STRING each get a
   * dedicated key.
   */
  static DataKey createKey(String name, String defaultValue, ElementKind kind, DataType2 type) {
    boolean fcon = GraphMLHandler.loopGuard;
    DataKey key;
    selection: {
      if (DataType2.INT == type) {
        key = new IntKey(name, kind);
        if (!fcon)
          break selection;
      }
      if (DataType2.BOOLEAN == type) {
        key = new BooleanKey(name, kind);
        if (!fcon)
          break selection;
      }
      if (DataType2.DOUBLE == type) {
        key = new DoubleKey(name, kind);
        if (!fcon)
          break selection;
      }
      if (DataType2.FLOAT == type) {
        key = new FloatKey(name, kind);
        if (!fcon)
          break selection;
      }
      if (DataType2.LONG == type) {
        key = new LongKey(name, kind);
        if (!fcon)
          break selection;
      }
      if (DataType2.STRING == type) {
        key = new StringKey(name, kind);
        if (!fcon)
          break selection;
      }
      // Any other type, such as DataType2.UNDEFINED, gets a GenericDataKey that carries the type
      // itself.
      key = new app.io.graphml.writer.GenericDataKey(name, kind, type);
    }
    // A null or empty default leaves the key without a default value.
    if (defaultValue != null && defaultValue.length() > 0)
      key.setDefaultValue(defaultValue);
    return key;
  }

  /**
   * Registers an ElementWriteListener that writes the data supplied for each
   * element accepted by the given filter.
   */
  private void registerWriteListener(final ElementFilter filter,
          final ElementProvider elementSupplier,
          final DataKeyProvider keySupplier,
          final ElementKind elementKind) {
    // addElementWriteListener inserts at the front, so a data writer registered later is notified
    // before those registered earlier.
    addElementWriteListener(new DataElementWriter(this, filter, keySupplier, elementSupplier, elementKind));
  }

  /**
   * Creates a <code>app.io.graphml.writer.GraphWriterContext</code> that can be used to write
   * a graph to a GraphML document.
   */
  protected app.io.graphml.writer.GraphWriterContext createGraphWriter(final Graph graph) {
    try {
      boolean fcon = GraphMLHandler.loopGuard;

      // The order matters. The header goes in first, then the stored write data, so
      // putWriteData("HeaderComment", x) replaces the generated header. onWriteGraph runs after
      // both and can override them.
      app.io.graphml.writer.GraphWriterContext graphWriter = new app.io.graphml.writer.GraphWriterContext();

      // set the header comment
      writeHeaderComment(graph, graphWriter);

      // Prepare and write Data entries if any
      writeDataEntries(graph, graphWriter);

      // call subclasses
      onWriteGraph(graph, graphWriter);

      // Namespaces and schema locations are put after onWriteGraph. Any value a subclass stores
      // there under "ToplevelNamespaces", "SchemaLocations" or "WriteSchemaLocations" is replaced.
      writeToplevelNamespaces(graphWriter);
      writeSchemaLocationInfo(graphWriter);

      // At this point the element write notifier is not yet installed. Listeners a subclass adds
      // here are registered on the context ahead of it.
      beforeWriteGraph(graph, graphWriter);

      // forward element write events to all listeners
      graphWriter.addListener(new ElementWriteNotifier(this));

      // The notifier is installed at this point, but handlers and the graph write notifier are not
      // yet.
      afterWriteGraph(graph, graphWriter);

      // add handlers to the registry
      applyWriteHandlers(graph, graphWriter);
      // finally forward graph write events to all listeners
      graphWriter.addGraphListener(new GraphWriteNotifier(this));

      if (Graph.guardToggle) {
        GraphMLHandler.loopGuard = !fcon;
      }

      return graphWriter;
    } catch (Throwable $e) {
      // Passes any throwable on unchanged, including checked ones, without wrapping it.
      throw rethrow($e);
    }
  }

  /**
   * Template method overriden by subclasses for some additional initialization
   * of the given graph writer context.
   * This default implementation is empty.
   * @see #createGraphWriter(Graph)
   */
  protected void onWriteGraph(final Graph graph, final app.io.graphml.writer.GraphWriterContext graphWriter) {
  }

  /**
   * Puts the HeaderComment entry into the given context.
   * @see app.io.graphml.writer.GraphWriterContext#put(Object, Object)
   */
  protected void writeHeaderComment(final Graph graph, final app.io.graphml.writer.GraphWriterContext graphWriter) {
    // The header text includes the version reported by EdgeRealizer.getVersion().
    graphWriter.put("HeaderComment", "Created by yFiles for Java " + EdgeRealizer.getVersion());
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  // Custom Data API

  /**
   * Associates the given value with the given key. The entry is
   * stored in the generic context object, thus is accessible to
   * write listeners like <code>ElementWriteListener</code> or potential
   * <code>WriteHandler</code> implementations.
   */
  public void putWriteData(Object key, Object value) {
    // The entry is copied into every context built afterwards. Removing it affects only later
    // writes.
    writeDataMap.put(key, value);
  }

  /**
   * Removes the associated entry for the given key from the context object.
   */
  public void removeWriteData(Object key) {
    writeDataMap.remove(key);
  }

  /**
   * Returns the associated value stored in the context object for the given key.
   */
  public Object getWriteData(Object key) {
    return writeDataMap.get(key);
  }

  /**
   * Prepares and writes Data entries to the document that will be written.
   * @see GraphMLHandler#putWriteData
   * @see app.io.graphml.writer.GraphWriterContext#put(Object, Object)
   */
  void writeDataEntries(final Graph graph, final app.io.graphml.writer.GraphWriterContext graphWriter) {
    boolean fcon = GraphMLHandler.loopGuard;
    // Entries are copied in HashMap iteration order, which is unspecified. Each put replaces a
    // value already stored in the context under the same key.
    if (!writeDataMap.isEmpty()) {
      for (Iterator i = writeDataMap.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        graphWriter.put(entry.getKey(), entry.getValue());
        if (fcon)
          break;
      }
    }
  }

  //----------------------------------------------------------------------

  /**
   * Creates the actual XmlWriter used for writing the document.
   * This method will be called by writeToWriter().
   * Calls configureXmlWriter() to configure the returned instance before it is used.
   * @param writer A Writer instance to write the GraphML document to.
   * @return An app.io.graphml.writer.XmlWriter ready for writing data to the stream
   */
  protected app.io.graphml.writer.XmlWriter createXmlWriter(final Writer writer) throws app.io.graphml.writer.GraphMLWriteException {
    // configureXmlWriter runs before the writer is returned, so subclass settings apply before
    // anything is written.
    final app.io.graphml.writer.DefaultXmlWriter xmlWriter = new app.io.graphml.writer.DefaultXmlWriter(writer);
    configureXmlWriter(xmlWriter);
    return xmlWriter;
  }

  /**
   * Creates the actual XmlWriter used for writing the document.
   * This method will be called by writeToStreamWithEncoding().
   * Calls configureXmlWriter() to configure the returned instance before it is used.
   * @param os An OutputStream to write the GraphML document to.
   * @param encoding Specifies the encoding which shall be used for writing to the stream.
   * @return An app.io.graphml.writer.XmlWriter ready for writing data to the stream
   */
  protected app.io.graphml.writer.XmlWriter createStreamXmlWriter(final OutputStream os, final String encoding) throws app.io.graphml.writer.GraphMLWriteException {
    // Same as createXmlWriter, except that the writer encodes the output onto the stream with the
    // given encoding.
    final app.io.graphml.writer.DefaultXmlWriter xmlWriter = new app.io.graphml.writer.DefaultXmlWriter(os, encoding);
    configureXmlWriter(xmlWriter);
    return xmlWriter;
  }

  /**
   * Applies configuration to the given XmlWriter before it is used.
   * This method may be overriden by subclasses.
   * <br>
   * The default implementation does nothing.
   * @param xmlWriter The XmlWriter instance to set up.
   */
  protected void configureXmlWriter(final app.io.graphml.writer.XmlWriter xmlWriter) {
    // nada
  }

  /**
   * Writes schema location information.
   * @see app.io.graphml.writer.GraphWriterContext#put(Object, Object)
   */
  protected void writeSchemaLocationInfo(final app.io.graphml.writer.GraphWriterContext graphWriter) {
    boolean fcon = GraphMLHandler.loopGuard;
    final Map locations = new HashMap();
    // Works on a copy, so the default GraphML entry added below never ends up in this handler's
    // own map.
    for (Iterator namespaceLocations = schemaLocations.entrySet().iterator(); namespaceLocations.hasNext();) {
      Map.Entry entry = (Map.Entry) namespaceLocations.next();
      locations.put(entry.getKey(), entry.getValue());
      if (fcon)
        return;
      if (fcon)
        break;
    }
    // The default is used only if the caller has not set a location for the GraphML namespace.
    if (!locations.containsKey("http://graphml.graphdrawing.org/xmlns")) {
      // Default mapping
      locations.put("http://graphml.graphdrawing.org/xmlns", "http://www.yworks.com/xml/schema/graphml/1.1/ygraphml.xsd");
    }

    // update the writer context
    graphWriter.put("WriteSchemaLocations", Boolean.valueOf(getWriteSchemaLocations()));
    // The copied map is stored. Later calls to addSchemaLocation do not affect a context that has
    // already been built.
    graphWriter.put("SchemaLocations", locations);
  }

  /**
   * Writes toplevel namespace information.
   * @see app.io.graphml.writer.GraphWriterContext#put(Object, Object)
   */
  protected void writeToplevelNamespaces(final app.io.graphml.writer.GraphWriterContext graphWriter) {
    boolean fcon = GraphMLHandler.loopGuard;
    // Built fresh per context from namespacePrefixes plus two defaults.
    final Map namespaces = new HashMap();

    defaults: {
      for (Iterator namespaceURIs = namespacePrefixes.entrySet().iterator(); namespaceURIs.hasNext();) {
        Map.Entry entry = (Map.Entry) namespaceURIs.next();
        String uri = (String) entry.getKey();
        String prefix = (String) entry.getValue();

        // Write mapping to the map of root namespaces
        namespaces.put(uri, prefix);

        // Only a non-empty prefix for the GraphML namespace sets the root prefix. For example,
        // mapping that URI to "g" makes "g" the GraphMLRootPrefix.
        if ("http://graphml.graphdrawing.org/xmlns".equals(uri)) {
          if (fcon) {
            graphWriter.put("GraphMLRootPrefix", "");
            break defaults;
          }
          if (prefix != null && prefix.length() > 0) {
            // Use the defined prefix for the GraphML root
            graphWriter.put("GraphMLRootPrefix", prefix);
            if (fcon)
              break;
          }
        }
      }
      // The yworks graphml namespace gets the prefix "y" unless the caller mapped it explicitly.
      if (!namespaces.containsKey("http://www.yworks.com/xml/graphml")) {
        namespaces.put("http://www.yworks.com/xml/graphml", "y");
      }
      // If the caller never mapped the GraphML namespace, it becomes the default (unprefixed)
      // namespace, and the root prefix is set to match.
      if (!namespaces.containsKey("http://graphml.graphdrawing.org/xmlns")) {
        // Make sure there is a default namespace
        namespaces.put("http://graphml.graphdrawing.org/xmlns", "");
        graphWriter.put("GraphMLRootPrefix", "");
      }
    }
    // update the writer context
    graphWriter.put("ToplevelNamespaces", namespaces);
  }

  /**
   * Template method called before the element write notifier is added to
   * the context.
   * This default implementation is empty.
   * @param graph the graph that will be written.
   * @param graphWriter the context for the write operation.
   * @see #onWriteGraph(Graph, app.io.graphml.writer.GraphWriterContext)
   */
  protected void beforeWriteGraph(final Graph graph, final app.io.graphml.writer.GraphWriterContext graphWriter) {
    //nothing
  }

  /**
   * Template method called after the element write notifier has been added
   * to the context but before the graph write notifier is added.
   * This default implementation is empty.
   * @param graph the graph that is written.
   * @param graphWriter the context for the write operation.
   * @see #onGraphWrite(app.io.graphml.writer.WriteContext)
   */
  protected void afterWriteGraph(final Graph graph, final app.io.graphml.writer.GraphWriterContext graphWriter) {
    //nothing
  }

  /**
   * Template method called from {@link #createGraphWriter(Graph)} that adds the
   * registered WriteHandlers to the registry of the given context.
   * @param graph the graph that is written.
   * @param graphWriter the context for the write operation.
   */
  protected void applyWriteHandlers(final Graph graph, final app.io.graphml.writer.GraphWriterContext graphWriter) {
    // All handlers registered through addWriteHandler are contributed as a single registry object.
    graphWriter.getRegistry().add(writeHandlers);
  }

  /**
   * Adds a listener that will be called for each graph element
   * that is written via GraphMLHandler.
   * Placing the listeners in front of the list enables
   * the listener to override already installed listeners.
   */
  public void addElementWriteListener(final app.io.graphml.writer.ElementWriteListener listener) {
    // Inserted at the front, so the most recently added listener is notified first.
    elementWriteListeners.add(0, listener);
  }

  /**
   * Deregisters a listener that was registered to be called for each graph element
   * that is written via the GraphMLHandler.
   */
  public void removeElementWriteListener(final app.io.graphml.writer.ElementWriteListener listener) {
    if (elementWriteListeners != null) {
      elementWriteListeners.remove(listener);
    }
  }

  /**
   * Fires an <code>ElementWriteEvent</code> to all listeners registered via
   * #addElementWriteListener.
   * @param event the source of the event.
   */
  protected void fireElementWrite(final app.io.graphml.writer.ElementWriteEvent event) throws app.io.graphml.writer.GraphMLWriteException {
    boolean fcon = GraphMLHandler.loopGuard;
    // notify all registered element listeners
    if (elementWriteListeners != null) {
      // Iterates over a copy, so listeners may add or remove listeners during notification without
      // a ConcurrentModificationException.
      for (Iterator iter = new ArrayList(elementWriteListeners).iterator();
              iter.hasNext();) {
        app.io.graphml.writer.ElementWriteListener elementListener = (app.io.graphml.writer.ElementWriteListener) iter.next();
        elementListener.onElementWrite(event);
        if (fcon)
          break;
      }
    }
  }

  /**
   * Fires an <code>ElementWriteEvent</code> to all listeners registered via
   * #addElementWriteListener.
   * <br>Extenders may overwrite this method to add additional behavior.
   * Nevertheless, they must call this implementation in order to fire the
   * event.
   * @param event the source of the event.
   * @see #addElementWriteListener(app.io.graphml.writer.ElementWriteListener)
   * @see #removeElementWriteListener(app.io.graphml.writer.ElementWriteListener)
   * @see #fireElementWrite(app.io.graphml.writer.ElementWriteEvent)
   */
  protected void onElementWrite(final app.io.graphml.writer.ElementWriteEvent event) throws app.io.graphml.writer.GraphMLWriteException {
    fireElementWrite(event);
  }

  /**
   * Adds a listener that will be called within
   * #onGraphWrite( app.io.graphml.writer.WriteContext).
   * <br>The listener's #onGraphWrite( app.io.graphml.writer.WriteContext)
   * will be invoked if and only if no other listener has set the
   * {@link app.io.graphml.writer.WriteContext#isHandled() handled} property to
   * <code>true</code>.
   * <br>Placing the listeners in front of the list enables
   * the listener to override already installed listeners.
   */
  public void addGraphWriteListener(final app.io.graphml.writer.ElementWriter listener) {
    graphWriteListeners.add(0, listener);
  }

  /**
   * Deregisters a listener that was registered to be called for graph elements
   * that are written via the GraphMLHandler.
   */
  public void removeGraphWriteListener(final app.io.graphml.writer.ElementWriter listener) {
    if (graphWriteListeners != null) {
      graphWriteListeners.remove(listener);
    }
  }

  /**
   * Fires an <code>GraphWriteEvent</code> to all listeners registered via
   * #addGraphWriteListener.
   * @param context the source of the event.
   */
  protected void fireGraphWrite(final app.io.graphml.writer.WriteContext context) throws app.io.graphml.writer.GraphMLWriteException {
    // notify all registered element listeners
    if (graphWriteListeners != null) {
      // Iterates over a copy and stops at the first listener that marks the context handled. If
      // the context is already handled on entry, no listener is called.
      for (Iterator iter = new ArrayList(graphWriteListeners).iterator();
              !context.isHandled() && iter.hasNext();) {
        app.io.graphml.writer.ElementWriter elementWriter = (app.io.graphml.writer.ElementWriter) iter.next();
        elementWriter.onGraphWrite(context);
        if (context.isHandled())
          return;
      }
    }
  }

  /**
   * Fires an <code>GraphWriteEvent</code> to all listeners registered via
   * #addGraphWriteListener.
   * <br>Extenders may overwrite this method to add additional behavior.
   * Nevertheless, they must call this implementation in order to fire the
   * event.
   * @param context the source of the event.
   * @see #addGraphWriteListener(app.io.graphml.writer.ElementWriter)
   * @see #removeGraphWriteListener(app.io.graphml.writer.ElementWriter)
   * @see #fireGraphWrite(app.io.graphml.writer.WriteContext)
   */
  protected void onGraphWrite(final app.io.graphml.writer.WriteContext context) throws app.io.graphml.writer.GraphMLWriteException {
    fireGraphWrite(context);
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  // WriteHandler API

  /**
   * Registers a new WriteHandler to the default registry.
   * @see app.io.graphml.writer.WriteHandler
   */
  public void addWriteHandler(final app.io.graphml.writer.WriteHandler handler) {
    writeHandlers.add(handler);
  }

  /**
   * Unregisters the given WriteHandler from the default registry.
   */
  public void removeWriteHandler(final app.io.graphml.writer.WriteHandler handler) {
    writeHandlers.remove(handler);
  }

  //======================================================================
  //
  // Reader
  //
  //======================================================================

  /**
   * Reads a graph from the given InputStream.
   * @param graph the graph instance to read the graph model into.
   * @param is the InputStream to read from.
   * @throws io.graphml.reader.GraphMLReadException if reading fails.
   */
  public void readFromStream(final Graph graph, final InputStream is) throws io.graphml.reader.GraphMLReadException {
    // Both arguments are checked before a parser is created or the graph is validated.
    if (is == null) {
      throw new IllegalArgumentException("stream must not be null");
    }
    if (graph == null) {
      throw new IllegalArgumentException("graph must not be null");
    }
    readGraph(graph, new StreamGraphSource(this, is), null);
  }

  /**
   * Reads a graph from the given Document.
   * @param graph the graph instance to read the graph model into.
   * @param document the document that contains the GraphML to read into the graph.
   * @throws io.graphml.reader.GraphMLReadException if reading fails.
   */
  public void readFromDocument(final Graph graph, final Document document) throws io.graphml.reader.GraphMLReadException {
    if (document == null) {
      throw new IllegalArgumentException("doc must not be null");
    }
    if (graph == null) {
      throw new IllegalArgumentException("graph must not be null");
    }
    readGraph(graph, new DocumentGraphSource(this, document), null);
  }

  /**
   * Reads the given source into a graph.
   * @param graph the target graph.
   * @param source the source of the GraphML data.
   * @param fileLocation the URL specifying the location of this GraphML document, or <code>null</code>.
   * @throws io.graphml.reader.GraphMLReadException if reading fails.
   */
  private void readGraph(final Graph graph, GraphSource source, URL fileLocation) throws io.graphml.reader.GraphMLReadException {
    // The parser is fully configured before validation and parsing.
    final io.graphml.reader.GraphMLParser2 parser = createGraphMLParser(graph);

    if (null != fileLocation) {
      parser.put("DocumentLocation", fileLocation);
    }

    if (getValidateOnRead()) {
      // With validateOnRead (the default), the graph is validated before the document is parsed
      // into it.
      graph.validate();
    }

    // A new reader factory is requested for every read.
    source.parse(graph, parser, createReaderFactory(parser, graph));
  }

  /**
   * Returns a DataParser instance for the specified data type.
   */
  static io.graphml.reader.DataParser createValueParser(final DataType2 type) {
    // Mirrors the type dispatch in createKey. Unlisted types, such as UNDEFINED, get a
    // DefaultDataParser.
    if (DataType2.INT == type) {
      return new IntParser();
    }
    if (DataType2.BOOLEAN == type) {
      return new BooleanParser();
    }
    if (DataType2.DOUBLE == type) {
      return new DoubleParser();
    }
    if (DataType2.FLOAT == type) {
      return new FloatParser();
    }
    if (DataType2.LONG == type) {
      return new LongParser();
    }
    if (DataType2.STRING == type) {
      return new StringParser();
    }
    return new io.graphml.reader.DefaultDataParser();
  }

  /**
   * This method registers a DataReader which will read Data
   * in a GraphML document as a value of the specified
   * type. The <code>name</code> parameter specifies the expected
   * <code>attr.name</code> attribute used for the GraphML Data element.
   * @param name An attr.name value. The Data element with this name will be read
   * as value of the specified type.
   * @param value The graph item the Data value will be read into.
   * @param type The GraphML data type the Data element values shall be read
   * as.
   */
  public void addDataReader(final String name, final GraphItem value, final DataType2 type) {
    try {
      // addElementReadListener appends, so readers registered earlier see each event first. This
      // is the opposite order from the write side.
      addElementReadListener(new NamedDataReader(this, name, type, value));
    } catch (Throwable $e) {
      throw rethrow($e);
    }
  }

  /**
   * This method registers a DataReader which will read Data
   * in a GraphML document as a value of the specified
   * type. The <code>filter</code> parameter specifies a ReadFilter which must
   * accept the read event.
   * @param filter A ReadFilter that must accept the read event.
   * @param value The graph item the Data value will be read into.
   * @param type The GraphML data type the Data element values shall be read
   * as.
   */
  public void addFilteredDataReader(final ReadFilter filter, final GraphItem value, final DataType2 type) {
    try {
      addElementReadListener(new FilteredDataReader(this, filter, type, value));
    } catch (Throwable $e) {
      throw rethrow($e);
    }
  }

  /**
   * Registers a graph read listener for Data values whose key has the given
   * <code>attr.name</code> and returns the associated ReadResult.
   */
  public ReadResult readDataValue(final String name, final DataType2 type) {
    // Every call registers one more graph read listener at the front of the list. The caller keeps
    // the returned ReadResult.
    return readDataInternal(
            new NameFilter(this, name),
            new ElementGraphProvider(this),
            new TypeParserFactory(this, type),
            false,
            false);
  }

  /**
   * Registers a graph read listener for Data values whose key has the given
   * <code>attr.name</code> and <code>for</code> kind. The values are read
   * into the given graph item by parsers that call the given ElementReader.
   */
  public void addDataReaderWithListener(final String name, final GraphItem value, final ElementKind kind, final io.graphml.reader.ElementReader listener) {
    readDataInternal(
            new NameAndKindFilter(this, name, kind),
            new ConstantGraphProvider(this, value),
            new ConstantParserFactory(this, listener),
            false,
            false);
  }

  /**
   * Registers a graph read listener for Data values whose key has the given
   * <code>attr.name</code>, <code>attr.type</code> and <code>for</code> kind.
   * The values are read into the given graph item.
   */
  public void addTypedDataReader(final String name, final GraphItem value, final ElementKind kind, final DataType2 type) {
    readDataInternal(
            new NameTypeKindFilter(this, name, type, kind),
            new ConstantGraphSupplier(this, value),
            new TypeParserFactory4(this, type),
            false,
            false);
  }

  /**
   * Registers a graph read listener for Data values whose key has the given
   * <code>attr.name</code>, <code>attr.type</code> and <code>for</code> kind.
   * The values are read into the given object.
   */
  public void addObjectDataReader(final String name, final Object value, final ElementKind kind, final DataType2 type) {
    readDataInternal(
            new NamedObjectFilter(this, value, name, type, kind),
            new ObjectGraphProvider(this, value),
            new TypeParserFactory5(this, type),
            false,
            false);
  }

  /**
   * Registers a graph read listener for Data values accepted by the given
   * filter. The values are read into the given graph item by parsers that
   * call the given ElementReader.
   */
  public void addFilteredDataReaderWithListener(final ReadFilter filter, final GraphItem value, final io.graphml.reader.ElementReader listener) {
    readDataInternal(
            filter,
            new ListenerGraphProvider(this, value),
            new ListenerParserFactory(this, listener),
            false,
            false);
  }

  /**
   * Registers a graph read listener for Data values whose key has the given
   * <code>attr.name</code>, <code>for</code> kind and <code>attr.type</code>
   * and returns the associated ReadResult.
   */
  public ReadResult readDataValueForKind(final String name, final ElementKind kind, final DataType2 type) {
    return readDataInternal(
            new TypedKeyFilter(this, name, kind, type),
            new TypedKeyGraphProvider(this),
            new TypeParserFactory2(this, type),
            false,
            false);
  }

  /**
   * Registers a graph read listener for Data values accepted by the given
   * filter and returns the associated ReadResult.
   */
  public ReadResult readFilteredDataValue(final ReadFilter filter, final DataType2 type) {
    return readDataInternal(filter, new ReadFilterGraphProvider(this), new TypeParserFactory3(this, type), false, false);
  }

  /**
   * Registers a graph read listener built from the given filter, graph
   * provider and parser factory and returns the associated ReadResult.
   */
  private ReadResult readDataInternal(final ReadFilter filter, final GraphProvider graphProvider, final ParserFactory parserFactory, final boolean required, final boolean rememberRead) {
    // The same ReadResult instance is given to the listener and returned to the caller. All
    // callers in this class pass false for both flags.
    try {
      final ReadResult result = new ReadResult();

      // add a graph read listener
      addGraphReadListener(new ReadDataListener(this, rememberRead, filter, parserFactory, graphProvider, required, result));

      return result;
    } catch (Throwable $e) {
      throw rethrow($e);
    }
  }

  //----------------------------------------------------------------------
  // Key matches listener support

  public static boolean hasAttributeName(Element key, String name) {
    // A null name matches every key. A key without attr.name compares as "", so it matches only
    // the name "".
    String keyName = getNameAttribute(key);
    if (name == null) {
      return true;
    }
    return name.equals(keyName);
  }

  /**
   * Determines whether the given key has the associated value for
   * the attr.uri attribute.
   *
   * @param key the GraphML key element to make the determination for.
   * @param uri the uri expected for the given key.
   * @return whether the given key has the associated value for
   * the attr.uri attribute. If the key has no such attribute,
   * this method always returns <code>true</code>.
   */
  public static boolean hasAttributeUri(Element key, String uri) {
    // Keys without attr.uri match any uri. If the key has a uri, a null uri argument never matches
    // it.
    String keyUri = getUriAttribute(key);
    if (keyUri == null) {
      return true;
    }
    return keyUri.equals(uri);
  }

  public static boolean hasAttributeType(Element key, DataType2 type) {
    // A missing attr.type is reported as UNDEFINED. Such a key therefore matches only when type is
    // UNDEFINED. Types are compared by identity.
    DataType2 keyType = getTypeAttribute(key);
    if (keyType == null) {
      return true;
    }
    return type == keyType;
  }

  /**
   * Checks whether the <code>for</code> attribute of the given key matches
   * the given kind.
   */
  public static boolean hasAttributeFor(Element key, ElementKind kind) {
    // ALL accepts every key, whatever its for attribute says.
    if (kind == ElementKind.ALL) {
      return true;
    } else if (kind == ElementKind.GRAPHML) {
      // GRAPHML also accepts keys with for="all" or with no for attribute, since a missing
      // attribute reads as ALL.
      ElementKind keyKind = getForAttribute(key);
      return keyKind == ElementKind.ALL || keyKind == ElementKind.GRAPHML;
    }
    // Any other kind needs an exact match. For example, NODE matches for="node" but not a key
    // without for.
    return kind == getForAttribute(key);
  }

  /**
   * Returns the <em>for</em> type of the given key element which
   * defaults to {@link ElementKind#ALL all} if not specified.
   */
  public static ElementKind getForAttribute(Element key) {
    Attr attr = key.getAttributeNode("for");
    if (attr == null) {
      return ElementKind.ALL;
    }
    // Locale.US keeps the upper-casing independent of the default locale; under a Turkish locale,
    // "i" would not become "I".
    return ElementKind.fromName(attr.getNodeValue().toUpperCase(Locale.US));
  }

  /**
   * Retrieves the value of the <code>attr.type</code> attribute.
   *
   * @param key the GraphML key element to extract the required data type from.
   * @return Returns a DataType2 constant that identifies the value type. If the
   * attribute is missing, {@link DataType2#UNDEFINED} is returned.
   */
  public static DataType2 getTypeAttribute(Element key) {
    Attr attr = key.getAttributeNode("attr.type");
    if (attr == null) {
      return DataType2.UNDEFINED;
    }
    String name = attr.getNodeValue();
    // Uses the same locale-independent upper-casing as getForAttribute. For example, "int" becomes
    // "INT".
    return DataType2.fromName(name.toUpperCase(Locale.US));
  }

  /**
   * Retrieves the value of the <code>attr.name</code> attribute.
   *
   * @param key the GraphML key element to extract the name from.
   * @return the value of the <code>attr.name</code> attribute. If the
   * attribute is missing, <code>""</code> is returned.
   */
  public static String getNameAttribute(Element key) {
    Attr attr = key.getAttributeNode("attr.name");
    if (attr == null) {
      return "";
    }
    return attr.getNodeValue();
  }

  /**
   * Retrieves the value of the namespaced <code>attr.uri</code> attribute.
   *
   * @param key the GraphML key element to extract the uri from.
   * @return the value of the <code>attr.uri</code> attribute. If the
   * attribute is missing, <code>null</code> is returned.
   */
  public static String getUriAttribute(Element key) {
    // Looked up with namespace awareness, so an attr.uri attribute without that namespace is not
    // found and the method returns null.
    Attr attr = key.getAttributeNodeNS("http://www.yworks.com/xml/yfiles-common/2.0", "attr.uri");
    if (attr == null) {
      return null;
    }
    return attr.getNodeValue();
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  // Custom Data API

  /**
   * Allow subclasses to use another ReaderFactory implementation than
   * the default one.
   */
  protected io.graphml.reader.ReaderFactory createReaderFactory(final io.graphml.reader.GraphMLParser2 parser, final Graph graph) {
    // Called once per read with the parser that has just been configured.
    return new io.graphml.reader.DefaultReaderFactory();
  }

  /**
   * Creates the actual parser that will parse the GraphML document.
   * This method will be called by {@link #readGraph(Graph, GraphSource, URL)}.
   * <br>Calls the configuration template methods on the returned instance before it is used.
   */
  protected io.graphml.reader.GraphMLParser2 createGraphMLParser(final Graph graph) {
    try {
      // The hooks run in this exact order: onReadEnd, stored read data, onReadGraph, onReadBegin,
      // onReadKeys. configureParser then adds the ReadHandlers.
      io.graphml.reader.GraphMLParser2 parser = new io.graphml.reader.GraphMLParser2();
      onReadEnd(graph, parser);
      applyReadData(graph, parser);
      onReadGraph(graph, parser);
      onReadBegin(graph, parser);
      onReadKeys(graph, parser);
      configureParser(graph, parser);
      // The begin and end handlers are added last, after all subclass hooks and registered
      // ReadHandlers.
      parser.add(new ReadBeginHandler(this));
      parser.add(new ReadEndHandler(this));
      return parser;
    } catch (Throwable $e) {
      throw rethrow($e);
    }
  }

  /**
   * Configures the given parser for usage with the given graph.
   * This implementation adds the registered ReadHandlers to the parser's registry.
   */
  protected void configureParser(final Graph graph, final io.graphml.reader.GraphMLParser2 parser) {
    // All handlers registered through addReadHandler are contributed as a single registry object.
    parser.getRegistry().add(readHandlers);
  }

  /**
   * Template method that is called from {@link #createGraphMLParser(Graph)}.
   * This default implementation does nothing.
   * @param graph the target graph at which <code>parser</code> operates.
   * @param parser the parser to configure.
   */
  protected void onReadBegin(final Graph graph, final io.graphml.reader.GraphMLParser2 parser) {
    // nada
  }

  /**
   * Template method that is called from {@link #createGraphMLParser(Graph)}.
   * This default implementation does nothing.
   * @param graph the target graph at which <code>parser</code> operates.
   * @param parser the parser to configure.
   */
  protected void onReadKeys(final Graph graph, final io.graphml.reader.GraphMLParser2 parser) {
    // nada
  }

  /**
   * Reads the element of the given event with the given key. If
   * <code>rememberRead</code> is set, an AttributeReadListener is registered
   * with the helper's registry instead.
   */
  static void readElement(final io.graphml.reader.ElementReadEvent event, final io.graphml.reader.AbstractDataKey key, final boolean rememberRead) throws io.graphml.reader.GraphMLReadException {
    io.graphml.reader.ReadHelper helper = event.getHelper();
    Element element = event.getElement();

    // With rememberRead, reading is handed to an AttributeReadListener registered with the
    // helper's registry instead of reading the element now.
    if (rememberRead) {
      final AttributeReadListener attributeHandler = new AttributeReadListener(key, helper, element);
      helper.getRegistry().add(attributeHandler);
      if (!GraphMLHandler.loopGuard)
        return;
    }
    key.read(helper, element);
  }

  /**
   * Template method that is called from {@link #createGraphMLParser(Graph)}.
   * This default implementation does nothing.
   * @param graph the target graph at which <code>parser</code> operates.
   * @param parser the parser to configure.
   */
  protected void onReadGraph(final Graph graph, final io.graphml.reader.GraphMLParser2 parser) {
    // nada
  }

  /**
   * Template method that is called from {@link #createGraphMLParser(Graph)}.
   * This default implementation does nothing.
   * @param graph the target graph at which <code>parser</code> operates.
   * @param parser the parser to configure.
   */
  protected void onReadEnd(final Graph graph, final io.graphml.reader.GraphMLParser2 parser) {
    // nada
  }

  /**
   * Associates the given value with the given key. The entry is
   * stored in the generic context object, thus is accessible to
   * potential handler implementations.
   */
  public void putReadData(Object key, Object value) {
    // Copied into every parser created afterwards. Removing it affects only later reads.
    readDataMap.put(key, value);
  }

  /**
   * Removes the associated entry for the given key from the context object.
   */
  public void removeReadData(Object key) {
    readDataMap.remove(key);
  }

  /**
   * Returns the associated value stored in the context object for the given key.
   */
  public Object getReadData(Object key) {
    return readDataMap.get(key);
  }

  /**
   * Populates the parser context with data values stored in the
   * read data map.
   */
  void applyReadData(final Graph graph, final io.graphml.reader.GraphMLParser2 parserContext) {
    boolean fcon = GraphMLHandler.loopGuard;
    // Entries are copied in HashMap iteration order, which is unspecified. A later put replaces an
    // existing parser entry under the same key.
    if (!readDataMap.isEmpty()) {
      for (Iterator i = readDataMap.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        parserContext.put(entry.getKey(), entry.getValue());
        if (fcon)
          break;
      }
    }
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  // ElementReadListener API

  public void addElementReadListener(final io.graphml.reader.ElementReadListener listener) {
    // Appended, so listeners run in registration order.
    elementReadListeners.add(listener);
  }

  public void removeElementReadListener(final io.graphml.reader.ElementReadListener listener) {
    if (elementReadListeners != null) {
      elementReadListeners.remove(listener);
    }
  }

  /**
   * Fires an <code>ElementReadEvent</code> to all listeners registered via
   * #addElementReadListener.
   * @param event the source of the event.
   */
  protected void fireElementRead(final io.graphml.reader.ElementReadEvent event) throws io.graphml.reader.GraphMLReadException {
    boolean fcon = GraphMLHandler.loopGuard;
    // notify all registered element listeners
    if (elementReadListeners != null) {
      // Iterates over a copy, so listeners may change the list while they are being notified.
      for (Iterator iter = new ArrayList(elementReadListeners).iterator();
              iter.hasNext();) {
        io.graphml.reader.ElementReadListener elementListener = (io.graphml.reader.ElementReadListener) iter.next();
        elementListener.onElementRead(event);
        if (fcon)
          break;
      }
    }
  }

  protected void onElementRead(final io.graphml.reader.ElementReadEvent event) throws io.graphml.reader.GraphMLReadException {
    fireElementRead(event);
  }

  /**
   * Adds a listener that will be called within
   * #onGraphRead( io.graphml.reader.ReadContext).
   * <br>The listener's #read( io.graphml.reader.ReadContext)
   * will be invoked if and only if no other listener has set the
   * {@link io.graphml.reader.ReadContext#isHandled() handled} property to
   * <code>true</code>.
   * <br>Placing a listener in front of the list enables
   * the listener to override already installed listeners.
   */
  public void addGraphReadListener(final io.graphml.reader.ElementReader listener) {
    // Inserted at the front, so a later registration is asked first and can claim the context by
    // marking it handled.
    graphReadListeners.add(0, listener);
  }

  /**
   * Deregisters a listener that was registered to be called upon reading
   * a graph element via the GraphMLHandler.
   */
  public void removeGraphReadListener(final io.graphml.reader.ElementReader listener) {
    if (graphReadListeners != null) {
      graphReadListeners.remove(listener);
    }
  }

  /**
   * Fires an <code>GraphReadEvent</code> to all listeners registered via
   * #addGraphReadListener.
   * @param context the source of the event.
   */
  protected void fireGraphRead(final io.graphml.reader.ReadContext context) throws io.graphml.reader.GraphMLReadException {
    // notify all registered element listeners
    if (graphReadListeners != null) {
      // Iterates over a copy and stops at the first reader that marks the context handled.
      for (Iterator iter = new ArrayList(graphReadListeners).iterator();
              !context.isHandled() && iter.hasNext();) {
        io.graphml.reader.ElementReader elementReader = (io.graphml.reader.ElementReader) iter.next();
        elementReader.read(context);
        if (context.isHandled()) {
          return;
        }
      }
    }
  }

  /**
   * Fires an <code>GraphReadEvent</code> to all listeners registered via
   * {@link #addGraphReadListener(io.graphml.reader.ElementReader) addGraphReadListener}.
   * <br>Extenders may overwrite this method to add additional behavior.
   * Nevertheless, they must call this implementation in order to fire the
   * event.
   * @param context the source of the event.
   * @see #addGraphReadListener(io.graphml.reader.ElementReader)
   * @see #removeGraphReadListener(io.graphml.reader.ElementReader)
   * @see #fireGraphRead(io.graphml.reader.ReadContext)
   */
  protected void onGraphRead(final io.graphml.reader.ReadContext context) throws io.graphml.reader.GraphMLReadException {
    fireGraphRead(context);
  }

  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  // ReadHandler API

  /**
   * Registers a new ReadHandler to the default registry.
   * @see app.io.graphml.reader.ReadHandler
   */
  public void addReadHandler(final app.io.graphml.reader.ReadHandler handler) {
    readHandlers.add(handler);
  }

  /**
   * Unregisters the given ReadHandler from the default registry.
   */
  public void removeReadHandler(final app.io.graphml.reader.ReadHandler handler) {
    readHandlers.remove(handler);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable $throwable) throws T {
    // The unchecked cast to T is never checked at runtime, so the original throwable propagates
    // unchanged. Declaring RuntimeException as the return type lets callers write "throw
    // rethrow(e)".
    throw (T) $throwable;
  }
}

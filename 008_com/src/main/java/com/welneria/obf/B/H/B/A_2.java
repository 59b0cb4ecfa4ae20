/*
 * Configures and runs reading and writing of graphs as GraphML-style XML, with typed data values
 * tied to key definitions. Writing runs ª, Å or K into B, which gets a fresh writer from j, then
 * passes the graph and a serializer from F or R on, and finishes with output.A(). j builds that
 * writer through overridable hooks in a fixed order. Reading runs £ or U into Â, which builds a
 * parser through Q, calls graph.Ĥ() when m() is true, then parses with a model factory from o.
 * Everything registered on an instance stays in its lists and maps, so it applies to every later
 * read or write until removed. Static helpers read the for, attr.type, attr.name and namespaced
 * attr.uri attributes of key elements. Nested classes map each value type to output and input
 * handlers, and fan events out to listener lists.
 */
package com.welneria.obf.B.H.B;

import com.welneria.obf.B.D.d;
import com.welneria.obf.B.D.k;
import com.welneria.obf.B.H.B.A.A;
import com.welneria.obf.B.H.B.A.B;
import com.welneria.obf.B.H.B.A.M;
import com.welneria.obf.B.H.B.A.N;
import com.welneria.obf.B.H.B.A.P;
import com.welneria.obf.B.H.B.A.Q;
import com.welneria.obf.B.H.B.A.S;
import com.welneria.obf.B.H.B.A.U;
import com.welneria.obf.B.H.B.A.X;
import com.welneria.obf.B.H.B.A.Y;
import com.welneria.obf.B.H.B.A.Z;
import com.welneria.obf.B.H.B.B.C;
import com.welneria.obf.B.H.B.B.L;
import com.welneria.obf.B.H.B.B.R;
import com.welneria.obf.B.H.B.B.W;
import com.welneria.obf.B.H.B.B.a;
import com.welneria.obf.B.H.B.B.c;
import com.welneria.obf.B.H.B.C.t;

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
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the whole read and write configuration in instance state, so one instance can be reused
 * and its registrations carry over from call to call.
 */
public class A_2
{
  // Control-flow flag; while it is false every loop and branch runs in full.
  public static boolean K = false;
  // Properties handed to the parser before reading.
  private final Map F;
  // Properties handed to the writer before writing.
  private final Map H;
  // Whether schema locations are written.
  private boolean C;
  /**
   * Flag returned by m() and set by D; starts true, and while true Â calls graph.Ĥ() before every
   * parse.
   */
  private boolean B;
  // Namespace URI to prefix.
  private final Map L;
  // Namespace URI to schema location.
  private final Map A_3;
  // Write queries, newest first.
  private List E_3;
  // Serialization handlers, newest first.
  private List I_3;
  // Forwards writer events to the registered listeners.
  private _M J_3;
  // Key definition queries, in registration order.
  private List D_3;
  // Deserialization handlers, newest first.
  private List G;
  // Forwards parser events to the registered listeners.
  private _R M;

  /**
   * Both boolean flags start true and every list and map starts empty, so nothing is attached to
   * keys until callers register queries.
   */
  public A_2()
  {
    boolean flag = K;
    this.F = new HashMap();

    this.H = new HashMap();

    this.C = true;

    this.B = true;

    this.L = new HashMap();

    this.A_3 = new HashMap();

    this.E_3 = new LinkedList();

    this.I_3 = new LinkedList();

    this.J_3 = new _M();

    this.D_3 = new LinkedList();

    this.G = new LinkedList();

    this.M = new _R();
    if (flag) {
      com.welneria.obf.B.A.D.Ė = !com.welneria.obf.B.A.D.Ė;
    }
  }

  /**
   * Í passes this value on under the property name WriteSchemaLocations at each write.
   */
  public boolean d()
  {
    return this.C;
  }

  /**
   * Takes effect at the next write, when Í reads it through d().
   */
  public void G(boolean enabled)
  {
    this.C = enabled;
  }

  /**
   * Read by Â once per parse, before the parsing callback runs.
   */
  public boolean m()
  {
    return this.B;
  }

  /**
   * Only affects later reads, because Â checks m() at the start of each one.
   */
  public void D(boolean enabled)
  {
    this.B = enabled;
  }

  /**
   * A second call with the same URI replaces the earlier prefix. At write time l copies these
   * mappings, and a non-empty prefix for the GraphML namespace also becomes the root prefix.
   */
  public void Æ(String uri, String prefix)
  {
    this.L.put(uri, prefix);
  }

  /**
   * Registering the same namespace again overwrites the location. Í works on a copy of this map,
   * so its GraphML default never lands here.
   */
  public void ¤(String namespace, String schemaUri)
  {
    this.A_3.put(namespace, schemaUri);
  }

  /**
   * Delegates to ª with UTF-8, so it has the same null checks.
   */
  public void Å(com.welneria.obf.B.A.D graph, OutputStream os)
    throws B
  {
    ª(graph, os, "UTF-8");
  }

  /**
   * A null graph or stream fails fast with IllegalArgumentException before any serializer is
   * created. The serializer comes from F, so a subclass can replace it.
   */
  public void ª(com.welneria.obf.B.A.D graph, OutputStream os, String enc)
    throws B
  {
    if (graph == null) {
      throw new IllegalArgumentException("graph may not be null");
    }
    if (os == null) {
      throw new IllegalArgumentException("os may not be null");
    }

    // No document location is passed here, so B skips its DocumentLocation step.
    B(graph, null, F(os, enc));
  }

  /**
   * Writer-based counterpart of ª; the serializer is made by R, so no encoding is chosen here.
   */
  public void K(com.welneria.obf.B.A.D graph, Writer writer)
    throws B
  {
    if (graph == null) {
      throw new IllegalArgumentException("graph may not be null");
    }
    if (writer == null) {
      throw new IllegalArgumentException("os may not be null");
    }

    B(graph, null, R(writer));
  }

  /**
   * The writer from j must be built first, because j runs all hooks and registers the query and
   * handler that fire during output. A non-null documentLocation is turned into a file URI and
   * passed on under DocumentLocation.
   */
  private void B(com.welneria.obf.B.A.D graph, String documentLocation, com.welneria.obf.B.H.B.A.H output) throws B
  {
    com.welneria.obf.B.H.B.A.F graphmlWriter = j(graph);
    if (documentLocation != null) {
      com.welneria.obf.graphml.input.L("DocumentLocation", new File(documentLocation).toURI());
    }

    com.welneria.obf.graphml.input.R(graph, output);
    // Runs only after the graph has been handed on, so all output has been produced before this
    // call.
    output.A();
  }

  /**
   * Delegates with an empty URI, which M then leaves unset because it applies only non-empty URIs.
   */
  public void b(String name, com.welneria.obf.B.A.K dataProvider, D scope, B_2 type)
  {
    L(name, "", dataProvider, scope, type);
  }

  /**
   * Registers a write query that always matches, always yields the same dataProvider and builds a
   * new handler through M on each run. Because a drops a null provider, passing null registers a
   * query that never attaches anything.
   */
  public void L(String name, String uri, com.welneria.obf.B.A.K dataProvider, D scope, B_2 type)
  {
    a(
      new _O()
      {
        public boolean A(Z ctx)
        {
          return true;
        }
      }
    , new _S()
      {
        public com.welneria.obf.B.A.K A(Z ctx)
        {
          return dataProvider;
        }
      }
    , new _P()
      {
        public N A(Z ctx) {
          return A_2.M(name, uri, scope, type);
        }
      }
    , scope
    );
  }

  /**
   * Uses B_2.F as the value type and an empty URI.
   */
  public void Ë(String name, com.welneria.obf.B.A.K dataProvider, D scope, Q serializationCallback)
  {
    s(name, "", dataProvider, scope, B_2.F, serializationCallback);
  }

  /**
   * Unlike L, builds a plain P for every type and attaches the callback. It calls oh.O(uri) even
   * for an empty URI and sets V(false) on the handler.
   */
  public void s(String name, String uri, com.welneria.obf.B.A.K dataProvider, D scope, B_2 type, Q serializationCallback)
  {
    a(
      new _O()
      {
        public boolean A(Z ctx)
        {
          return true;
        }
      }
    , new _S()
      {
        public com.welneria.obf.B.A.K A(Z ctx)
        {
          return dataProvider;
        }
      }
    , new _P()
      {
        public N A(Z ctx) {
          P oh = new P(name, scope, type);

          oh.e(serializationCallback);
          oh.O(uri);
          oh.V(false);
          return oh;
        }
      }
    , scope
    );
  }

  /**
   * The name itself is used as the tag for looking up the provider.
   */
  public void Ñ(String name, D scope, B_2 type)
  {
    ___2(name, null, name, scope, type);
  }

  /**
   * Same as Ñ, but the lookup tag can be any object.
   */
  public void Á(String name, Object registryTag, D scope, B_2 type)
  {
    ___2(name, null, registryTag, scope, type);
  }

  /**
   * The provider is looked up again on every query run through ctx.A().W().Ğ(registryTag). When
   * that lookup yields null, a attaches nothing, so an unmatched tag is skipped instead of raising
   * an error.
   */
  public void ___2(String name, String uri, Object registryTag, D scope, B_2 type)
  {
    a(
      new _O()
      {
        public boolean A(Z ctx)
        {
          return true;
        }
      }
    , new _S()
      {
        public com.welneria.obf.B.A.K A(Z ctx) {
          return ctx.A().W().Ğ(registryTag);
        }
      }
    , new _P()
      {
        public N A(Z ctx) {
          return A_2.M(name, uri, scope, type);
        }
      }
    , scope
    );
  }

  // Output handler for the given value type; other types use P.
  static N M(String name, String uri, D scope, B_2 type)
  {
    // While K is false, each matching branch breaks out of the labelled block, so the first type
    // that matches wins and P is reached only for other types; e.g. B_2.A yields _J.
    boolean flag = K;
    N rv;
    created: {
      if (B_2.D == type) {
        rv = new _T(name, scope);
        if (!flag) {
          break created;
        }
      }
      if (B_2.A == type) {
        rv = new _J(name, scope);
        if (!flag) {
          break created;
        }
      }
      if (B_2.E == type) {
        rv = new _C(name, scope);
        if (!flag) {
          break created;
        }
      }
      if (B_2.J == type) {
        rv = new _K(name, scope);
        if (!flag) {
          break created;
        }
      }
      if (B_2.C == type) {
        rv = new _A(name, scope);
        if (!flag) {
          break created;
        }
      }
      if (B_2.B == type) {
        rv = new _H(name, scope);
        if (!flag) {
          break created;
        }
      }
      rv = new P(name, scope, type);
    }

    // A null or empty URI leaves the handler's URI as its constructor set it.
    if ((uri != null) && (uri.length() > 0)) {
      rv.O(uri);
    }
    return rv;
  }

  /**
   * Turns the three strategies into one write query and prepends it through Ã, so queries
   * registered later run first. On each run the handler is built only after the predicate passes,
   * and it is thrown away if the provider is null.
   */
  private void a(_O queryPredicate, _S mapperFactory, _P outputHandlerFactory, D scope)
  {
    Ã(
      new X()
      {
        public void J(Z ctx)
        {
          if (queryPredicate.A(ctx)) {
            N outputHandler = outputHandlerFactory.A(ctx);

            com.welneria.obf.B.A.K dataProvider = mapperFactory.A(ctx);
            if (dataProvider != null) {
              outputHandler.d(dataProvider);
              ctx.B(outputHandler, scope);
            }
          }
        }
      }
    );
  }

  /**
   * A new writer is built for every write. Hooks run in this order: header comment, H properties,
   * N, namespaces, schema locations, Ó, the query dispatch, W, then Ö. Subclasses overriding a
   * hook can rely on this order.
   */
  protected com.welneria.obf.B.H.B.A.F j(com.welneria.obf.B.A.D graph)
  {
    boolean flag = K;
    com.welneria.obf.B.H.B.A.F result = new com.welneria.obf.B.H.B.A.F();
    Õ(graph, result);
    V(graph, result);
    N(graph, result);
    l(result);
    Í(result);
    Ó(graph, result);
    // Dispatches through r rather than calling z directly, so a subclass that overrides r changes
    // how every write query is run.
    result.Q(
      new X()
      {
        public void J(Z ctx) throws B
        {
          A_2.this.r(ctx);
        }
      });
    W(graph, result);
    Ö(graph, result);

    // Delegates to H, which in turn passes each event to the handlers registered through A.
    com.welneria.obf.graphlib.io.graphml.output.P(
      new Q()
      {
        public void A(A event) throws B
        {
          A_2.this.H(event);
        }
      });
    if (com.welneria.obf.B.A.D.Ė) {
      K = !flag;
    }
    return result;
  }

  /**
   * Empty hook for subclasses; runs after the H properties have been copied.
   */
  protected void N(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.A.F writer)
  {
  }

  /**
   * The header text is a fixed prefix followed by the value of k.B().
   */
  protected void Õ(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.A.F writer)
  {
    com.welneria.obf.graphml.input.L("HeaderComment", new StringBuffer().append("Created by yFiles for Java ").append(k.B()).toString());
  }

  /**
   * Stored until the next write, when V copies every entry; a repeated key replaces the earlier
   * value.
   */
  public void O(Object key, Object value)
  {
    this.H.put(key, value);
  }

  public void Û(Object key)
  {
    this.H.remove(key);
  }

  public Object Ê(Object key)
  {
    return this.H.get(key);
  }

  /**
   * Copies the entries in HashMap iteration order, which is unspecified, so no property should
   * rely on being handed on before another. An empty map skips the loop.
   */
  void V(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.A.F writer)
  {
    boolean flag = K;
    if (!this.H.isEmpty()) {
      for (Iterator iter = this.H.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iter.next();
        com.welneria.obf.graphml.input.L(entry.getKey(), entry.getValue());

        if (flag) {
          break;
        }
      }
    }
  }

  /**
   * Both serializer factories call X, so a subclass can adjust the output in one place for both
   * writer and stream targets.
   */
  protected com.welneria.obf.B.H.B.A.H R(Writer writer) throws B
  {
    S serializer = new S(writer);

    X(serializer);

    return serializer;
  }

  protected com.welneria.obf.B.H.B.A.H F(OutputStream os, String enc) throws B
  {
    S serializer = new S(os, enc);

    X(serializer);

    return serializer;
  }

  /**
   * Empty hook; runs on every serializer that F or R creates.
   */
  protected void X(com.welneria.obf.B.H.B.A.H output)
  {
  }

  /**
   * Works on a copy of A_3. With nothing registered, the copy holds only the GraphML default; with
   * a registered GraphML location, that entry is kept and no default is added.
   */
  protected void Í(com.welneria.obf.B.H.B.A.F writer)
  {
    boolean flag = K;
    Map schemaLocations = new HashMap();

    for (Iterator iter = this.A_3.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      schemaLocations.put(entry.getKey(), entry.getValue());

      if (flag) {
        return;
      }
      if (flag) {
        break;
      }
    }
    // containsKey is used, so a GraphML namespace explicitly mapped to null still blocks the
    // default.
    if (!schemaLocations.containsKey("http://graphml.graphdrawing.org/xmlns"))
    {
      schemaLocations.put("http://graphml.graphdrawing.org/xmlns", "http://www.yworks.com/xml/schema/graphml/1.1/ygraphml.xsd");
    }

    com.welneria.obf.graphml.input.L("WriteSchemaLocations", d());
    com.welneria.obf.graphml.input.L("SchemaLocations", schemaLocations);
  }

  // Collects the top-level namespaces; GraphML gets an empty prefix unless one was registered.
  protected void l(com.welneria.obf.B.H.B.A.F writer)
  {
    boolean flag = K;
    Map namespaces = new HashMap();

    // Every registered mapping is copied. A GraphML entry with a non-empty prefix sets it as the
    // root prefix. After the loop, the second fixed namespace gets prefix y if it is absent. If
    // GraphML was not registered it is mapped to the empty prefix and the root prefix is set to
    // empty; e.g. registering GraphML with prefix g gives root prefix g.
    Iterator iterator = this.L.entrySet().iterator();
    while (true) {
      resetPrefix: {
        if (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry)iterator.next();
          String uri = (String)entry.getKey();
          String prefix = (String)entry.getValue();
          namespaces.put(uri, prefix);
          if (!"http://graphml.graphdrawing.org/xmlns".equals(uri)) {
            continue;
          }
          if (flag) {
            break resetPrefix;
          }
          if ((prefix == null) || (prefix.length() <= 0)) {
            continue;
          }
          com.welneria.obf.graphml.input.L("GraphMLRootPrefix", prefix);
          if (!flag) {
            continue;
          }
        }
        // A prefix the caller registered for this namespace is kept, because the y default is
        // added only when the namespace is absent.
        if (!namespaces.containsKey("http://www.yworks.com/xml/graphml"))
        {
          namespaces.put("http://www.yworks.com/xml/graphml", "y");
        }

        // Leaving the loop here skips the empty root prefix below. So a GraphML namespace
        // registered with an empty or null prefix sets no root prefix at all.
        if (namespaces.containsKey("http://graphml.graphdrawing.org/xmlns")) {
          break;
        }
        namespaces.put("http://graphml.graphdrawing.org/xmlns", "");
      }
      com.welneria.obf.graphml.input.L("GraphMLRootPrefix", "");
      break;
    }

    // Holds all URIs from L plus the defaults added above.
    com.welneria.obf.graphml.input.L("ToplevelNamespaces", namespaces);
  }

  /**
   * Empty hook; runs just before the query dispatch is attached.
   */
  protected void Ó(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.A.F writer)
  {
  }

  /**
   * Empty hook; runs after the query dispatch and before the event listeners are attached.
   */
  protected void W(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.A.F writer)
  {
  }

  /**
   * The single forwarder J_3 is attached here. Listeners added later through Ï still receive
   * events, because J_3 reads its list at each event.
   */
  protected void Ö(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.A.F writer)
  {
    writer.G().Q(this.J_3);
  }

  /**
   * Prepends, so z runs the newest query first.
   */
  public void Ã(X query)
  {
    this.E_3.add(0, query);
  }

  /**
   * Removes the first equal entry; an unregistered query is ignored.
   */
  public void C(X query)
  {
    if (this.E_3 != null)
      this.E_3.remove(query);
  }

  /**
   * Iterates over a snapshot, so a query can register or remove queries while running without a
   * ConcurrentModificationException. Such changes only apply from the next run on.
   */
  protected void z(Z ctx)
    throws B
  {
    boolean flag = K;
    if (this.E_3 != null)
      for (Iterator iterator = new ArrayList(this.E_3).iterator(); iterator.hasNext(); ) {
        X callback = (X)iterator.next();
        callback.J(ctx);

        if (flag) {
          break;
        }
      }
  }

  /**
   * Overridable entry point called by the query that j registers on each writer.
   */
  protected void r(Z ctx) throws B
  {
    z(ctx);
  }

  /**
   * Prepends, so the newest handler sees each event first and can end the chain.
   */
  public void A(Q listener)
  {
    this.I_3.add(0, listener);
  }

  public void w(Q listener)
  {
    if (this.I_3 != null)
      this.I_3.remove(listener);
  }

  /**
   * Stops once com.welneria.obf.graphml.input.C() returns true. It checks before each handler and
   * again after it, so one handler can keep all later ones from running.
   */
  protected void Y(A event)
    throws B
  {
    if (this.I_3 != null)
      for (Iterator iterator = new ArrayList(this.I_3).iterator(); (!com.welneria.obf.graphml.input.C()) && (iterator.hasNext()); )
      {
        Q listener = (Q)iterator.next();
        listener.A(event);
        if (com.welneria.obf.graphml.input.C()) break;
      }
  }

  /**
   * Overridable entry point called by the listener that j registers.
   */
  protected void H(A event)
    throws B
  {
    Y(event);
  }

  /**
   * Appended inside J_3, so these listeners run in registration order, unlike the prepended
   * queries and handlers.
   */
  public void Ï(Y listener)
  {
    this.J_3.Q(listener);
  }

  public void Î(Y listener)
  {
    this.J_3.R(listener);
  }

  /**
   * Checks the stream before the graph; the read itself happens inside Â, through the callback,
   * once the parser is ready.
   */
  public void £(com.welneria.obf.B.A.D graph, InputStream stream)
    throws com.welneria.obf.B.H.B.B.Z
  {
    if (stream == null) {
      throw new IllegalArgumentException("stream must not be null");
    }
    if (graph == null) {
      throw new IllegalArgumentException("graph must not be null");
    }

    Â(
      graph
    , new _N()
      {
        public void A(com.welneria.obf.B.A.D g, com.welneria.obf.B.H.B.B.X parser, a modelFactory) throws com.welneria.obf.B.H.B.B.Z
        {
          parser.G(stream, g, modelFactory);
        }
      }
    , null
    );
  }

  /**
   * DOM counterpart of £; the already parsed document is handed to parser.F.
   */
  public void U(com.welneria.obf.B.A.D graph, Document doc)
    throws com.welneria.obf.B.H.B.B.Z
  {
    if (doc == null) {
      throw new IllegalArgumentException("doc must not be null");
    }
    if (graph == null) {
      throw new IllegalArgumentException("graph must not be null");
    }

    Â(
      graph
    , new _N()
      {
        public void A(com.welneria.obf.B.A.D g, com.welneria.obf.B.H.B.B.X parser, a modelFactory) throws com.welneria.obf.B.H.B.B.Z
        {
          parser.F(doc, g, modelFactory);
        }
      }
    , null
    );
  }

  /**
   * Order matters: the parser is built and configured by Q first, then the document location is
   * set, then graph.Ĥ() runs if m() is true, and only then does the callback parse. The model
   * factory from o is created fresh for each read.
   */
  private void Â(com.welneria.obf.B.A.D graph, _N callback, URL documentLocation)
    throws com.welneria.obf.B.H.B.B.Z
  {
    com.welneria.obf.B.H.B.B.X parser = Q(graph);

    // Both callers here pass null, so for them this branch is skipped.
    if (documentLocation != null) {
      parser.A("DocumentLocation", documentLocation);
    }

    if (m()) {
      graph.Ĥ();
    }

    callback.A(graph, parser, o(parser, graph));
  }

  // Input handler for the given value type; other types use L.
  static R µ(B_2 type)
  {
    // Covers the same six value types as M, each mapped to its own nested class.
    if (B_2.D == type) {
      return new _I();
    }
    if (B_2.A == type) {
      return new _B();
    }
    if (B_2.E == type) {
      return new _D();
    }
    if (B_2.J == type) {
      return new _F();
    }
    if (B_2.C == type) {
      return new _E();
    }
    if (B_2.B == type) {
      return new _G();
    }
    return new L();
  }

  /**
   * Matches by name only, with no type or scope check, and returns no C_2. Registered through Ù,
   * so it runs after key queries added earlier.
   */
  public void n(String name, com.welneria.obf.B.A.F dataAcceptor, B_2 valueType)
  {
    Ù(
      new com.welneria.obf.B.H.B.B.S()
      {
        public void A(com.welneria.obf.B.H.B.B.F keyCtx) throws com.welneria.obf.B.H.B.B.Z {
          // e treats a null name as matching every key.
          if (A_2.e(keyCtx.E(), name))
          {
            R handler = A_2.µ(valueType);

            handler.g(dataAcceptor);

            // Handler configuration is deferred until the next I() callback, while the handler is
            // attached to the key context right away.
            A_2.t(keyCtx, handler, true);

            keyCtx.D(handler);
          }
        }
      }
    );
  }

  /**
   * Same as n, but the caller's predicate decides which keys match.
   */
  public void Z(_U keyDefinitionPredicate, com.welneria.obf.B.A.F dataAcceptor, B_2 valueType)
  {
    Ù(
      new com.welneria.obf.B.H.B.B.S()
      {
        public void A(com.welneria.obf.B.H.B.B.F keyCtx) throws com.welneria.obf.B.H.B.B.Z {
          if (keyDefinitionPredicate.A(keyCtx))
          {
            R handler = A_2.µ(valueType);

            handler.g(dataAcceptor);

            A_2.t(keyCtx, handler, true);

            keyCtx.D(handler);
          }
        }
      }
    );
  }

  /**
   * Matches name and scope only. For each matching key the input handler is a new L built around
   * the callback, so the value type comes from that callback.
   */
  public void I(String name, com.welneria.obf.B.A.F dataAcceptor, D scope, com.welneria.obf.B.H.B.B.N deserializationCallback)
  {
    q(
      new _U()
      {
        public boolean A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return (A_2.e(keyCtx.E(), name)) && 
          (A_2.p(keyCtx.E(), scope));
        }
      }
    , new _L()
      {
        public com.welneria.obf.B.A.F A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return dataAcceptor;
        }
      }
    , new _Q()
      {
        public R A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return new L(deserializationCallback);
        }
      }
    , false
    , false
    );
  }

  /**
   * Requires name, declared attr.type and scope to match; a key without attr.type counts as B_2.F
   * in Ü.
   */
  public void x(String name, com.welneria.obf.B.A.F dataAcceptor, D scope, B_2 valueType)
  {
    q(
      new _U()
      {
        public boolean A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return (A_2.e(keyCtx.E(), name)) && 
          (A_2.Ü(keyCtx.E(), valueType)) && 
          (A_2.p(keyCtx.E(), scope));
        }
      }
    , new _L()
      {
        public com.welneria.obf.B.A.F A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return dataAcceptor;
        }
      }
    , new _Q()
      {
        public R A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return A_2.µ(valueType);
        }
      }
    , false
    , false
    );
  }

  /**
   * Like x, but the acceptor is taken from the parse context by tag, not fixed at registration.
   */
  public void T(String name, Object dataProviderKey, D scope, B_2 valueType)
  {
    q(
      new _U()
      {
        public boolean A(com.welneria.obf.B.H.B.B.F keyCtx) {
          // The acceptor is looked up from the current context for every key. A key is skipped
          // unless the tag resolves to a com.welneria.obf.B.A.F, and the factory looks it up again.
          Object da = com.welneria.obf.graphml.input.C().G().Ğ(dataProviderKey);
          return (da instanceof com.welneria.obf.B.A.F) && 
            (A_2.e(keyCtx.E(), name)) && 
            (A_2.Ü(keyCtx.E(), valueType)) && 
            (A_2.p(keyCtx.E(), scope));
        }
      }
    , new _L()
      {
        public com.welneria.obf.B.A.F A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return (com.welneria.obf.B.A.F)com.welneria.obf.graphml.input.C().G().Ğ(dataProviderKey);
        }
      }
    , new _Q()
      {
        public R A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return A_2.µ(valueType);
        }
      }
    , false
    , false
    );
  }

  /**
   * The caller's predicate alone decides which keys match; values go through a new L built around
   * the callback.
   */
  public void ¢(_U keyPredicate, com.welneria.obf.B.A.F dataAcceptor, com.welneria.obf.B.H.B.B.N deserializationCallback)
  {
    q(
      keyPredicate
    , new _L()
      {
        public com.welneria.obf.B.A.F A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return dataAcceptor;
        }
      }
    , new _Q()
      {
        public R A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return new L(deserializationCallback);
        }
      }
    , false
    , false
    );
  }

  /**
   * Returns a C_2 that q completes later; each matching key gets its own acceptor built by d.B
   * around a new WeakHashMap.
   */
  public C_2 À(String name, B_2 valueType)
  {
    return q(
      new _U()
      {
        public boolean A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return A_2.e(keyCtx.E(), name);
        }
      }
    , new _L()
      {
        public com.welneria.obf.B.A.F A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return d.B(new WeakHashMap());
        }
      }
    , new _Q()
      {
        public R A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return A_2.µ(valueType);
        }
      }
    , false
    , false
    );
  }

  /**
   * Like À, but scope and declared type must also match.
   */
  public C_2 Ò(String name, D scope, B_2 valueType)
  {
    return q(
      new _U()
      {
        public boolean A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return (A_2.e(keyCtx.E(), name)) && 
          (A_2.p(keyCtx.E(), scope)) && 
          (A_2.Ü(keyCtx.E(), valueType));
        }
      }
    , new _L()
      {
        public com.welneria.obf.B.A.F A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return d.B(new WeakHashMap());
        }
      }
    , new _Q()
      {
        public R A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return A_2.µ(valueType);
        }
      }
    , false
    , false
    );
  }

  /**
   * Like À, but the caller's predicate decides which keys match.
   */
  public C_2 u(_U keyPredicate, B_2 valueType)
  {
    return q(
      keyPredicate
    , new _L()
      {
        public com.welneria.obf.B.A.F A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return d.B(new WeakHashMap());
        }
      }
    , new _Q()
      {
        public R A(com.welneria.obf.B.H.B.B.F keyCtx) {
          return A_2.µ(valueType);
        }
      }
    , false
    , false
    );
  }

  /**
   * All callers here pass false for both flags. For each key: the key is skipped if discardHandled
   * is set and it is already handled; then the predicate is checked, the handler is made and its
   * deferred configuration registered, and the acceptor is fetched. A null acceptor leaves the key
   * unattached.
   */
  private C_2 q(_U queryPredicate, _L dataAcceptorFactory, _Q inputHandlerFactory, boolean fallThrough, boolean discardHandled)
  {
    C_2 mapperFuture = new C_2();

    Ù(
      new com.welneria.obf.B.H.B.B.S()
      {
        public void A(com.welneria.obf.B.H.B.B.F keyCtx)
          throws com.welneria.obf.B.H.B.B.Z
        {
          if ((!discardHandled) || 
            (!keyCtx.A()))
          {
            if (queryPredicate.A(keyCtx)) {
              R inputHandler = inputHandlerFactory.A(keyCtx);

              A_2.t(keyCtx, inputHandler, true);

              com.welneria.obf.B.A.F dataAcceptor = dataAcceptorFactory.A(keyCtx);
              if (dataAcceptor != null) {
                inputHandler.g(dataAcceptor);
                // handled is read before D(inputHandler). With fallThrough, that earlier value is
                // passed back to keyCtx.B after attaching.
                boolean handled = keyCtx.A();
                keyCtx.D(inputHandler);
                if (fallThrough)
                {
                  keyCtx.B(handled);
                }
                // The future is completed from the listener's P callback, not at key time, and
                // every matching key registers one more listener.
                com.welneria.obf.graphml.input.C().C().Q(
                  new com.welneria.obf.B.H.B.B.Q()
                  {
                    public void P(C context) {
                      mapperFuture.A(dataAcceptor);
                    }
                  });
              }
            }
          }
        }
      }
    );
    // Returned at once, before any parse has run, so it holds no acceptor yet.
    return mapperFuture;
  }

  /**
   * A null name matches every key. A key without attr.name reads as the empty string, so the name
   * "" matches keys that lack the attribute or have it empty.
   */
  public static boolean e(Element key, String attrName)
  {
    String keyAttrName = Ç(key);
    if (attrName == null) return true;
    return attrName.equals(keyAttrName);
  }

  /**
   * Unlike e, the null test is on the key side: a key without attr.uri in that namespace matches
   * any URI.
   */
  public static boolean Ì(Element key, String attrUri)
  {
    String akey = Ô(key);
    if (akey == null) return true;
    return akey.equals(attrUri);
  }

  /**
   * Compares by identity. E turns a missing attr.type into B_2.F, so such a key matches only
   * B_2.F.
   */
  public static boolean Ü(Element key, B_2 type)
  {
    B_2 attrType = E(key);
    if (attrType == null) return true;
    return type == attrType;
  }

  // D.D accepts every key; D.H also accepts keys declared for D.D.
  public static boolean p(Element key, D scope)
  {
    // e.g. with scope D.H and a key without a for attribute, f returns D.D, so the key is
    // accepted.
    if (scope == D.D) return true;
    if (scope == D.H) {
      D keyType = f(key);
      return (keyType == D.D) || (keyType == D.H);
    }
    return scope == f(key);
  }

  /**
   * A missing for attribute maps to D.D. The value is upper-cased with Locale.US before the
   * lookup, so mixed-case input matches whatever the default locale is.
   */
  public static D f(Element key)
  {
    Attr attr = key.getAttributeNode("for");
    if (attr == null) return D.D;
    return D.C(attr
      .getNodeValue().toUpperCase(Locale.US));
  }

  /**
   * A missing attr.type maps to B_2.F; present values are upper-cased with Locale.US before B_2.B
   * looks them up.
   */
  public static B_2 E(Element key)
  {
    Attr attr = key.getAttributeNode("attr.type");
    if (attr == null) return B_2.F;
    return B_2.B(attr
      .getNodeValue().toUpperCase(Locale.US));
  }

  /**
   * Returns "" rather than null, which is why e never compares against null.
   */
  public static String Ç(Element key)
  {
    Attr attr = key.getAttributeNode("attr.name");
    if (attr == null) return "";
    return attr.getNodeValue();
  }

  /**
   * Only the attribute in this fixed namespace is read; a plain attr.uri without that namespace
   * yields null.
   */
  public static String Ô(Element key)
  {
    Attr attr = key.getAttributeNodeNS("http://www.yworks.com/xml/yfiles-common/2.0", "attr.uri");

    if (attr == null) return null;
    return attr.getNodeValue();
  }

  /**
   * Creates a new c for each read; override to supply a different factory.
   */
  protected a o(com.welneria.obf.B.H.B.B.X parser, com.welneria.obf.B.A.D graph)
  {
    return new c();
  }

  /**
   * Builds a new parser for each read. Hooks run in the order Ø, i (copies the F properties), È,
   * c, v, Ð. After them it adds a deserialization listener that delegates to g and a key query
   * that delegates to P.
   */
  protected com.welneria.obf.B.H.B.B.X Q(com.welneria.obf.B.A.D graph)
  {
    com.welneria.obf.B.H.B.B.X parser = new com.welneria.obf.B.H.B.B.X();

    Ø(graph, parser);

    i(graph, parser);

    È(graph, parser);

    c(graph, parser);

    v(graph, parser);

    Ð(graph, parser);

    com.welneria.obf.graphlib.io.graphml.output.S(
      new com.welneria.obf.B.H.B.B.N()
      {
        public void Y(com.welneria.obf.B.H.B.B.G context) throws com.welneria.obf.B.H.B.B.Z {
          A_2.this.g(context);
        }
      });
    parser.I(
      new com.welneria.obf.B.H.B.B.S()
      {
        public void A(com.welneria.obf.B.H.B.B.F keyCtx) throws com.welneria.obf.B.H.B.B.Z {
          A_2.this.P(keyCtx);
        }
      });
    return parser;
  }

  /**
   * Attaches the one forwarder M, so listeners added through ¥ later are still reached.
   */
  protected void Ð(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.B.X parser)
  {
    parser.J().Q(this.M);
  }

  /**
   * Empty hook; runs after the parser properties have been copied.
   */
  protected void c(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.B.X parser)
  {
  }

  /**
   * Empty hook; runs just before the event forwarder is attached.
   */
  protected void v(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.B.X parser)
  {
  }

  // When deferred, the handler is configured from the context's next I() callback.
  static void t(com.welneria.obf.B.H.B.B.F keyCtx, W handler, boolean configureDeferred) throws com.welneria.obf.B.H.B.B.Z
  {
    com.welneria.obf.B.H.B.B.B ctx = com.welneria.obf.graphml.input.C();
    Element key = keyCtx.E();
    if (configureDeferred)
    {
      // ctx and key are captured now, so the deferred call uses the context current at
      // registration rather than the one passed to I. The listener removes itself after its first
      // run, so each handler is configured once.
      com.welneria.obf.B.H.B.B.Q hl = 
        new com.welneria.obf.B.H.B.B.Q()
      {
        public void I(C context) throws com.welneria.obf.B.H.B.B.Z {
          handler.O(ctx, key);
          com.welneria.obf.graphml.input.C().R(this);
        }
      };
      com.welneria.obf.graphml.input.C().Q(hl);
      // While K is false, deferred mode returns here, and the handler is configured only by the
      // listener.
      if (!K) return;
    }
    handler.O(ctx, key);
  }

  /**
   * Empty hook; runs after the F properties have been copied.
   */
  protected void È(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.B.X parser)
  {
  }

  /**
   * Empty hook; runs first, before any parser property is copied.
   */
  protected void Ø(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.B.X parser)
  {
  }

  /**
   * Kept until the next read, when i copies each entry to the new parser; a repeated key replaces
   * the earlier value.
   */
  public void k(Object key, Object value)
  {
    this.F.put(key, value);
  }

  public void Ú(Object key)
  {
    this.F.remove(key);
  }

  public Object º(Object key)
  {
    return this.F.get(key);
  }

  /**
   * Copies the entries in HashMap order, which is unspecified; an empty map skips the loop.
   */
  void i(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.B.X parser)
  {
    boolean flag = K;
    if (!this.F.isEmpty()) {
      for (Iterator iter = this.F.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iter.next();
        parser.A(entry.getKey(), entry.getValue());

        if (flag) {
          break;
        }
      }
    }
  }

  /**
   * Appends, so key queries run in registration order, unlike write queries and deserialization
   * handlers, which are prepended.
   */
  public void Ù(com.welneria.obf.B.H.B.B.S query)
  {
    this.D_3.add(query);
  }

  public void y(com.welneria.obf.B.H.B.B.S query)
  {
    if (this.D_3 != null)
      this.D_3.remove(query);
  }

  /**
   * Runs a snapshot of the list, so a query may add or remove queries during a key without
   * disturbing the current pass.
   */
  protected void J(com.welneria.obf.B.H.B.B.F keyCtx)
    throws com.welneria.obf.B.H.B.B.Z
  {
    boolean flag = K;
    if (this.D_3 != null)
      for (Iterator iterator = new ArrayList(this.D_3).iterator(); iterator.hasNext(); ) {
        com.welneria.obf.B.H.B.B.S callback = (com.welneria.obf.B.H.B.B.S)iterator.next();
        callback.A(keyCtx);

        if (flag) {
          break;
        }
      }
  }

  /**
   * Overridable entry point called by the key query that Q registers.
   */
  protected void P(com.welneria.obf.B.H.B.B.F keyCtx) throws com.welneria.obf.B.H.B.B.Z
  {
    J(keyCtx);
  }

  /**
   * Prepends, so the newest listener runs first and can stop the rest through context.C().
   */
  public void h(com.welneria.obf.B.H.B.B.N listener)
  {
    this.G.add(0, listener);
  }

  public void É(com.welneria.obf.B.H.B.B.N listener)
  {
    if (this.G != null)
      this.G.remove(listener);
  }

  /**
   * context.C() is checked before each listener and again after it; once it returns true, the
   * remaining listeners are skipped.
   */
  protected void Ä(com.welneria.obf.B.H.B.B.G context)
    throws com.welneria.obf.B.H.B.B.Z
  {
    if (this.G != null)
      for (Iterator iterator = new ArrayList(this.G).iterator(); (!context.C()) && (iterator.hasNext()); )
      {
        com.welneria.obf.B.H.B.B.N listener = (com.welneria.obf.B.H.B.B.N)iterator.next();
        listener.Y(context);
        if (context.C()) break;
      }
  }

  /**
   * Overridable entry point called by the listener that Q registers.
   */
  protected void g(com.welneria.obf.B.H.B.B.G context)
    throws com.welneria.obf.B.H.B.B.Z
  {
    Ä(context);
  }

  /**
   * Appended inside M, so these listeners run in registration order.
   */
  public void ¥(com.welneria.obf.B.H.B.B.A listener)
  {
    this.M.Q(listener);
  }

  public void S(com.welneria.obf.B.H.B.B.A listener)
  {
    this.M.R(listener);
  }

  /**
   * Gives q the acceptor for a matched key; a null result makes q leave that key alone.
   */
  private static abstract interface _L
  {
    public abstract com.welneria.obf.B.A.F A(com.welneria.obf.B.H.B.B.F keyCtx);
  }

  /**
   * Creates a new input handler for each matched key.
   */
  private static abstract interface _Q
  {
    public abstract R A(com.welneria.obf.B.H.B.B.F keyCtx);
  }

  /**
   * Lets £ and U share Â while each chooses its own parse call.
   */
  private static abstract interface _N
  {
    public abstract void A(com.welneria.obf.B.A.D graph, com.welneria.obf.B.H.B.B.X parser, a modelFactory)
      throws com.welneria.obf.B.H.B.B.Z;
  }

  /**
   * Builds the output handler on each query run, after the predicate has passed.
   */
  private static abstract interface _P
  {
    public abstract N A(Z ctx);
  }

  /**
   * Supplies the provider on each query run; a null result makes a discard the handler.
   */
  private static abstract interface _S
  {
    public abstract com.welneria.obf.B.A.K A(Z ctx);
  }

  /**
   * Decides per query run whether a attaches anything.
   */
  private static abstract interface _O
  {
    public abstract boolean A(Z ctx);
  }

  /**
   * Public so callers can pass their own key filters to Z, ¢ and u.
   */
  public static abstract interface _U
  {
    public abstract boolean A(com.welneria.obf.B.H.B.B.F keyCtx);
  }

  /**
   * Its value starts as null with V(false); Z keeps V in step with whether a non-null value is
   * set.
   */
  public static class _T extends N
  {
    public _T(String name, D scope)
    {
      super(name, scope, B_2.D);

      Z(null);

      V(false);
    }

    /**
     * While K is false, a non-null value returns right after V(true), so V(false) runs only for
     * null.
     */
    public void Z(Object value)
    {
      super.Z(value);
      if (value != null) {
        V(true);

        if (!A_2.K) return;
       }
      V(false);
    }

    /**
     * A null value writes nothing. Other values are cast to String, so a non-String value raises
     * ClassCastException.
     */
    protected void M(com.welneria.obf.B.H.B.A.D context, Object value)
    {
      if (value != null)
        com.welneria.obf.graphlib.io.graphml.output.S().L((String)value);
    }
  }

  /**
   * Values are read through c().B and written with toString().
   */
  public static class _A extends N
  {
    public _A(String name, D scope)
    {
      super(name, scope, B_2.C);
    }

    protected Object R(com.welneria.obf.B.H.B.A.D context, Object element) {
      return c().B(element);
    }

    protected void M(com.welneria.obf.B.H.B.A.D context, Object data)
    {
      com.welneria.obf.graphlib.io.graphml.output.S().I(data.toString());
    }
  }

  /**
   * Wraps the result of c().C in a Double and writes it with toString().
   */
  public static class _C extends N
  {
    public _C(String name, D scope)
    {
      super(name, scope, B_2.E);
    }

    protected Object R(com.welneria.obf.B.H.B.A.D context, Object element) {
      return new Double(c().C(element));
    }

    protected void M(com.welneria.obf.B.H.B.A.D context, Object data)
    {
      com.welneria.obf.graphlib.io.graphml.output.S().I(data.toString());
    }
  }

  /**
   * Wraps the result of c().C in a Float and writes it with toString().
   */
  public static class _K extends N
  {
    public _K(String name, D scope)
    {
      super(name, scope, B_2.J);
    }

    protected Object R(com.welneria.obf.B.H.B.A.D context, Object element) {
      return new Float(c().C(element));
    }

    protected void M(com.welneria.obf.B.H.B.A.D context, Object data)
    {
      com.welneria.obf.graphlib.io.graphml.output.S().I(data.toString());
    }
  }

  /**
   * Wraps the result of c().A in a Long and writes it with toString().
   */
  public static class _H extends N
  {
    public _H(String name, D scope)
    {
      super(name, scope, B_2.B);
    }

    protected Object R(com.welneria.obf.B.H.B.A.D context, Object element) {
      return new Long(c().A(element));
    }

    protected void M(com.welneria.obf.B.H.B.A.D context, Object data)
    {
      com.welneria.obf.graphlib.io.graphml.output.S().I(data.toString());
    }
  }

  /**
   * Wraps the result of c().A in an Integer and writes it with toString().
   */
  public static class _J extends N
  {
    public _J(String name, D scope)
    {
      super(name, scope, B_2.A);
    }

    protected Object R(com.welneria.obf.B.H.B.A.D context, Object element) {
      return new Integer(c().A(element));
    }

    protected void M(com.welneria.obf.B.H.B.A.D context, Object data)
    {
      com.welneria.obf.graphlib.io.graphml.output.S().I(data.toString());
    }
  }

  /**
   * normalize() merges adjacent text nodes first, so split text is read as a whole. Missing or
   * non-text first content throws. Boolean.valueOf gives true only for "true", ignoring case, so
   * text like "yes" becomes false rather than an error.
   */
  public static class _E extends R
  {
    protected Object Q(com.welneria.obf.B.H.B.B.B context, Node data)
      throws com.welneria.obf.B.H.B.B.Z
    {
      data.normalize();
      Node child = data.getFirstChild();
      if (child != null) {
        if (child.getNodeType() == Node.TEXT_NODE) {
          return Boolean.valueOf(child.getNodeValue());
        }
      }
      throw new com.welneria.obf.B.H.B.B.Z("Invalid child content for value type bool");
    }

    protected void S(com.welneria.obf.B.H.B.B.B context, Object key, Object value)
    {
      h().H(key, ((Boolean)value).booleanValue());
    }
  }

  /**
   * Same text rules as _E. Float.valueOf throws NumberFormatException on malformed text, and that
   * exception is not wrapped into Z.
   */
  public static class _F extends R
  {
    protected Object Q(com.welneria.obf.B.H.B.B.B context, Node data)
      throws com.welneria.obf.B.H.B.B.Z
    {
      data.normalize();
      Node child = data.getFirstChild();
      if (child != null) {
        if (child.getNodeType() == Node.TEXT_NODE) {
          return Float.valueOf(child.getNodeValue());
        }
      }
      throw new com.welneria.obf.B.H.B.B.Z("Invalid child content for value type float");
    }

    protected void S(com.welneria.obf.B.H.B.B.B context, Object key, Object value)
    {
      h().G(key, ((Float)value).floatValue());
    }
  }

  /**
   * Same text rules as _E; malformed text raises NumberFormatException from Double.valueOf.
   */
  public static class _D extends R
  {
    protected Object Q(com.welneria.obf.B.H.B.B.B context, Node data)
      throws com.welneria.obf.B.H.B.B.Z
    {
      data.normalize();
      Node child = data.getFirstChild();
      if (child != null) {
        if (child.getNodeType() == Node.TEXT_NODE) {
          return Double.valueOf(child.getNodeValue());
        }
      }
      throw new com.welneria.obf.B.H.B.B.Z("Invalid child content for value type double");
    }

    protected void S(com.welneria.obf.B.H.B.B.B context, Object key, Object value)
    {
      h().G(key, ((Double)value).doubleValue());
    }
  }

  /**
   * Reads the first text child with Integer.valueOf and stores it through h().E as an int.
   */
  public static class _G extends R
  {
    protected Object Q(com.welneria.obf.B.H.B.B.B context, Node data)
      throws com.welneria.obf.B.H.B.B.Z
    {
      data.normalize();
      Node child = data.getFirstChild();
      if (child != null) {
        if (child.getNodeType() == Node.TEXT_NODE) {
          return Integer.valueOf(child.getNodeValue());
        }
      }
      throw new com.welneria.obf.B.H.B.B.Z("Invalid child content for value type long");
    }

    protected void S(com.welneria.obf.B.H.B.B.B context, Object key, Object value)
    {
      h().E(key, ((Integer)value).intValue());
    }
  }

  /**
   * Same text rules as _E; text such as "12" becomes 12, and malformed text raises
   * NumberFormatException.
   */
  public static class _B extends R
  {
    protected Object Q(com.welneria.obf.B.H.B.B.B context, Node data)
      throws com.welneria.obf.B.H.B.B.Z
    {
      data.normalize();
      Node child = data.getFirstChild();
      if (child != null) {
        if (child.getNodeType() == Node.TEXT_NODE) {
          return Integer.valueOf(child.getNodeValue());
        }
      }
      throw new com.welneria.obf.B.H.B.B.Z("Invalid child content for value type int");
    }

    protected void S(com.welneria.obf.B.H.B.B.B context, Object key, Object value)
    {
      h().E(key, ((Integer)value).intValue());
    }
  }

  /**
   * Parsing is delegated to t.e, and the inherited S is kept.
   */
  public static class _I extends R
  {
    protected Object Q(com.welneria.obf.B.H.B.B.B context, Node data)
      throws com.welneria.obf.B.H.B.B.Z
    {
      return t.e(data);
    }
  }

  /**
   * Attached to every parser by Ð. Each callback walks a snapshot of B, so listeners may add or
   * remove themselves during dispatch.
   */
  static class _R
    implements com.welneria.obf.B.H.B.B.K, com.welneria.obf.B.H.B.B.A
  {
    /**
     * Listeners in registration order; Q appends and R removes.
     */
    private List B;

    _R()
    {
      this.B = new LinkedList();
    }

    public void L(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          com.welneria.obf.graphml.input.L(context);

          if (flag) {
            break;
          }
        }
    }

    public void P(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          com.welneria.obf.graphlib.io.graphml.output.P(context);

          if (flag) {
            break;
          }
        }
    }

    /**
     * The list is copied first, so a listener that removes itself does not disturb this pass.
     */
    public void M(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.M(context);

          if (flag) {
            break;
          }
        }
    }

    public void A(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.A(context);

          if (flag) {
            break;
          }
        }
    }

    public void N(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          com.welneria.obf.graphlib.io.graphml.output.N(context);

          if (flag) {
            break;
          }
        }
    }

    public void F(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.F(context);

          if (flag) {
            break;
          }
        }
    }

    public void J(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.J(context);

          if (flag) {
            break;
          }
        }
    }

    public void E(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.E(context);

          if (flag) {
            break;
          }
        }
    }

    public void I(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.I(context);

          if (flag) {
            break;
          }
        }
    }

    public void H(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.H(context);

          if (flag) {
            break;
          }
        }
    }

    public void C(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          com.welneria.obf.graphml.input.C(context);

          if (flag) {
            break;
          }
        }
    }

    public void D(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.D(context);

          if (flag) {
            break;
          }
        }
    }

    public void G(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.G(context);

          if (flag) {
            break;
          }
        }
    }

    public void B(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.B(context);

          if (flag) {
            break;
          }
        }
    }

    public void K(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.K(context);

          if (flag) {
            break;
          }
        }
    }

    public void O(C context) throws com.welneria.obf.B.H.B.B.Z
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          com.welneria.obf.B.H.B.B.A pl = (com.welneria.obf.B.H.B.B.A)iter.next();
          pl.O(context);

          if (flag) {
            break;
          }
        }
    }

    /**
     * Appends, so the new listener runs after all earlier ones.
     */
    public void Q(com.welneria.obf.B.H.B.B.A listener)
    {
      this.B.add(listener);
    }

    /**
     * Removes the first equal occurrence; an unknown listener is ignored.
     */
    public void R(com.welneria.obf.B.H.B.B.A listener)
    {
      this.B.remove(listener);
    }
  }

  /**
   * Attached to every writer by Ö; each callback walks a snapshot of its list so listeners may
   * change it during dispatch.
   */
  static class _M
    implements M, Y
  {
    /**
     * Writer listeners in registration order; filled through Ï and emptied through Î.
     */
    private List B;

    _M()
    {
      this.B = new LinkedList();
    }

    /**
     * Copies the list first, so listeners removed during this event still receive it.
     */
    public void B(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.B(context);

          if (flag) {
            break;
          }
        }
    }

    public void F(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.F(context);

          if (flag) {
            break;
          }
        }
    }

    public void G(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.G(context);

          if (flag) {
            break;
          }
        }
    }

    public void I(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.I(context);

          if (flag) {
            break;
          }
        }
    }

    public void J(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.J(context);

          if (flag) {
            break;
          }
        }
    }

    public void A(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.A(context);

          if (flag) {
            break;
          }
        }
    }

    public void N(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          com.welneria.obf.graphlib.io.graphml.output.N(context);

          if (flag) {
            break;
          }
        }
    }

    public void P(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          com.welneria.obf.graphlib.io.graphml.output.P(context);

          if (flag) {
            break;
          }
        }
    }

    public void L(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          com.welneria.obf.graphml.input.L(context);

          if (flag) {
            break;
          }
        }
    }

    public void D(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.D(context);

          if (flag) {
            break;
          }
        }
    }

    public void K(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.K(context);

          if (flag) {
            break;
          }
        }
    }

    public void C(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          com.welneria.obf.graphml.input.C(context);

          if (flag) {
            break;
          }
        }
    }

    public void M(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.M(context);

          if (flag) {
            break;
          }
        }
    }

    public void O(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.O(context);

          if (flag) {
            break;
          }
        }
    }

    public void E(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.E(context);

          if (flag) {
            break;
          }
        }
    }

    public void H(U context) throws B
    {
      boolean flag = A_2.K;
      if (this.B != null)
        for (Iterator iter = new ArrayList(this.B).iterator(); iter.hasNext(); ) {
          Y pl = (Y)iter.next();
          pl.H(context);

          if (flag) {
            break;
          }
        }
    }

    /**
     * Appends, so listeners run in the order they were added.
     */
    public void Q(Y listener)
    {
      this.B.add(listener);
    }

    /**
     * Removes the first equal occurrence; an unknown listener is ignored.
     */
    public void R(Y listener)
    {
      this.B.remove(listener);
    }
  }
}

package graphml.io;

/**
 * A ReadFilter that accepts all events whose key matches the given
 * <code>attr.name</code> and <code>for</code> kind.
 */
class NameAndKindFilter implements ReadFilter {

  private final String key;
  private final ElementKind kind;

  private final GraphMLHandler owner;

  NameAndKindFilter(GraphMLHandler owner, final String key, ElementKind kind) {
    this.owner = owner;
    this.key = key;
    this.kind = kind;
  }

  public boolean accepts(final io.graphml.reader.ElementReadEvent evt) {
    // A null key accepts any name. ElementKind.ALL accepts any for attribute.
    return GraphMLHandler.hasAttributeName(evt.getElement(), key)
            && GraphMLHandler.hasAttributeFor(evt.getElement(), kind);
  }
}

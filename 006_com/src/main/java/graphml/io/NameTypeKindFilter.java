package graphml.io;

/**
 * A ReadFilter that accepts all events whose key matches the given
 * <code>attr.name</code>, <code>attr.type</code> and <code>for</code> kind.
 */
class NameTypeKindFilter implements ReadFilter {

  private final String key;
  private final DataType2 type;
  private final ElementKind kind;

  private final GraphMLHandler owner;

  NameTypeKindFilter(GraphMLHandler owner, final String key, DataType2 type, ElementKind kind) {
    this.owner = owner;
    this.key = key;
    this.type = type;
    this.kind = kind;
  }

  public boolean accepts(final io.graphml.reader.ElementReadEvent evt) {
    // All three checks must pass. For example, a key without attr.type counts as UNDEFINED and
    // passes only when type is UNDEFINED.
    return GraphMLHandler.hasAttributeName(evt.getElement(), key)
            && GraphMLHandler.hasAttributeType(evt.getElement(), type)
            && GraphMLHandler.hasAttributeFor(evt.getElement(), kind);
  }
}

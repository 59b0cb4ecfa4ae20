package io.graphml.table;

/**
 * Registers the {@link EdgeGraphicsSerializer}.
 *
 */
class StyleRegistrar implements b.e.b.output.OutputHandlerRegistrar {
  /** The context that was passed in the constructor. */
  private final ChangeListener2 context;

  /**
   * Instantiates this registrar with given context.
   * @param context the context.
   */
  StyleRegistrar( final ChangeListener2 context ) {
    this.context = context;
  }

  /* (non-Javadoc)
   * @see b.e.b.output.OutputHandlerRegistrar#register(b.e.b.output.OutputHandlerRegistry)
   */
  public void register( final b.e.b.output.OutputHandlerRegistry handler ) {
    final EdgeGraphicsSerializer serializer = new EdgeGraphicsSerializer();
    // Registered in the edge scope, so it applies only to edge data.
    handler.addOutputHandler( serializer, b.e.b.KeyScope.EDGE );
  }

}

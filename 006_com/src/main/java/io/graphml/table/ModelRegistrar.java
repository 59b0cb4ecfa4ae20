package io.graphml.table;

/**
 * Registers the {@link NodeGraphicsSerializer}.
 *
 */
class ModelRegistrar implements b.e.b.output.OutputHandlerRegistrar {
  /** The context that was passed in the constructor. */
  private final ChangeListener2 context;

  /**
   * Instantiates this registrar with given context.
   * @param context The context.
   */
  ModelRegistrar( final ChangeListener2 context ) {
    this.context = context;
  }

  /* (non-Javadoc)
   * @see b.e.b.output.OutputHandlerRegistrar#register(b.e.b.output.OutputHandlerRegistry)
   */
  public void register( final b.e.b.output.OutputHandlerRegistry handler ) {
    final NodeGraphicsSerializer serializer = new NodeGraphicsSerializer();
    // Registered in the node scope, so it applies only to node data.
    handler.addOutputHandler( serializer, b.e.b.KeyScope.NODE );
  }

}

package io.graphml.table;

/**
 * Registers {@link PortGraphicsWriter}, {@link PortGeometryWriter} and
 * {@link PortUserDataWriter} with the output handler registry.
 */
class EdgeStyleRegistrar implements b.e.b.output.OutputHandlerRegistrar {
  /** The context that was passed in the constructor. */
  private final ChangeListener2 context;

  /**
   * Instantiates this registrar with given context.
   * @param context The context.
   */
  EdgeStyleRegistrar( final ChangeListener2 context ) {
    this.context = context;
  }

  /* (non-Javadoc)
   * @see b.e.b.output.OutputHandlerRegistrar#register(b.e.b.output.OutputHandlerRegistry)
   */
  public void register( final b.e.b.output.OutputHandlerRegistry handler ) {
    final PortGraphicsWriter graphicsWriter = new PortGraphicsWriter();
    // All three writers share the port scope and are registered in this order. Each one is added
    // without a check, so calling this twice registers duplicates.
    handler.addOutputHandler( graphicsWriter, b.e.b.KeyScope.PORT );

    final PortGeometryWriter geometryWriter = new PortGeometryWriter();
    handler.addOutputHandler( geometryWriter, b.e.b.KeyScope.PORT );
    
    final PortUserDataWriter userDataWriter = new PortUserDataWriter();
    handler.addOutputHandler( userDataWriter, b.e.b.KeyScope.PORT );
  }
}

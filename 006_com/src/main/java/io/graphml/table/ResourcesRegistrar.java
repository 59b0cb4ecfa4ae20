package io.graphml.table;

/**
 * Registers a new {@link ResourcesWriter} with the output handler registry, if there is
 * a {@link ch} registered.
 *
 */
class ResourcesRegistrar implements b.e.b.output.OutputHandlerRegistrar {
  /** The context that was passed in the constructor. */
  private final ChangeListener2 context;

  /**
   * Instantiates this registrar with given context.
   * @param context The context.
   */
  ResourcesRegistrar( final ChangeListener2 context ) {
    this.context = context;
  }

  /* (non-Javadoc)
   * @see b.e.b.output.OutputHandlerRegistrar#register(b.e.b.output.OutputHandlerRegistry)
   */
  public void register( final b.e.b.output.OutputHandlerRegistry handler ) {
    // The class is loaded once and cached in a static field, and later calls reuse it.
    final Object typeRegistry = handler.getContext().lookup( ( ChangeListener2.typeRegistryClass == null ? ( ChangeListener2.typeRegistryClass = ChangeListener2.loadClass( "b.e.b.a.ch" ) ) : ChangeListener2.typeRegistryClass ) );
    // Without a registry there would be nothing to write, so the Resources section is left out
    // entirely.
    if ( typeRegistry != null ) {
      handler.addOutputHandler( new ResourcesWriter(), b.e.b.KeyScope.GRAPHML );
    }
  }
}

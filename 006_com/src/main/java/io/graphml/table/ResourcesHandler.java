package io.graphml.table;

/**
 * A {@link b.e.b.input.InputHandlerProvider} implementation
 * that offers a {@link ResourcesTypeHandler} for the Resources section.
 *
 * @see DefaultResourceHandler
 */
class ResourcesHandler implements b.e.b.input.InputHandlerProvider {
  /** The context for this resource handler. */
  private final ChangeListener2 context;

  /**
   * Instantiates this ResourcesHandler with given context.
   * @param context The context.
   */
  ResourcesHandler( final ChangeListener2 context ) {
    this.context = context;
  }

  /**
   * Registers a {@link ResourcesTypeHandler} to the given handler if it accepts
   * the queried element.
   */
  public void provideInputHandlers( final b.e.b.input.InputHandlerQuery handler ) {
    final org.w3c.dom.Element xmlElement = handler.getElement();
    final ResourcesTypeHandler typeHandler = new ResourcesTypeHandler();
    // A query that is already handled gets no resources handler, even if its element would match.
    if ( !handler.isHandled() ) {
      if ( typeHandler.isResourcesElement( xmlElement ) ) {
        handler.addInputHandler( typeHandler );
      }
    }
  }
}

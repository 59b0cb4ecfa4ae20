package io.graphml.table;

/**
 * Offers the port graphics, port geometry and port user data readers
 * to a query whose element they accept.
 */
class DefaultResourceHandler implements b.e.b.input.InputHandlerProvider {
  /** The context that was passed in the constructor. */
  private final ChangeListener2 context;

  
  /**
   * Instantiates a new handler with given context.
   * @param context The context.
   */
  DefaultResourceHandler(final ChangeListener2 context
  ) {
    this.context = context;
  }

  /** Registers the {@link PortGraphicsReader}, {@link PortGeometryReader} and {@link PortUserDataReader}. */
  public void provideInputHandlers( final b.e.b.input.InputHandlerQuery handler ) {
    // check whether the port graphics reader accepts the element and hand it over to the handler
  	final PortGraphicsReader portGraphicHanlder = new PortGraphicsReader();
  	// A new reader is created on every query. The isHandled check stops a later reader from being
  	// added once an earlier one has claimed the query.
  	if ( !handler.isHandled() ) {
  	  if ( portGraphicHanlder.isResourcesElement( handler.getElement() ) ) {
  		handler.addInputHandler( portGraphicHanlder );
  	  }
  	}

    // check whether the port geometry reader accepts the element and hand it over to the handler
  	final PortGeometryReader portGeometryHandler = new PortGeometryReader();
  	// This runs only when the graphics reader did not claim the query, so at most one port reader
  	// is added per query.
  	if ( !handler.isHandled() ) {
  	  if ( portGeometryHandler.isResourcesElement( handler.getElement() ) ) {
  		handler.addInputHandler( portGeometryHandler );
  	  }
  	}
  	
  	
  	// check whether the port user data reader accepts the element and hand it over to the handler
  	final PortUserDataReader portUserDataHandler = new PortUserDataReader();
  	// This is the last candidate and is reached only if neither earlier reader claimed the query.
  	if ( !handler.isHandled() ) {
  	  if ( portUserDataHandler.isResourcesElement( handler.getElement() ) ) {
  		handler.addInputHandler( portUserDataHandler );
  	  }
  	}
  }
}

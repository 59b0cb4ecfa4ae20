package io.graphml.reader;

import org.w3c.dom.Node;

/**
 * Abstract base class for implementations of ElementReader that handle reading of 'data' elements.
 * Implementations may place the content of a 'data' element as the <code>readValue</code> to the
 * context if that element should be handled.
 */
public abstract class AbstractDataReader implements ElementReader {

  /**
   * Default constructor for this class.
   */
  public AbstractDataReader() {
    super();
  }
  
  /**
   * Checks whether <code>accepts(theContext)</code> returns <code>true</code> and in this case
   * sets <code>readValue(theContext.getNode(), theContext.getHelper())</code> as the context's
   * readValue.   
   */
  public void read(final ReadContext theContext) throws GraphMLReadException {
    // When the context is not accepted, its value is left unchanged.
    if (accepts(theContext)) {
      // The value is taken from the context's node and helper, and stored without any checks.
      final Object text = readValue(theContext.getNode(), theContext.getHelper());
      theContext.setValue(text);
    }
  }
  
  /**
   * Should return a readValue for the given node via the instance given by theHelper.
   * @param theNode a child of a data element.
   * @param theHelper the instance to use when creating instances.
   * @return the readValue for <code>theNode</code>.
   */
  public abstract Object readValue(Node theNode, final ReadHelper theHelper) throws GraphMLReadException;

  /**
   * Should determine whether this reader should handle the given context.
   * @param theContext the context to test.
   * @return <code>true</code> if this reader should accept this context for further processing.
   */
  public abstract boolean accepts(ReadContext theContext);  
}

package io.graphml.reader;

import graphml.io.ElementKind;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base class for implementations of TemplateInfo.
 */
public abstract class AbstractDataKey implements TemplateInfo {
  
  /** True, iff the value has been explicitly set */
  private boolean valueSet;
  /** The readValue */
  private Object value;
  /** determines whether this template should read data. */
  private boolean enabled = true; 
  
  /** Scopes, where this key template can be used */
  private Set scopes;

  /** The type of reading (LayoutContext) */
  private LayoutContext type = LayoutContext.DEFAULT_LEVEL;
  
  /**
   * Creates a new instance of AbstractDataKey.
   */
  protected AbstractDataKey() {
    // Templates created without a type are read at DEFAULT_LEVEL.
    this(LayoutContext.DEFAULT_LEVEL);
  }

  protected AbstractDataKey(final LayoutContext theType) {
    super();
    this.type = theType;
  }

  /**
   * Returns whether this template should read data.
   * @return <code>true</code>, if it should read data; <code>false</code> otherwise.
   */
  public boolean isEnabled() {
    return enabled;
  }
  
  /**
   * Sets whether this template should read data.
   * @param theValue true or false.
   */
  public void setEnabled(final boolean theValue) {
    this.enabled = theValue;
  }
  
  /**
   * Gets the readValue to apply.
   * @return the readValue.
   */
  public Object getValue() {
    return value;
  }
  
  /**
   * Sets the value to apply.
   * @param theValue The value, that to be used.
   */
  public void setValue(final Object theValue){
    this.value=theValue;
  }
  
  /**
   * Gets whether the readValue was explicitly set.
   * @return <code>true</code>, iff the readValue was set in <code>setValue</code>; <code>false</code>
   **         otherwise.
   */
  public boolean isValueSet() {
    return valueSet;
  }
  
  /**
   * Sets whether the readValue was explicitly set.
   * @param theValue <code>true</code>, iff the readValue was set in <code>setValue</code>; <code>false</code>
   **         otherwise.
   */
  public void setValueSet(final boolean theValue){
    this.valueSet=theValue;
  }
  
  /** @return the parsing type of the item */
  public LayoutContext getType() {
    return type;
  }
  
  /** @param theType the value to use as parsing type of this item */ 
  public void setType(final LayoutContext theType) {
    this.type = theType;
  }
  
  
  /**
   * Responsible to parse content of data elements.
   * Implementers need to implement the method <code>readValue(ReadHelper, Node)</code>
   */
  public void read(final ReadHelper theHandler, final Node node)
      throws GraphMLReadException {
    // Data outside the template's scopes is ignored. Values inside them are applied to the
    // helper's parent node.
    if (isInScope(theHandler)) {
      applyValue(theHandler, theHandler.getParentNode(), readValue(theHandler, node));
    }
  }

  /**
   * @param theHandler the helper providing the current scope
   * @return whether this template applies to the current scope
   */
  private boolean isInScope(final ReadHelper theHandler) {
    // No scope set, or a set that contains ALL, accepts every scope without reading the current
    // scope property.
    if(scopes == null || scopes.contains(ElementKind.ALL)) {
      return true; 
    }
    // The current scope is read from the CURRENT_SCOPE property. A missing value is looked up as
    // null in the set.
    ElementKind currentScope = (ElementKind)theHandler.getProperty("y.io.graphml.input.DeserializationProperties.CURRENT_SCOPE");
    return scopes.contains(currentScope);
  }

  /**
   * @return Returns the scopes.
   */
  public Set getScopes() {
    // Lazily creates the set containing ALL. The same set is returned on every call, so callers
    // may add scopes to it directly.
    if(scopes == null) {
      scopes = new HashSet();
      scopes.add(ElementKind.ALL);
    }
    return scopes;
  }

  /**
   * @param theScopes The scopes to set.
   */
  public void setScopes(Set theScopes) {
    // Null is rejected. An unrestricted template needs ALL in its set, or must never have had
    // setScopes called.
    if(theScopes == null) 
      throw new IllegalArgumentException("value must not be null");
    this.scopes = theScopes;
  }

  /**
   * Reads the default value of the key from the given key element.
   * @throws GraphMLReadException thrown if reading the default value fails
   */
  public void readDefault(final ReadHelper theHelper, final Element theElement) throws GraphMLReadException {
    // A disabled template keeps any value it already has.
    if (!enabled) {
      return;
    }
    Collection collection = Constraint.findElements(theElement, "default", getGraphmlNamespace(theHelper));
    // Only the first default child is read. Without one, the value and the set flag stay as they
    // were.
    if (collection.size() > 0) {
      final Element e = (Element)collection.iterator().next();
      setValue(readValue(theHelper, e));
      setValueSet(true);
    }    
  }
  
  private static String getGraphmlNamespace(final ReadHelper theHelper) {
    // Yields null when the property is missing or is not a String, which then matches only
    // children without a namespace.
    final Object namespace = theHelper.getProperty("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE");
    return (namespace instanceof String)? (String)namespace: null;    
  }

  /**
   * Creates a new readValue instance that is somehow derived from the given node.
   *
   * @param theHelper the helper that manages the creation of readValue objects.
   * @param theNode the DOM description of some readValue.
   * @return a Java readValue that has been retrieved from <code>theNode</code>
   *         using theHelper.
   */
  protected abstract Object readValue(final ReadHelper theHelper, final Node theNode) throws GraphMLReadException;


  /**
   * Applies the readValue to the target.
   *
   * @param target the target to apply the readValue to.
   * @param value the readValue to apply to the target.
   */
  protected abstract void applyValue(final ReadHelper theHandler, final Object target, final Object value) throws GraphMLReadException;

  /**
   * Applies the default value for the current key to the current parent.
   * @param theHandler the helper providing read context information
   * @throws GraphMLReadException thrown if reading from element fails
   */
  public void apply(final ReadHelper theHandler) throws GraphMLReadException {
    // Nothing is applied until a default has been read, and only within the template's scopes.
    if (isValueSet() && isInScope(theHandler)) {
      final Object tmpNode = theHandler.getParentNode();
      applyValue(theHandler, tmpNode, getValue());
    }
  }
}

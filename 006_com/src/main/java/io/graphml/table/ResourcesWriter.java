/*
 * Writes the graphml-scoped resources data. Its key carries yfiles.type="resources", the attribute
 * ResourcesTypeHandler looks for, and its value is a Resources element whose children come from
 * the ch registry found through the write helper.
 */
package io.graphml.table;

import b.e.b.output.OutputPrecedence;
import b.e.b.output.WriteException;
import b.e.b.output.WriteHelper;
import b.e.b.output.XmlAttribute;
import b.e.b.output.XmlWriter;

import java.util.ArrayList;
import java.util.Collection;

class ResourcesWriter implements b.e.b.output.OutputHandler {

  /**
   * @see b.e.b.output.OutputHandler#getPrecedence()
   */
  public OutputPrecedence getPrecedence() {
    return OutputPrecedence.RESOURCES;
  }

  /**
   * @see b.e.b.output.OutputHandler#getKeyAttributes()
   */
  public Collection getKeyAttributes() {
    final Collection result = new ArrayList();
    result.add( new XmlAttribute( "yfiles.type", null, "resources" ) );
    // The for attribute ties the key to the graphml scope under which ResourcesRegistrar adds this
    // writer.
    result.add( new XmlAttribute( "for", null, "graphml" ) );
    return result;
  }

  /**
   * @see b.e.b.output.OutputHandler#getDataAttributes()
   */
  public Collection getDataAttributes() {
    return new ArrayList();
  }

  /**
   * @see b.e.b.output.OutputHandler#isDefaultValue(b.e.b.output.WriteHelper)
   */
  public boolean isDefaultValue( final WriteHelper helper ) {
    // Returns false for every helper, so the value is never reported as a default.
    return false;
  }

  /**
   * @see b.e.b.output.OutputHandler#writeValue(b.e.b.output.WriteHelper)
   */
  public void writeValue( final WriteHelper helper ) throws WriteException {
    final XmlWriter writer = helper.getWriter();
    writer.writeStartElement( "Resources", "http://www.yworks.com/xml/graphml" );
    final ch typeRegistry = (ch)helper
        .lookup( ( ChangeListener2.typeRegistryClass == null ? ( ChangeListener2.typeRegistryClass = ChangeListener2.loadClass( "b.e.b.a.ch" ) ) : ChangeListener2.typeRegistryClass ) );
    // Without a registry, an empty Resources element is still written, because the start and end
    // elements surround this check.
    if ( typeRegistry != null ) {
      typeRegistry.writeTo( helper, writer );
    }
    writer.writeEndElement();
  }

  /**
   * @see b.e.b.output.OutputHandler#writeKeyContent(b.e.b.output.WriteHelper)
   */
  public void writeKeyContent( final WriteHelper helper ) {
  }


}

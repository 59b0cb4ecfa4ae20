package io.graphml.table;

import b.e.b.output.ElementWriter;
import b.e.b.output.WriteContext;
import b.e.b.output.WriteException;
import b.e.b.output.WriteHelper;
import b.e.b.output.XmlWriter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects values to be written as Resource elements and gives each distinct value one entry with
 * a numeric id. writeTo writes them in registration order.
 */
class ResourceRegistry implements ch {

  private int counter;
  private HashMap entriesByObject = new HashMap();
  private List entries = new LinkedList();



  public TypedValueInfo createEntry(Object value, ElementWriter serializer) {
    return createNamedEntry(value, serializer, null);
  }

    public TypedValueInfo createNamedEntry(Object value, ElementWriter serializer, String valueName) {
    // A value already registered, matched by equals and hashCode, returns its existing entry, and
    // the serializer and name passed now are ignored.
    if (supports(value)){
      return (TypedValueInfo)entriesByObject.get(value);
    }else{
      // Ids count up from 1 per registry, so the first new value gets "1" and the third gets "3".
      counter++;
      String namespace = String.valueOf(counter);
      ResourceEntry info = new ResourceEntry(namespace, valueName, serializer, value);
      entriesByObject.put(value, info);
      entries.add(info);
      return info;
    }
  }

  /**
   * Returns the live entry list, not a copy.
   */
  public Collection getSupportedTypes() {
    return entries;
  }

  public boolean supports(Object value) {
    return entriesByObject.containsKey(value);
  }

  public void writeTo(WriteHelper handler, XmlWriter writer) throws WriteException {
    int index = 0;
    // entries added while writing are picked up by the next pass over a fresh copy
    while(index < entries.size()){
      for(Iterator i = new LinkedList(entries).listIterator(index);i.hasNext();){
        TypedValueInfo info = (TypedValueInfo)i.next();
        ElementWriter s = info.getSerializer();

        writer.writeStartElement("Resource","http://www.yworks.com/xml/graphml");
        writer.writeAttribute("id", info.getId());

        String valueName = info.getType();
        if(valueName != null && valueName.length() > 0){
          writer.writeAttribute("type", valueName);
        }
        if(s != null){
          // The WriteContext passes this registry, so a serializer may register more values. For
          // example, with two entries, writing the second may add a third; the inner loop then
          // ends at index 2, and the outer loop resumes there on a new copy.
          s.write(new WriteContext(this, handler, info.getValue()));
        }else{
          handler.serialize(info.getValue());
        }
        writer.writeEndElement();
        index++;
      }
    }
  }

}

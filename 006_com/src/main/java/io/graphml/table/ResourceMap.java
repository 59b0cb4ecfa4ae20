/*
 * Keeps each Resource element under its id as the Resources section is read. Its content is turned
 * into a value only on the first parseValue for that id, and the outcome is cached in the
 * element's ResourceSlot.
 */
package io.graphml.table;

import b.e.b.input.DomUtil;
import b.e.b.input.ElementReader;
import b.e.b.input.ReadContext;
import b.e.b.input.ReadException;
import b.e.b.input.ReadHelper;

import java.util.HashMap;

import org.w3c.dom.Node;

class ResourceMap implements cg {

  private HashMap resources;

  ResourceMap() {
    super();
    resources = new HashMap();
  }

  /*
   * (non-Javadoc)
   *
   * @see b.e.b.a.cg#parseValue(java.lang.String, b.e.b.input.ElementReader,
   *      java.lang.Class, b.e.b.input.ReadHelper)
   */
  public Object parseValue(String namespace, ElementReader reader, Class valueClass, ReadHelper readHelper) throws ReadException {
    // An id never passed to writeValue yields null.
    ResourceSlot slot = (ResourceSlot)resources.get(namespace);
    if( slot == null){
      return null;
    }else{
      // Once a slot is loaded, its cached value is returned even when it is null, and reader and
      // valueClass are ignored.
      if(slot.isLoaded()){
        return slot.getValue();
      }
      Node value = DomUtil.getContentNode(slot.getNode());
      if(value == null){
        slot.setValue(null);
        return null;
      }
      if(reader != null){
        ReadContext context = new ReadContext(this, readHelper, value, valueClass);
        reader.read(context);
        // If the reader sets no result, the slot keeps a null value but is still marked loaded
        // below. When ControlFlags.flag is nonzero, the reader's result is replaced by
        // readHelper.deserialize.
        if(context.hasResult()){
          slot.setValue(context.getResult());
          if(ControlFlags.flag != 0){
            slot.setValue(readHelper.deserialize(readHelper,value,valueClass));
          }
        }
      }else{
        slot.setValue(readHelper.deserialize(readHelper,value,valueClass));
      }
      slot.setLoaded(true);
      return slot.getValue();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see b.e.b.a.cg#writeValue(java.lang.String, org.w3c.dom.Node)
   */
  public void writeValue(String namespace, Node node) {
    ResourceSlot slot = new ResourceSlot();
    slot.setNode(node);
    // A second Resource with the same id replaces the earlier slot.
    resources.put(namespace, slot);
  }

}

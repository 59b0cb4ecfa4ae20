/*
 * Adds model and placement data for a label, after whatever LabelWriter writes. The model byte and
 * the position byte are turned into names through static byte-keyed tables. Labels with null or
 * empty text get only the superclass output.
 */
package app.graphml;

import app.geom.Point2;
import app.layout3.EdgeLabel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NodeLabelWriter extends LabelWriter {
  /**
   * Keys are boxed Bytes, so any lookup must box the value as a Byte; an Integer key of the same
   * value would not match.
   */
  public static final Map modelNames = new HashMap(23);
  public static final Map positionNames = new HashMap(23);
  public static final Map anchorNames = new HashMap(23);
  static {
    modelNames.put(new Byte((byte) 1), "centered");
    modelNames.put(new Byte((byte) 5), "center_slider");
    modelNames.put(new Byte((byte) 6), "side_slider");
    modelNames.put(new Byte((byte) 4), "free");
    modelNames.put(new Byte((byte) 0), "two_pos");
    modelNames.put(new Byte((byte) 3), "three_center");
    modelNames.put(new Byte((byte) 2), "six_pos");
    positionNames.put(new Byte((byte) 12), "center");
    positionNames.put(new Byte((byte) 18), "tcentr");
    positionNames.put(new Byte((byte) 17), "scentr");
    positionNames.put(new Byte((byte) 99), "anywhere");
    positionNames.put(new Byte((byte) 15), "stail");
    positionNames.put(new Byte((byte) 16), "ttail");
    positionNames.put(new Byte((byte) 11), "tail");
    positionNames.put(new Byte((byte) 13), "shead");
    positionNames.put(new Byte((byte) 14), "thead");
    positionNames.put(new Byte((byte) 10), "head");
    anchorNames.put(new Byte((byte) 2), "target");
    anchorNames.put(new Byte((byte) 34), "target_right");
    anchorNames.put(new Byte((byte) 18), "target_left");
    anchorNames.put(new Byte((byte) 10), "target_on_edge");
    anchorNames.put(new Byte((byte) 1), "source");
    anchorNames.put(new Byte((byte) 33), "source_right");
    anchorNames.put(new Byte((byte) 17), "source_left");
    anchorNames.put(new Byte((byte) 9), "source_on_edge");
    anchorNames.put(new Byte((byte) 4), "center");
    anchorNames.put(new Byte((byte) 36), "center_right");
    anchorNames.put(new Byte((byte) 20), "center_left");
    anchorNames.put(new Byte((byte) 12), "center_on_edge");
    anchorNames.put(new Byte((byte) 0), "anywhere");
    anchorNames.put(new Byte((byte) 8), "on_edge");
    anchorNames.put(new Byte((byte) 16), "left");
    anchorNames.put(new Byte((byte) 32), "right");
  }

  public void write(Object object, GraphmlWriter writer) throws IOException{
    super.write(object, writer);
    EdgeLabel label = (EdgeLabel) object;
    if(label.getText()!=null && !label.getText().equals("")){
      // An unmapped model byte gives a null name, which writeValue writes as the text "null".
      writer.writeValue("model", modelNames.get(new Byte(label.getModel())));   
      // free and slider models store an offset instead of a position
      if(label.getModel()==4||label.getModel()==6||
          label.getModel()==5){
        // Models 4, 5 and 6 (free, center_slider and side_slider in modelNames) write the x and y
        // offset. All other models write the position name instead.
        Point2 offset = label.getOffset();
        writer.writeDoubleAttribute("x", offset.x);
        writer.writeDoubleAttribute("y", offset.y);
      }else
        writer.writeValue("position", positionNames.get(new Byte(label.getPosition())));  
    }
  }
}

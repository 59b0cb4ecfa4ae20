/*
 * Holds a label box in two linked forms, an Outline and a Rectangle, plus an opaque payload; each
 * setter rebuilds the other form so the two always match.
 */
package app.layout;

import app.geom.Outline;
import app.geom.Rectangle;

public class LabelLayoutData implements Anchor 
{
  
  private Outline box;

  
  
  private Rectangle model;

  

  private Object payload;

  

  public Outline getBox()
  {
    return box;
  }

  
  public void setBox(Outline box)
  {
    this.box = box;
    this.model = box.asRectangle();
  }

  
  public Rectangle getModel3()
  {
    return model;
  }

  
  public void setModel(Rectangle model)
  {
    this.model = model;
    this.box = new Outline(model);
  }

  
  public Object getPayload()
  {
    return payload;
  }

  
  public void setPayload(Object payload)
  {
    this.payload = payload;
  }
}

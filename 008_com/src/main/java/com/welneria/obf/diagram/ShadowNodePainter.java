package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class ShadowNodePainter extends AbstractNodePainter implements GenericNode.PointTester
{
  public static final String SHADOW_PAINTING_KEY =
      "y.view.ShadowNodePainter.SHADOW_PAINTING";
  
  private double offset;
  private boolean enabled;
  private Color color; 

  public ShadowNodePainter()
  {
    super();
    offset = 3.0;
    enabled = true;
    color = PaintUtils.DEFAULT_COLOR;
  }
  
  /**
   * Shadow painting draws only the bounding box; the layered shadow is painted otherwise.
   */
  protected void paintShape(NodeRealizer nr, Graphics2D gfx, boolean shadowPainting)
  {
    if (shadowPainting)
    {
      paintShadowBox(nr, gfx);
      return;
    }

    paintShadowLayers(nr, gfx);

    return;
  }
  
  /**
   * Paints the bounding box of the specified realizer.
   */
  private void paintShadowBox(NodeRealizer nr, Graphics2D gfx)
  {
    final Rectangle2D.Double r = nr.getRectangle();

    if (applyShapePaint(nr, gfx))
    {
      gfx.fillRect((int)r.getX(), (int)r.getY(),
                   (int)r.getWidth(), (int)r.getHeight());
    }

    if (applyFillPaint(nr, gfx))
    {
      gfx.drawRect((int)r.getX(), (int)r.getY(),
                   (int)r.getWidth(), (int)r.getHeight());
    }
    
  }

  /**
   * Paints the shadow of the specified realizer.
   * <p>
   * The painting is a combination of layers. Each layer is painted in a designated
   * method so that subclasses may selectively overwrite any of these layers.
   * </p>
   */
  private void paintShadowLayers(NodeRealizer realizer, Graphics2D gfx)
  {
    // Order matters: each later layer paints over the earlier ones, so the curved silhouette ends
    // up on top.
    paintShadowBlur(realizer, gfx);
    paintShadowFill(realizer, gfx);
    paintShadowOutline(realizer, gfx);
    paintShadowShape(realizer, gfx);
    
    return;
  
  }
  
  /**
   * Paints the blurred shadow if shadow painting is enabled.
   */
  protected void paintShadowBlur(final NodeRealizer realizer, final Graphics2D gfx)
  {
    if (PaintUtils.canPaint(realizer, gfx, isEnabled()))
    {
      // The helper is a shared instance, so color and radius are set again before every paint.
      final PaintUtils helper = Scratch.getInstance().shadowHelper;
      helper.setColor(color);
      helper.setRadius(offset);
      helper.paint(gfx, realizer.getX(), realizer.getY(), realizer.getWidth(), realizer.getHeight());
    }
  }

  /**
   * Paints the fill for the shape of the shadow.
   */
  protected void paintShadowFill(NodeRealizer realizer, Graphics2D gfx)
  {
    final Color oldColor = gfx.getColor();
    final Color fillColor = getLineColor(realizer, isSelected(realizer, gfx));
    
    if (fillColor != null)
    {
      gfx.setColor(fillColor);
      gfx.fill(createShadowShape(realizer));
    }
    
    // Restored even when nothing was painted, so the caller's color is never changed.
    gfx.setColor(oldColor);
  }
  
  /**
   * Paints the outline for the shape of the shadow.
   */
  protected void paintShadowOutline(NodeRealizer realizer, Graphics2D gfx)
  {
    final Stroke oldStroke = gfx.getStroke();
    final Color oldColor = gfx.getColor();
    final boolean isSelected = isSelected(realizer, gfx);
    final Color outlineColor = getFillColor(realizer, isSelected);

    if (outlineColor != null)
    {
      final Stroke outlineStroke = getStrokeFor(realizer, isSelected);
      
      if (outlineStroke != null)
      {
        gfx.setColor(outlineColor);
        gfx.setStroke(outlineStroke);
        gfx.draw(createShadowShape(realizer));
      }
      
    }
    
    gfx.setStroke(oldStroke);
    gfx.setColor(oldColor);
  }

  /**
   * Fills the curved shadow silhouette with the paint set by
   * {@link #applyShadowPaint(NodeRealizer, Graphics2D)}.
   */
  protected void paintShadowShape(NodeRealizer realizer, Graphics2D g)
  {
    final Paint oldPaint = g.getPaint();
    
    if (applyShadowPaint(realizer, g))
    {
      final float[] dim = computeShadowDimensions(realizer);
      final float x = (float)realizer.getX();
      final float y = (float)realizer.getY();
      
      final float w = dim[0]; //width of everything
      final float h = dim[1]; //height of everything
      final float o = dim[2]; //offset to corners (like corner radius)
      final float i = dim[3]; //"indent", how much im shifting the curves
      
      final GeneralPath shadow = new GeneralPath();
      // The path starts on the left edge and bows each corner out by the indent i. The
      // bottom-right curve passes the centre shifted by i, and closePath returns along the left
      // edge.
      shadow.moveTo(x + o - i, y + o);
      
      shadow.quadTo(x + o - i, y + o - i, x + o, y + o - i);
      
      shadow.lineTo(x + w - o, y + o - i);
      
      shadow.quadTo(x + w - o + i, y + o - i, x + w - o + i, y + o);
      
      shadow.quadTo(x + w - o + i, y + o + i, x + w * 0.5f + i, y + h * 0.5f + i);
      
      shadow.quadTo(x + o + i, y + h - o + i, x + o, y + h - o + i);
      
      shadow.quadTo(x + o - i, y + h - o + i, x + o - i, y + h - o);
      
      shadow.closePath();
      
      g.fill(shadow);
    }
    
    g.setPaint(oldPaint);
  
  }

  /**
   * Returns true if {@link NodeRealizer#isHidden()} is false
   * and if {@link #createShadowPaint(NodeRealizer, Graphics2D)}
   * returns a non-<code>null</code> paint object. Otherwise, returns <code>false</code>.
   */
  protected boolean applyShadowPaint(NodeRealizer realizer, Graphics2D g)
  {
    if (!realizer.isHidden())
    {
      final Paint shadowPaint = createShadowPaint(realizer, g);

      if (shadowPaint != null)
      {
        g.setPaint(shadowPaint);
        return true;
      }
      else
        return false;
    }
    else
    {
      return false;
    }
  }

  protected Paint createShadowPaint(NodeRealizer realizer, Graphics2D g)
  {
    final float[] dim = computeShadowDimensions(realizer);
    
    final float i = dim[3];
    
    final float w = dim[0] - i - i; //thickness
    final float h = dim[1] - i - i; //depth
    
    //weights the direction of the gradient
    float lensq = w*w + h*h; 
    
    final Color c = getGradientEndColor( realizer, isSelected(realizer, g));
    
    final Color c1, c2;
    
    if (c != null)
    {
      // Gradient fades from alpha 220 to 32; without a gradient only the faint end color is used.
      c1 = new Color(c.getRed(), c.getGreen(), c.getBlue(), 220);
      c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), 32);
    }
    else
    {
      c1 = new Color(255, 255, 255, 220);
      c2 = new Color(255, 255, 255, 32);
    }

    if( !isGradientActive(g) ) 
    {
      return c2;
    }

    float x = (float)realizer.getX();
    float y = (float)realizer.getY();

    // The gradient runs from the top-left corner; its end point is weighted by the squared inner
    // height and width, so a wider shadow gets a more vertical gradient.
    return new GradientPaint(
      x,
      y,
      c1,
      x + (((h * h) / lensq) * dim[0]),
      y + (((w * w) / lensq) * dim[1]),
      c2
      );
  }
  
  /**
   * returns a four-part array where:<br/>
   * 0,1: the width, height<br/>
   * 2: the offset (corner radius)<br/>
   * 3: the "indent" (how much are the curves shifted)
   */
  private float[] computeShadowDimensions(NodeRealizer realizer)
  {
    final double o = this.offset;

    final double W = realizer.getWidth();
    final double H = realizer.getHeight();
    
    // Example with offset 3 and a 100x50 node: w = 65, h = 40, corner v = 3, indent i = 2.25. w
    // and h never exceed the node size, v is at most half of w and h, and i at most 0.75 v.
    float w = (float)Math.min( W, Math.max( W * 0.65, o * 2 ) );
    float h = (float)Math.min( H, Math.max( H * 0.80, o * 2 ) );
    
    final float v = (float)Math.min( o, Math.min( w * 0.5, h * 0.5 ) );
    final float i = (float)Math.min( v * 0.75, Math.min( w * 0.4, h * 0.4  ) );
    
    return new float[]{ w,h,v,i };  
  }

  /**
   * Determines whether the shadow is painted or not.
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Sets whether the shadow is painted or not.
   */
  public void setEnabled(final boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * Gets the offset the shadow is painted below and to the right of the node.
   */  
  public double getOffset()
  {
    return offset;
  }

  /**
   * Sets the offset the shadow is painted below and to the right of the node.
   * The default value is <code>3.0d</code>.
   * @param d the new offset
   */
  public void setOffset(final double d)
  {
    // Not validated; the value is used as blur radius, corner arc size and cap on the shadow
    // corner offset.
    offset = d;
  }

  /**
   * Gets the color of the shadow.
   * @return The color of the shadow.
   */
  public Color getColor()
  {
    return color;
  }
  
  /**
   * Sets the color of the shadow.
   * @param color the new color of the shadow.
   */
  public void setColor(final Color color)
  {
    this.color = color;
  }
  
 
  public boolean containsPoint( NodeRealizer r, double x, double y )
  {
    // The hit area is the rounded rectangle over the full node bounds, not the curved silhouette.
    return createShadowShape(r).contains(x, y);
  }
  
  private RoundRectangle2D.Double createShadowShape(NodeRealizer r)
  {
    final double c = this.offset;
    // The offset doubles as both arc width and arc height of the corners.
    return new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), c, c);
  }
  
}

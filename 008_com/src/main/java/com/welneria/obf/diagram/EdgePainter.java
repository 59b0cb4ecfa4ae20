/*
 * Paints a node realizer in two passes, paintBehind and paintOver, both routed through paintWith:
 * invisible realizers are skipped, the graphics color, stroke and paint are saved, the behind pass
 * alone draws the selection highlight, the subclass draws the shape, the state is restored, and
 * then arrows and labels are drawn if the graphics context enables them. The paint helpers pick
 * gradient or plain colors from a render hint on the graphics and darken colors for selected
 * realizers. The saved-state fields are shared per instance, so each save must be matched by its
 * restore.
 */
package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

abstract public class EdgePainter implements GenericNode.Painter
  {
  /**
   * Holds one snapshot written by saveGraphicsState and read by restoreGraphicsState; a second
   * save before the restore overwrites the first snapshot.
   */
  private Color savedColor;
  private Stroke savedStroke;
  private Paint savedPaint;
  /**
   * Each RGB channel is scaled by this factor and truncated to an int, so red 255 becomes 178 (255
   * * 0.7 = 178.5); alpha is left unchanged.
   */
  private static final double DARKEN_FACTOR=0.7;

  public void paintBehind(NodeRealizer realizer, Graphics2D gfx)
    {
    paintWith(realizer,gfx,false);
    }

  protected void saveGraphicsState(Graphics2D gfx)
    {
    savedColor=gfx.getColor();
    savedStroke=gfx.getStroke();
    savedPaint=gfx.getPaint();
    }

  protected void paintHighlight(NodeRealizer realizer, Graphics2D gfx)
    {
    if(isSelected(realizer,gfx))
      {
      realizer.drawSelection(gfx);
      }
    }

  protected void paintLabels(NodeRealizer realizer, Graphics2D gfx)
    {
    if(realizer.getLabelCount()>0)
      {
      realizer.drawLabels(gfx);
      }
    }

  protected void paintArrows(NodeRealizer realizer, Graphics2D gfx)
    {
    realizer.drawArrows(gfx);
    }

  protected void restoreGraphicsState(Graphics2D gfx)
    {
    gfx.setColor(savedColor);
    gfx.setStroke(savedStroke);
    gfx.setPaint(savedPaint);
    }

  /**
   * Returns false and leaves the graphics untouched when there is no fill paint; otherwise the
   * stroke is chosen by the selection state read from the graphics, not by the painting pass.
   */
  protected boolean applyFillPaint(NodeRealizer realizer, Graphics2D gfx)
    {
    Paint fillPaint=getFillPaint(realizer,gfx);
    if(fillPaint!=null)
      {
      gfx.setStroke(getStrokeFor(realizer,isSelected(realizer,gfx)));
      gfx.setPaint(fillPaint);
      return(true);
      }
    return(false);
    }

  /**
   * Transparent realizers never get a line paint, so the caller is told to skip drawing the
   * outline.
   */
  protected boolean applyShapePaint(NodeRealizer realizer, Graphics2D gfx)
    {
    if(!realizer.isTransparent())
      {
      Paint linePaint=getLinePaint(realizer,gfx);
      if(linePaint!=null)
        {
        gfx.setPaint(linePaint);
        return(true);
        }
      }
    return(false);
    }

  protected Color getFillColor(NodeRealizer realizer, boolean includeSelection)
    {
    return(realizer.getFill());
    }

  protected Stroke getStrokeFor(NodeRealizer realizer, boolean includeSelection)
    {
    return(realizer.getStroke());
    }

  /**
   * Returns the plain fill color, so with gradients enabled the fill matches the non-gradient fill
   * unless a subclass overrides this.
   */
  protected Paint getPaint(NodeRealizer realizer, boolean includeSelection)
    {
    return(getFillColor(realizer,includeSelection));
    }

  protected Color darken(Color color)
    {
    return(new Color(
        Math.max((int)(color.getRed()*DARKEN_FACTOR),0),
        Math.max((int)(color.getGreen()*DARKEN_FACTOR),0),
        Math.max((int)(color.getBlue()*DARKEN_FACTOR),0),
        color.getAlpha()));
    }

  protected Color getLineColor(NodeRealizer realizer, boolean includeSelection)
    {
    Color color=realizer.getLineColor();
    if(color!=null)
      {
      return(includeSelection ? darken(color) : color);
      }
    else
      {
      return(null);
      }
    }

  /**
   * Builds a horizontal cyclic gradient at the realizer's gradient y, from x plus a third of the
   * width to x plus the full width; with x 10 and width 100 it runs from 43 to 110. Without an end
   * color the plain line color is used, and without a line color the result is null.
   */
  protected Paint getGradientPaint(NodeRealizer realizer, boolean includeSelection)
    {
    Color color1=getLineColor(realizer,includeSelection);
    if(color1!=null)
      {
      Color color2=getGradientEndColor(realizer,includeSelection);
      if(color2!=null)
        {
        return(new GradientPaint(
            (float)(realizer.getGradientX()+realizer.getGradientWidth()*0.33),
            (float)(realizer.getGradientY()),
            color1,
            (float)(realizer.getGradientX()+realizer.getGradientWidth()),
            (float)(realizer.getGradientY()),
            color2,
            true));
        }
      else
        {
        return(color1);
        }
      }
    else
      {
      return(null);
      }
    }

  protected Color getGradientEndColor(NodeRealizer realizer, boolean includeSelection)
    {
    Color color=realizer.getGradientColor();
    if(color!=null)
      {
      return(includeSelection ? darken(color) : color);
      }
    else
      {
      return(null);
      }
    }

  protected abstract void paintShape(NodeRealizer realizer, Graphics2D gfx, boolean includeSelection);
  
  public void paintOver(NodeRealizer realizer, Graphics2D gfx)
    {
    paintWith(realizer,gfx,true);
    }

  private void paintWith(NodeRealizer realizer, Graphics2D gfx, boolean includeSelection)
    {
    if(!realizer.isVisible())
      {
      return;
      }
    // Saving comes after the visibility check, so the early return needs no restore.
    saveGraphicsState(gfx);
    try
      {
      if(!includeSelection)
        {
        paintHighlight(realizer,gfx);
        }
      paintShape(realizer,gfx,includeSelection);
      }
    finally
      {
      // Restoring in finally means arrows and labels are drawn with the caller's original color,
      // stroke and paint even if paintShape throws.
      restoreGraphicsState(gfx);
      }
    //paint arrows with original state and after restoring to gfx state at the beginning
    if(shouldPaintArrows(gfx,includeSelection))
      {
      paintArrows(realizer,gfx);
      }

    //paint labels with original state and after restoring to gfx state at the beginning
    if(shouldPaintLabels(gfx,includeSelection))
      {
      paintLabels(realizer,gfx);
      }
    }

  Paint getLinePaint(NodeRealizer realizer, Graphics2D gfx)
    {
    // Selection is read from the graphics context here, independent of whether the behind or over
    // pass is running.
    boolean includeSelection=isSelected(realizer,gfx);
    return(
        isGradientActive(gfx) ?
            getGradientPaint(realizer,includeSelection) :
            getLineColor(realizer,includeSelection));
    }

  Paint getFillPaint(NodeRealizer realizer, Graphics2D gfx)
    {
    boolean includeSelection=isSelected(realizer,gfx);
    return(
        isGradientActive(gfx) ?
            getPaint(realizer,includeSelection) :
            getFillColor(realizer,includeSelection));
    }

  /**
   * These helpers only delegate, so gradient, selection, label and arrow decisions all travel with
   * the Graphics2D passed in.
   */
  static boolean isGradientActive(Graphics2D g)
    {
    return(RenderHints.isGradientEnabled(g));
    }

  static boolean isSelected(NodeRealizer realizer, Graphics2D gfx)
    {
    return(NodeRealizer.isSelectedFor(realizer,gfx));
    }

  static boolean shouldPaintLabels(Graphics2D gfx, boolean includeSelection)
    {
    return(NodeRealizer.labelsEnabled(gfx,includeSelection));
    }

  static boolean shouldPaintArrows(Graphics2D gfx, boolean includeSelection)
    {
    return(NodeRealizer.arrowsEnabled(gfx,includeSelection));
    }
  }

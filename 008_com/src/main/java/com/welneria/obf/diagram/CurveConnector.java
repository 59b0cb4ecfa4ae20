/*
 * Draws an edge as one quadratic curve between its source and target ports, shaped by a single
 * handle that stays on the curve's apex. updateGeometry places that handle off the chord midpoint,
 * according to mode, either at a fixed distance (height) or at a distance proportional to chord
 * length (ratio). dragHandle turns a moved handle back into a height or ratio, and buildOutline
 * recomputes the geometry and then flattens the curve into outline. Only mode, ratio and height
 * are persisted.
 */
package com.welneria.obf.diagram;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.welneria.obf.gui.io.CorruptDataException;

public class CurveConnector extends AbstractEdge
{
   // geometry
   private float startX, startY, endX, endY;
   
   /**
    * Cached by updateGeometry. In both modes ratio is four times the offset-to-span factor.
    */
   private float ratio, height, midX, midY, deltaX, deltaY, offsetY, offsetX, controlX, controlY;
   private byte mode;
   /**
    * Sole handle; updateGeometry overwrites its position.
    */
   Bend controlPoint;
   
   public static final byte MODE_FIXED_HEIGHT = 0;
   public static final byte MODE_FIXED_RATIO = 1;
   
   public CurveConnector(){ this( MODE_FIXED_RATIO ); }
   public CurveConnector( byte mode )
   {
      initDefaults();
      this.mode = mode;
   }
   
   /**
    * Cached coordinates are copied only when the other curve reports one segment. Edges that are
    * not curves get the defaults: fixed ratio, ratio 1, height 30.
    */
   public CurveConnector( AbstractEdge e )
   {
      super(e);
      
      if (e instanceof CurveConnector)
      {
         CurveConnector link2 = (CurveConnector)e;
         mode = link2.getMode();
         ratio = link2.getRatio();
         height = link2.getHeight();
         if (link2.getSegmentCount() == 1)
         {
            controlPoint = new Bend( this, link2.controlPoint.getX(), link2.controlPoint.getY() );

            startX = link2.startX;
            endX = link2.endX;
            startY = link2.startY;
            endY = link2.endY;
            midX = link2.midX;
            midY = link2.midY;
            deltaX = link2.deltaX;
            deltaY = link2.deltaY;
            offsetX = link2.offsetX;
            offsetY = link2.offsetY;
            controlX = link2.controlX;
            controlY = link2.controlY;
         }
         else
            controlPoint = new Bend( this, 0, 0 );
         
         handles.clear();
         handles.add( controlPoint );
      }
      else
         initDefaults();
   }
   
   public AbstractEdge createCopy( AbstractEdge e ){ return new CurveConnector( e ) ; }
   @Override
   public void adjustSegments(){}
   
   private void initDefaults()
   {      
      ratio = 1;
      height = 30;
      
      controlPoint = new Bend( this, 0, 0 );      
      handles.clear();
      handles.add( controlPoint );
      
      mode = MODE_FIXED_RATIO;
   }
   
   /**
    * Recomputes only on a real mode change, using the stored parameter of the new mode.
    */
   public void setMode( byte mode )
   {
      if (this.mode != mode)
      {
         this.mode = mode;
         updateGeometry();
         notifyChanged();
      }
   }
   public byte getMode(){ return mode; }
   public float getRatio(){ return ratio; }
   /**
    * These setters do not recompute; the next buildOutline applies the value.
    */
   public void setRatio( float r )
   {
      ratio = r;
      notifyChanged();
   }
   public void setHeight( float h )
   {
      height = h;
      notifyChanged();
   }
   public float getHeight(){ return height; }

   /**
    * Handle lookup and connection are no-ops for this edge type.
    */
   @Override
   public Bend findHandleAt( double x, double y, Bend previous, int direction ){ return null; }

   @Override
   public void connectHandles( Bend fromHandle, Bend toHandle, int direction ){ }

   @Override
   public Bend handleAt( double idx, double dist ){ return null; }
   @Override
   public Bend handleFor( Bend handle ){ return null; }
   
   @Override
   public int getPointCount(){ return 1; }
   
   /**
    * x and y are ignored: controlPoint must already be moved, and its distance from the chord
    * becomes the new height or ratio.
    */
   @Override
   public void dragHandle( Bend handle, double x, double y )
   {
      if (!handle.isMovable())
         return;
      
      if (getTargetFlags().isEmpty() || getSourceFlags().isEmpty()) return;
      
      double dist = Line2D.ptLineDist( startX, startY, endX, endY, controlPoint.getX(), controlPoint.getY() );
      // A zero-length chord makes ptLineDist return NaN, so the distance to the start point is
      // used instead.
      if (Double.isNaN( dist ))
         dist = (float)Math.sqrt( (startX - controlPoint.getX()) * (startX - controlPoint.getX()) +
            (startY - controlPoint.getY()) * (startY - controlPoint.getY()) );
      
      // cc (-1, 0 or 1) gives the side of the chord and so the sign. Chord (0,0)-(100,0) with the
      // handle at (50,-25): dist 25 and cc 1, giving ratio 4*25/100 = 1 or height 25.
      int cc = Line2D.relativeCCW( startX, startY, endX, endY, controlPoint.getX(), controlPoint.getY() );
      double span = (float)Math.sqrt( deltaX * deltaX + deltaY * deltaY );
      switch (mode)
      {
         case MODE_FIXED_HEIGHT:
            if (cc != 0) height = cc * (float)dist; else
               height = (float)dist;
            updateGeometry();
            break;

         case MODE_FIXED_RATIO:
            // A zero-length chord leaves ratio unchanged.
            if (span > 0)
               ratio = cc * (float)(4 * dist / span);
            updateGeometry();
            break;

         default:
            updateGeometry();
            break;
      }
   }   
   
   /**
    * Leaves the cache as it is when there is no graph or layout. The offset runs along the
    * perpendicular (deltaY, -deltaX).
    */
   private void updateGeometry()
   {
      if (getGraph()==null || getGraph().getLayout()==null)
         return;
      
      Flags sf = getSourceFlags();
      Flags df = getTargetFlags();
      Port p1 = getSourcePort();
      Port p2 = getTargetPort();
      
      startX = (float)p1.getScreenX( sf );
      startY = (float)p1.getScreenY( sf );
      
      endX = (float)p2.getScreenX( df );
      endY = (float)p2.getScreenY( df );
      
      deltaX = endX-startX;
      deltaY = endY-startY;
      midX = startX + deltaX / 2;
      midY = startY + deltaY / 2;
      
      switch (mode)
      {
         case MODE_FIXED_HEIGHT:

            double span = Math.sqrt( deltaX * deltaX + deltaY * deltaY );

            // Height 30, chord (0,0)-(100,0): factor 0.3, offset (0,-30), stored ratio 1.2, which
            // fixed-ratio mode maps back to the same offset.
            if (span > 0)
            {
               ratio = (float)(height/span);
               offsetX = ratio * deltaY;
               offsetY = ratio * -deltaX;
               ratio*=4;
               
               if (Flags.ENABLED)
                  offsetX = offsetY = 0;
            }
            else
               offsetX = offsetY = 0;
            break;

         // Ratio 1, chord (0,0)-(100,0): offset (0,-25) and height 25, with height signed like
         // ratio.
         case MODE_FIXED_RATIO:
            offsetX = ratio * deltaY / 4;
            offsetY = ratio * -deltaX / 4;
            height = (float)Math.sqrt( offsetX * offsetX + offsetY * offsetY );
            if (ratio < 0)
               height = -height;
            break;
      }
      
      controlPoint.x = midX + offsetX;
      controlPoint.y = midY + offsetY;
      
      // The control point is twice the offset from the midpoint, because a quadratic Bézier at
      // t=0.5 lies halfway between the chord midpoint and the control point. This keeps the handle
      // on the curve: handle (50,-25), control (50,-50).
      controlX = (float)(controlPoint.getX() + offsetX );
      controlY = (float)(controlPoint.getY() + offsetY );
   }
   
   
   /**
    * Flattens the curve (flatness 1) into outline, then passes it with a fresh empty path to
    * PathGeometry.createOutline and returns that result.
    */
   @Override
   protected byte buildOutline( Point2D p1, Point2D p2 )
   {
      updateGeometry();
         
      GeneralPath gp = new GeneralPath( GeneralPath.WIND_NON_ZERO, 5 );
      gp.moveTo( startX, startY );
      gp.quadTo( controlX, controlY, endX, endY );
      
      PathIterator pi = gp.getPathIterator( null, 1 );
   
      float[] f = Scratch.getInstance().scratchFloats;
      pi.currentSegment( f );
      pi.next();
      
      outline.reset();
      outline.moveTo( f[0], f[1] );

      while (!pi.isDone())
      {
         pi.currentSegment( f );
         pi.next();
         outline.lineTo( f[0], f[1] );
      }
      
      GeneralPath old = outline;
      outline = new GeneralPath( GeneralPath.WIND_NON_ZERO, getSegmentCount() + 4 );
      
      return PathGeometry.createOutline( this, old, outline, p1, p2 );
   }
   
   
   /**
    * Maps each mode byte to a display label; a new map is built on every call.
    */
   public static Map getModeNames()
   {
      Map m = new HashMap( 5 );
      m.put( new Byte( MODE_FIXED_RATIO ), "Fixed Ratio" );
      m.put( new Byte( MODE_FIXED_HEIGHT ), "Fixed Height" );
      return m;
   }
   
   /**
    * Writes version byte 1, then the superclass state, mode, ratio and height; readState reads
    * them in the same order.
    */
   @Override
   public void writeState( ObjectOutputStream out ) throws IOException 
   { 
      out.writeByte( 1 );
      super.writeState( out );
      
      out.writeByte( mode );
      out.writeFloat( ratio );
      out.writeFloat( height );
   }
   
   @Override
   public void readState( ObjectInputStream in ) throws IOException, ClassNotFoundException
   { 
      switch (in.readByte())
      {
         case 0:
         {
            // Version 0 carries one extra byte before the superclass state.
            in.readByte(); // skipped

            super.readState( in );
            byte mode = in.readByte();
            ratio = in.readFloat();
            height = in.readFloat();
            // setMode skips a mode equal to the current one, so geometry and notification are
            // redone here.
            setMode( mode );
            updateGeometry();
            notifyChanged();
            break;
         }
            
         case 1:
         {
            super.readState( in );
            byte mode = in.readByte();
            ratio = in.readFloat();
            height = in.readFloat();
            setMode( mode );
            updateGeometry();
            notifyChanged();
            break;
         }
         
         default:
            throw new CorruptDataException();
      }
   }
}

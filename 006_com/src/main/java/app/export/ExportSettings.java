package app.export;

import app.layout3.Canvas;
import app.layout3.Graph;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

/**
 * Encapsulates several variables used
 * for doing appropriate size settings to export the graph to.
 * This class offers a more convenient way of simply setting
 * the export graphics properties.
 */
public class ExportSettings {
	
	/** 
	 * constant that signals the width and height are to be obtained from the graph
	 */
	public static byte SOURCE_GRAPH = 0;
	
	/** 
	 * constant that signals the width and height are to be obtained from the view
	 */
	public static byte SOURCE_VIEW = 1;
	
	/** 
	 * constant that signals that the aspect ratio is not to be fixed
	 */
	public static byte ASPECT_FREE = 0;
	/** 
	 * constant that signals to keep the aspect ratio fixed by adjusting height 
	 */
	public static byte ASPECT_FIXED_WIDTH = 1;
	/** 
	 * constant that signals to keep the aspect ratio fixed by adjusting width 
	 */
	public static byte ASPECT_FIXED_HEIGHT = 2;
	
	private byte sizeSource = SOURCE_GRAPH;
	private byte aspectMode = ASPECT_FREE;
	
	private int width = 500;
	private int height = 500;
	private int margin = 15;
	private Graph graph;
	private Canvas view;
	private double scale = 1;
	
	/**
	 * Applies this settings object to an existing
	 * <code>Canvas</code>. This method uses
	 * the current state of <code>view</code>
	 * when it's required.
	 */
	public void applyToView( Canvas view ){
		double width = this.getWidth();
		double height = this.getHeight();
		Point viewPos = view.getViewPosition();
		double zoom = 1;
		
		if( this.getSizeSource() == SOURCE_GRAPH ){
			Rectangle2D rect = this.getGraph().getBounds().getBounds2D();
			// The margin is given in output pixels; dividing by scale keeps it that many pixels
			// after scaling, e.g. 15 at scale 2 is 7.5 graph units.
			double margin = this.getMargin() / this.scale;
			rect.setFrame( 
					rect.getX() - margin,
					rect.getY() - margin,
					rect.getWidth() + 2*margin,
					rect.getHeight() + 2*margin );
			
			if( this.getAspectMode() == ASPECT_FIXED_HEIGHT ){
				// Keeps the requested height and derives width from the bounds ratio, e.g. height
				// 500 over 200x100 bounds gives width 1000.
				width = height * rect.getWidth() / rect.getHeight();
			} else if( this.getAspectMode() == ASPECT_FIXED_WIDTH ){
				height = width * rect.getHeight() / rect.getWidth();
			} else {
				width = rect.getWidth();
				height = rect.getHeight();
			}
			
			// Zoom maps the padded bounds onto the output width; in free mode it stays 1.
			zoom = width / rect.getWidth();
			// Truncating to int can move the origin by up to one unit toward zero.
			viewPos = new Point( (int)rect.getX(), (int)rect.getY() );
		} else if( this.getSizeSource() == SOURCE_VIEW ){
			Canvas myView = this.getView();
			Dimension size = myView.getContentSize();
			
			if( this.getAspectMode() == ASPECT_FIXED_HEIGHT ){
				width = height * size.getWidth() / size.getHeight();
			} else if( this.getAspectMode() == ASPECT_FIXED_WIDTH ){
				height = width * size.getHeight() / size.getWidth();
			} else {
				width = size.getWidth();
				height = size.getHeight();
			}
			
			viewPos = myView.getViewPosition();
			// Rescales the view's own zoom by how much the output width differs from its content
			// width.
			zoom = width * myView.getZoom() / size.getWidth();
		}
		
		// Scale applies last, after aspect fitting, so the output is unscaledSize * scale and zoom
		// is multiplied to match.
		width *= this.scale;
		height *= this.scale;
		
		view.setZoom( zoom * this.scale );
		// Fractional sizes are truncated, e.g. 333.7 becomes 333.
		view.setSize( (int)width, (int)height );
		view.setViewPoint( viewPos.x, viewPos.y );
	}
	
	/**
	 * Sets the scale to be used when exporting. The final
	 * image size is <code>unscaledSize * scale</code>.
	 * @param scale the new scale to be used
	 */
	public void setScale( double scale ){
		if( scale <= 0.0 ){
			throw new IllegalArgumentException("Scale must be positive!");
		}
		this.scale = scale;
	}
	
	/**
	 * Gets the scale factor specified by {@link #setScale(double)}.
	 * Defaults to <code>1.0</code>
	 */
	public double getScale(){
		return this.scale;
	}
	
	/**
	 * Sets the margin to be applied to the relevant bounds when
	 * {@link #SOURCE_GRAPH} is set.
	 */
	public void setMargin( int margin ){
		this.margin = margin;
	}
	
	/**
	 * Gets the margin specified by {@link #setMargin(int)}. Defaults
	 * to <code>15</code>
	 */
	public int getMargin() {
		return this.margin;
	}
	
	/**
	 * Sets the source for the size of the image. 
	 * Valid values are either {@link #SOURCE_GRAPH} or
	 * {@link #SOURCE_VIEW}.
	 */
	public void setSizeSource( byte sizeSource ){
		this.sizeSource = sizeSource;
	}
	
	/**
	 * Gets the source of the size of the image.
	 * Value is either {@link #SOURCE_GRAPH} or
	 * {@link #SOURCE_VIEW}.
	 */
	public byte getSizeSource(){
		return this.sizeSource;
	}
	
	/**
	 * Specifies how to handle the height width ratio.
	 * Valid values are {@link #ASPECT_FREE}, {@link #ASPECT_FIXED_HEIGHT}
	 * or {@link #ASPECT_FIXED_WIDTH}. the parameter which
	 * is not fixed to stay the same as in the source
	 * is adapted automatically before write.
	 * defaults to {@link #ASPECT_FREE}.
	 */
	public void setAspectMode( byte aspectMode ){
		this.aspectMode = aspectMode;
	}
	
	/**
	 * Gets the value specified by {@link #setAspectMode(byte)}.
	 * Defaults to {@link #ASPECT_FREE}.
	 */
	public byte getAspectMode(){
		return this.aspectMode;
	}
	
	/**
	 * Sets the width for the new graphics. The given
	 * value is used if {@link #ASPECT_FIXED_WIDTH} is set.
	 * @param width must be >= 1!
	 */
	public void setWidth( int width ){
		if( width < 1 ){
			throw new IllegalArgumentException("Width must be positive!");
		}
		this.width = width;
	}
	
	/**
	 * Gets the value specified by {@link #setWidth(int)}.
	 * Defaults to <code>500</code>
	 */
	public int getWidth(){
		return this.width;
	}
	
	/**
	 * Sets the height for the new graphics. The given
	 * value is used if {@link #ASPECT_FIXED_HEIGHT} is set.
	 * @param height must be >= 1!
	 */
	public void setHeight( int height ){
		if( height < 1 ){
			throw new IllegalArgumentException("Height must be positive!");
		}
		this.height = height;
	}
	
	/**
	 * Gets the value specified with {@link #setHeight(int)}.
	 * Defaults to <code>500</code>
	 */
	public int getHeight(){
		return this.height;
	}
	
	/**
	 * Sets the view for this settings when
	 * a <code>Canvas</code> is needed but
	 * none is automatically provided.
	 */
	public void setView( Canvas view ){
		this.view = view;
	}
	
	/**
	 * Sets the graph for this object if none
	 * is available from environment.
	 */
	public void setGraph( Graph graph ){
		this.graph = graph;
	}
	
	/**
	 * Gets the graph specified with {@link #setGraph(Graph)}.
	 * Defaults to <code>null</code>
	 */
	public Graph getGraph(){
		return this.graph;
	}
	
	/**
	 * Gets the view for this settings.
	 */
	public Canvas getView(){
		return this.view;
	}
}

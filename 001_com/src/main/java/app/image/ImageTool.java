package app.image;

import a.j.bn;
import a.j.gt;

import java.awt.Graphics2D;
import java.net.URL;

/**
 * A {@link a.j.d} implementation that paints items with an {@link ImageSource}.
 */
public class ImageTool extends a.j.d implements bn.c {

	/** The image source of this image tool. */
	private ImageSource source;
	/** Set to true if image hit testing is locked to the bitmap image. */
	private boolean locked;

	/**
	 * Construct a new {@link ImageTool} for the given image location.
	 *
	 * @param imgLoc The location of the image.
	 */
	public ImageTool(URL imgLoc) {
		source = new ImageSource(imgLoc);
	}

	/**
	 * Construct a new {@link ImageTool} for the image source.
	 *
	 * @param source The source of image to be rendered.
	 */
	public ImageTool(ImageSource source) {
		this.source = source;
	}

	/**
	 * Draws the image.
	 *
	 * @see a.j.d#a(gt,
	 * Graphics2D, boolean)
	 */
	@Override
	protected void a(gt item, Graphics2D g2, boolean justDrawIt) {
		// Items for which F() is false are left unpainted; justDrawIt is not consulted.
		if (item.F()) {
			source.paint(g2, item.an_(), item.d(), item.ao_(), item.ap_());
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean a(gt ls, double x, double y) {
		if (isLocked() && source.isLoaded()) {
			// Locked bitmap testing applies only once the source is loaded.
			return source.containsPoint(x, y, ls.an_(), ls.d(), ls.ao_(), ls.ap_());
		}
		double ax = ls.an_();
		double ay = ls.d();
		// Edges are inclusive, so a point exactly on the right or bottom border hits.
		return x >= ax && x <= ax + ls.ao_() && y >= ay && y <= ay + ls.ap_();
	}

	/** @return The source of this image. */
	public ImageSource getSource() {
		return source;
	}

	/**
	 * Sets the source.
	 *
	 * @param source New image source.
	 */
	public void setSource(ImageSource source) {
		this.source = source;
	}

	/** @return Forces the use of the image's bitmap for hit testing if true. */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Makes all image hit testing use the bitmap image.
	 *
	 * @param locked True to force image hit testing to use the bitmap instead of the bounds.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}

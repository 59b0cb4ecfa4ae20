/*
 * Forwards painting and bounds to a swappable Boundable delegate; with none set it paints nothing
 * and reports an empty rectangle.
 */
package app.sort;

import app.layout3.Boundable;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class PreviewHolder implements Boundable {
	private Boundable delegate;
		
	public Boundable getDelegate () {
		return delegate;
	}

	public void setDelegate (Boundable delegate) {
		this.delegate = delegate;
	}

	public void paint(Graphics2D g) {
		if (delegate != null) {
			delegate.paint(g);
    }
	}
	
	public Rectangle getBounds() {
		return (delegate != null ? delegate.getBounds()
				: new Rectangle());
	}
}

/*
 * Wraps another AbstractFieldEditor. calculate forwards to the inner editor, then smooths the
 * filled path with ConnectorRouter.smoothPath and returns the inner result unchanged.
 */
package app.layout3;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class DelegatingPathCalculator implements AbstractFieldEditor {
	private AbstractFieldEditor inner;

	public DelegatingPathCalculator(AbstractFieldEditor calculator) {
		inner = calculator;
	}

	public AbstractFieldEditor getInner() {
		return inner;
	}
	public void setInner(AbstractFieldEditor calculator) {
		this.inner = calculator;
	}

	public byte calculate(EdgeRealizer edge, GroupingFeature segment, GeneralPath path, Point2D p1, Point2D p2) {
		if (inner != null) {
			byte b = inner.calculate(edge, segment, path, p1, p2);
			// Smoothing runs after the inner editor has written path, so it sees the complete
			// path.
			ConnectorRouter.smoothPath(edge, path);
			return b;
		}
		throw new IllegalStateException("Inner PathCalculator is null.");
	}
}

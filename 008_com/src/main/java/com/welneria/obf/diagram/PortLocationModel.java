package com.welneria.obf.diagram;

import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graphml.input.DeserializationContext;
import com.welneria.obf.graphml.input.ElementHandler;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphlib.io.graphml.output.ElementWriter;
import com.welneria.obf.graphlib.io.graphml.output.SerializationContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PortLocationModel implements PortModel {

	/**
	 * Model parameter policy: a point is mapped to the nearest of nine
	 * discrete candidates (the center, the side centers and the corners of
	 * the node).
	 */
	public static final byte DISCRETE = 1;

	/**
	 * Model parameter policy: a point is moved onto the nearest side of the
	 * node bounds.
	 */
	public static final byte BOUNDARY = 2;

	/**
	 * Model parameter policy: like <code>BOUNDARY</code>, but a point that is
	 * closer to the node center than to its boundary point is mapped to the
	 * center.
	 */
	public static final byte BOUNDARY_CENTER = 3;

	/**
	 * Model parameter policy: a point is clamped to the node bounds, so it
	 * may lie inside the node or on its boundary.
	 */
	public static final byte BOUNDARY_INSIDE = 4;

	/**
	 * Model parameter policy: This port model allows for unrestricted placement
	 * of port candidates.
	 */
	public static final byte FREE = 5;

	/**
	 * INSTANCE must be declared before the parameter constants below, because static fields
	 * initialize in order and each one calls createParameter on it.
	 */
	private static final PortLocationModel INSTANCE = new PortLocationModel();

	/**
	 * Handles specifying ports directly at the center of node
	 */
	public static final ModelParameter CENTER = INSTANCE
			.createParameter(new Point2(0d, 0d));

	/**
	 * Handles specifying ports directly at the western edge of node
	 */
	public static final ModelParameter WEST = INSTANCE
			.createParameter(new Point2(-.5d, 0d));

	/**
	 * Handles specifying ports directly at the eastern edge of node
	 */
	public static final ModelParameter EAST = INSTANCE
			.createParameter(new Point2(.5d, 0d));

	/**
	 * Handles specifying ports directly at the northern edge of node
	 */
	public static final ModelParameter NORTH = INSTANCE
			.createParameter(new Point2(0d, -.5d));

	/**
	 * Handles specifying ports directly at the southern edge of node
	 */
	public static final ModelParameter SOUTH = INSTANCE
			.createParameter(new Point2(0d, .5d));

	/**
	 * Handles specifying ports directly at the northern-western corner of node
	 */
	public static final ModelParameter NORTH_WEST = INSTANCE
			.createParameter(new Point2(-.5d, -.5d));

	/**
	 * Handles specifying ports directly at the northern-eastern corner of node
	 */
	public static final ModelParameter NORTH_EAST = INSTANCE
			.createParameter(new Point2(.5d, -.5d));

	/**
	 * Handles specifying ports directly at the southern-eastern corner of node
	 */
	public static final ModelParameter SOUTH_EAST = INSTANCE
			.createParameter(new Point2(.5d, .5d));

	/**
	 * Handles specifying ports directly at the southern-western corner of node
	 */
	public static final ModelParameter SOUTH_WEST = INSTANCE
			.createParameter(new Point2(-.5d, .5d));

	/**
	 * Epsilon value used for boundary double comparisons.
	 */
	private static final double EPSILON = 1e-8d;

	/**
	 * Always one of the five policy constants, since the constructor sets FREE and setPolicy
	 * rejects every other value.
	 */
	private byte policy;

	/**
	 * Creates a new PortLocationModel instance and initializes the
	 * <code>policy</code> property to <code>FREE</code>.
	 */
	public PortLocationModel() {
		this.policy = FREE;
	}

	/**
	 * Returns one of the policies <code>DISCRETE</code>,
	 * <code>BOUNDARY</code>, <code>BOUNDARY_CENTER</code>,
	 * <code>BOUNDARY_INSIDE</code>, or <code>FREE</code> which determine how a
	 * point is accepted as model parameter.
	 * <p>
	 * The default policy for newly created instances is <code>FREE</code>.
	 * </p>
	 * 
	 * @return the policy used to determine a suitable model parameter for a
	 *         given point.
	 */
	public byte getPolicy() {
		return policy;
	}

	/**
	 * Specifies how a point is translated to a model parameter. Supported
	 * policies are <code>DISCRETE</code>, <code>BOUNDARY</code>,
	 * <code>BOUNDARY_CENTER</code>, <code>BOUNDARY_INSIDE</code>, or
	 * <code>FREE</code>.
	 * 
	 * @param b
	 *            the policy used to determine a suitable model parameter for a
	 *            given point.
	 */
	public void setPolicy(final byte b) {
		// Values outside the five constants are refused here, so the default branch in
		// getModelParameter is not reachable through this setter.
		switch (b) {
		case DISCRETE:
		case BOUNDARY:
		case BOUNDARY_CENTER:
		case BOUNDARY_INSIDE:
		case FREE:
			this.policy = b;
			return;
		default:
			throw new IllegalArgumentException("Invalid policy: " + b);
		}
	}

	/**
	 * Ratios are relative to the node center (getX/getY) and scaled by its size, e.g. center x 50,
	 * width 100 and ratioX 0.5 give x 100.
	 */
	public Point2 getPortPoint(NodePort port, ModelParameter param) {
		final ScaledPortLocationParameter scaledParam = castParameter(param);
		NodeRealizer realizer = port.getOwner();
		return new Point2(
				realizer.getX() + scaledParam.ratioX * realizer.getWidth(),
				realizer.getY() + scaledParam.ratioY * realizer.getHeight());
	}

	public ModelParameter getModelParameter(NodeRealizer realizer, Point2 p) {
		switch (getPolicy()) {
		case DISCRETE:
			return getDiscreteParameter(realizer, p);
		case BOUNDARY:
			return getBoundaryParameter(realizer, p);
		case BOUNDARY_CENTER:
			return getBoundaryCenterParameter(realizer, p);
		case BOUNDARY_INSIDE:
			return getBoundaryInsideParameter(realizer, p);
		case FREE:
			return getFreeParameter(realizer, p);
		default:
			throw new IllegalStateException("Invalid policy: " + getPolicy());
		}
	}

	/**
	 * Without a realizer this policy falls back to the north-west corner, while the other policies
	 * fall back to the center.
	 */
	private ModelParameter getBoundaryParameter(NodeRealizer realizer, Point2 p) {
		if (realizer == null) {
			return copyParameter(NORTH_WEST);
		} else {
			return getFreeParameter(realizer, snapToBoundary(realizer, p, false));
		}
	}

	private ModelParameter getBoundaryCenterParameter(NodeRealizer realizer,
			Point2 p) {
		if (realizer == null) {
			return copyParameter(CENTER);
		} else {
			Point2 snapPoint = snapToBoundary(realizer, p, false);
			// If the point is farther from its boundary projection than from the node center, it
			// is taken as the center instead.
			if (squaredDistance(p, snapPoint) > squaredDistance(p, new Point2(
					realizer.getX(), realizer.getY()))) {
				return copyParameter(CENTER);
			} else {
				return getFreeParameter(realizer, snapPoint);
			}
		}
	}

	private ModelParameter getBoundaryInsideParameter(NodeRealizer realizer,
			Point2 p) {
		if (realizer == null) {
			return copyParameter(CENTER);
		} else {
			return getFreeParameter(realizer, snapToBoundary(realizer, p, true));
		}
	}

	/**
	 * First clamps the point into the bounds. With inside set, that clamped point is the result.
	 * Otherwise it is moved onto one side.
	 */
	private static Point2 snapToBoundary(final NodeRealizer realizer, Point2 p,
			boolean inside) {
		final double minX = realizer.getMinX();
		final double minY = realizer.getMinY();
		final double width = realizer.getWidth();
		final double height = realizer.getHeight();

		double x = p.getX();
		if (x < minX) {
			x = minX;
		} else if (x > minX + width) {
			x = minX + width;
		}
		double y = p.getY();
		if (y < minY) {
			y = minY;
		} else if (y > minY + height) {
			y = minY + height;
		}

		if (inside) {
			return new Point2(x, y);
		}

		// snap to the boundary
		double dx = x - realizer.getX();
		double dy = y - realizer.getY();

		// Within EPSILON the clamped point already counts as lying on a side, so rounding does not
		// push it to the opposite side.
		final boolean onVBorder = Math.abs(Math.abs(dx) - width * .5d) < EPSILON;
		final boolean onHBorder = Math.abs(Math.abs(dy) - height * .5d) < EPSILON;
		// The sign of the offset from the center picks the side; a zero offset picks the min side.
		final double snapX = dx > 0 ? minX + width : minX;
		final double snapY = dy > 0 ? minY + height : minY;
		if (onVBorder || onHBorder) {
			if (onVBorder && onHBorder) {
				return new Point2(snapX, snapY);
			} else if (onVBorder) {
				return new Point2(snapX, y);
			} else {
				return new Point2(x, snapY);
			}
		} else {
			// Each side of the comparison is twice the gap to the nearer vertical or horizontal
			// side, and the smaller gap wins, e.g. width 100, height 40, dx 40, dy 5 gives 20
			// against 30, so x snaps.
			if (width - 2d * Math.abs(dx) < height - 2d * Math.abs(dy)) {
				return new Point2(snapX, y);
			} else {
				return new Point2(x, snapY);
			}
		}
	}

	/**
	 * Picks the nearest of the nine fixed ratios and returns a fresh parameter owned by this
	 * model.
	 */
	private ModelParameter getDiscreteParameter(final NodeRealizer realizer,
			Point2 p) {

		if (realizer == null) {
			return copyParameter(CENTER);
		}

		final double minX = realizer.getX();
		final double width = realizer.getWidth();
		final double minY = realizer.getY();
		final double height = realizer.getHeight();

		final ScaledPortLocationParameter[] candidates = {
				castParameter(CENTER), castParameter(WEST),
				castParameter(EAST), castParameter(NORTH),
				castParameter(SOUTH), castParameter(NORTH_WEST),
				castParameter(NORTH_EAST), castParameter(SOUTH_EAST),
				castParameter(SOUTH_WEST) };

		double min = Double.POSITIVE_INFINITY;
		int minIndex = -1;
		for (int i = 0; i < candidates.length; i++) {
			final ScaledPortLocationParameter param = candidates[i];
			Point2 pWorld = new Point2(minX + param.ratioX * width, minY
					+ param.ratioY * height);
			double sqd = squaredDistance(pWorld, p);
			// The comparison is strict, so on a tie the earlier candidate wins, with the center
			// first.
			if (min > sqd) {
				min = sqd;
				minIndex = i;
			}
		}

		return new ScaledPortLocationParameter(this,
				candidates[minIndex].ratioX, candidates[minIndex].ratioY);
	}

	private static double squaredDistance(Point2 p1, Point2 p2) {
		double dx = p1.getX() - p2.getX();
		double dy = p1.getY() - p2.getY();
		return dx * dx + dy * dy;
	}

	/**
	 * Converts a world point to center-relative ratios, e.g. minX 0, width 100 and x 75 give
	 * ratioX 0.25. A zero or negative size gives ratio 0 on that axis.
	 */
	private ModelParameter getFreeParameter(final NodeRealizer realizer,
			final Point2 p) {
		if (realizer == null) {
			return copyParameter(CENTER);
		} else {
			double rx, ry;

			final double minX = realizer.getMinX();
			final double width = realizer.getWidth();
			rx = width > 0 ? (p.getX() - minX - .5d * width) / width : 0d;
			final double minY = realizer.getMinY();
			final double height = realizer.getHeight();
			ry = height > 0 ? (p.getY() - minY - .5d * height) / height : 0d;

			// An exact center result reuses the CENTER ratios.
			if (rx == 0d && ry == 0d) {
				return copyParameter(CENTER);
			} else {
				return new ScaledPortLocationParameter(this, rx, ry);
			}
		}
	}

	public ModelParameter createParameter(Point2 p) {
		return new ScaledPortLocationParameter(this, p.getX(), p.getY());
	}

	/**
	 * The result is owned by this model, not by INSTANCE, so it reports this model's policy.
	 */
	private ScaledPortLocationParameter copyParameter(ModelParameter param) {
		final ScaledPortLocationParameter scaledParam = castParameter(param);
		return new ScaledPortLocationParameter(this, scaledParam.ratioX,
				scaledParam.ratioY);
	}

	/**
	 * A parameter from another PortModel type is reported as IllegalArgumentException instead of
	 * ClassCastException.
	 */
	private static ScaledPortLocationParameter castParameter(
			ModelParameter param) {
		try {
			return (ScaledPortLocationParameter) param;
		} catch (ClassCastException cce) {
			throw new IllegalArgumentException(
					"Invalid model parameter type.");
		}
	}

	public static final class PortLocationModelSerializer implements
			ElementWriter, ElementHandler {

		private static final String MODEL_ELEMENT = "NodeScaledPortLocationModel";

		/**
		 * Writes only ScaledPortLocationParameter objects and leaves other objects unhandled for
		 * other writers.
		 */
		public void write(SerializationContext context) throws WriteException {
			Object obj = context.getObject();
			if (obj instanceof ScaledPortLocationParameter) {
				ScaledPortLocationParameter p = (ScaledPortLocationParameter) obj;
				XmlWriter writer = context.getWriter();
				writer.startElement(MODEL_ELEMENT, "http://www.yworks.com/xml/graphml");
				String policy = policyToString(p);
				// A policy that has no name leaves the attribute out, and reading that back gives
				// FREE.
				if (policy != null) {
					writer.writeAttribute("portLocationPolicy", policy);
				}
				writer.writeDoubleAttribute("ratioX", p.ratioX);
				writer.writeDoubleAttribute("ratioY", p.ratioY);
				writer.endElement();
				context.setHandled(true);
			}
		}

		private static String policyToString(ScaledPortLocationParameter p) {
			final byte bytePolicy = ((PortLocationModel) p.getModel())
					.getPolicy();
			switch (bytePolicy) {
			case DISCRETE:
				return "POLICY_DISCRETE";
			case BOUNDARY:
				return "POLICY_BOUNDARY";
			case BOUNDARY_CENTER:
				return "POLICY_BOUNDARY_CENTER";
			case BOUNDARY_INSIDE:
				return "POLICY_BOUNDARY_INSIDE";
			case FREE:
				return "POLICY_FREE";
			default:
				return null;
			}
		}

		/**
		 * Only the first matching child element is read. Each parsed parameter gets its own model
		 * instance carrying the stored policy.
		 */
		public void read(DeserializationContext context)
				throws ParseException2 {
			Node node = context.getNode();
			if (isGraphmlElement(node)) {
				Node n = node.getFirstChild();
				while (n != null) {
					if (isGraphmlElement(n)
							&& MODEL_ELEMENT.equals(n.getLocalName())) {
						NamedNodeMap nnm = n.getAttributes();

						// read ratioX
						double ratioX = 0d;
						Node attr = nnm.getNamedItem("ratioX");
						if (attr == null) {
							throw new ParseException2(
									"Missing attribute ratioX for element "
											+ MODEL_ELEMENT + ".");
						}
						ratioX = Double.parseDouble(attr.getNodeValue());

						// read ratioY
						double ratioY = 0d;
						attr = nnm.getNamedItem("ratioY");
						if (attr == null) {
							throw new ParseException2(
									"Missing attribute ratioY for element "
											+ MODEL_ELEMENT + ".");
						}
						ratioY = Double.parseDouble(attr.getNodeValue());

						PortLocationModel model = new PortLocationModel();
						// read policy
						attr = nnm.getNamedItem("portLocationPolicy");
						if (attr != null) {
							// Upper-casing makes the policy name case-insensitive.
							String s = attr.getNodeValue().toUpperCase();
							try {
								model.setPolicy(policyFromString(s));
							} catch (IllegalArgumentException iae) {
								throw new ParseException2(
										"Unsupported portLocationPolicy value: "
												+ s);
							}
						}

						context.setObject(new ScaledPortLocationParameter(
								model, ratioX, ratioY));
						break;
					}
					n = n.getNextSibling();
				}
			}
		}

		private static byte policyFromString(String name) {
			if ("POLICY_DISCRETE".equals(name)) {
				return DISCRETE;
			} else if ("POLICY_BOUNDARY".equals(name)) {
				return BOUNDARY;
			} else if ("POLICY_BOUNDARY_CENTER".equals(name)) {
				return BOUNDARY_CENTER;
			} else if ("POLICY_BOUNDARY_INSIDE".equals(name)) {
				return BOUNDARY_INSIDE;
			} else if ("POLICY_FREE".equals(name)) {
				return FREE;
			} else {
				throw new IllegalArgumentException(
						"Unsupported portLocationPolicy value: " + name);
			}
		}

		private static boolean isGraphmlElement(Node node) {
			return node.getNodeType() == Node.ELEMENT_NODE
					&& "http://www.yworks.com/xml/graphml".equals(node
							.getNamespaceURI());
		}
	}

	static final class ScaledPortLocationParameter implements ModelParameter {
		private final PortLocationModel owner;

		private final double ratioX;

		private final double ratioY;

		ScaledPortLocationParameter(final PortLocationModel owner,
				final double rx, final double ry) {
			this.owner = owner;
			this.ratioX = rx;
			this.ratioY = ry;
		}

		public PortModel getModel() {
			return owner;
		}
	}
}

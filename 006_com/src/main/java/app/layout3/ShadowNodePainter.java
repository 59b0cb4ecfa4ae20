/*
 * Decorates another Painter with a soft drop shadow. paint renders the node through the delegate
 * into an offscreen translucent image, at most 256 pixels per side plus a margin, and tints every
 * painted pixel with the shadow colour. The image is blurred with a separable Gaussian, drawn back
 * scaled up and shifted by the offset, and then the node itself is painted on top. The shadow is
 * skipped when the rendering hints disable it or when the node carries a FALSE SHADOW_PAINTING
 * property.
 */
package app.layout3;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class ShadowNodePainter implements Painter {
	
	public static final String SHADOW_PAINTING = "y.view.ShadowNodePainter.SHADOW_PAINTING";
	private static final Color TRANSPARENT = new Color(255, 255, 255, 0);
	private static final int KERNEL_SIZE = 9;
	private static final double SIGMA = 2.0;
	private final Painter delegate;
	/**
	 * Border of buffer pixels on each side that gives the blur room to spread past the node's
	 * edges.
	 */
	private final int margin = 10;
	private int offsetX = 2;
	private int offsetY = 2;
	private final ConvolveOp verticalBlur;
	private final ConvolveOp horizontalBlur;
	/**
	 * SRC_IN takes the source colour and multiplies alpha by the destination's, so filling the
	 * whole buffer tints only the pixels the delegate painted.
	 */
	private final AlphaComposite shadowComposite = AlphaComposite.getInstance
			(AlphaComposite.SRC_IN, 1.0F);
	/**
	 * Black at alpha 77 of 255, about 30 percent opaque.
	 */
	private Color shadowColor = new Color(0, 0, 0, 77);

	/**
	 * Both kernels use the same 9 taps with sigma 2. Edge condition 1 is ConvolveOp.EDGE_NO_OP,
	 * which leaves border pixels unfiltered; the margin keeps those pixels transparent.
	 */
	public ShadowNodePainter(Painter delegator) {
		delegate = delegator;
		Kernel verticalKernel = new Kernel
				(1, 9, createGaussianKernel(2.0, 9));
		verticalBlur = new ConvolveOp(verticalKernel, 1, null);
		Kernel horizontalKernel = new Kernel
				(9, 1, createGaussianKernel(2.0, 9));
		horizontalBlur = new ConvolveOp(horizontalKernel, 1, null);
	}

	public Color getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(Color sColor) {
		shadowColor = sColor;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int oX) {
		offsetX = oX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int oY) {
		offsetY = oY;
	}

	public void setOffset(int oX, int oY) {
		setOffsetX(oX);
		setOffsetY(oY);
	}

	public void paint(DiagramNode node,
				  Graphics2D graphics) {
		boolean debug = DiagramNode.debugFlag;
		if (!isShadowEnabled(node, graphics))
			delegate.paint(node, graphics);
		else {
			Rectangle2D bounds = new Rectangle2D.Double();
			node.expandBounds(bounds);
			double scaleFactor = 1.0;
			int width;
			int height;
			double x;
			double y;
			// Infinite bounds fall back to the node's own width and height at offset 0.
			if (Double.isInfinite(bounds.getWidth())
					|| Double.isInfinite(bounds.getHeight()) || debug) {
				x = 0.0;
				y = 0.0;
				width = (int) node.getWidth();
				height = (int) node.getHeight();
			} else {
				// x and y are the offset of the bounds from the node's origin, negative when
				// drawing extends left of or above the node; adding 1 before truncating covers
				// fractional pixels.
				x = bounds.getX() - node.getX();
				y = bounds.getY() - node.getY();
				width = (int) (bounds.getWidth() + 1.0);
				height = (int) (bounds.getHeight() + 1.0);
			}
			// Caps the longer side at 256. For example, bounds of 512x128 give a scaleFactor of
			// 0.5 and a 256x64 image, which is drawn back at twice that size.
			if (width > 256 || height > 256) {
				scaleFactor = 256.0 / (double) Math.max(width, height);
				x *= scaleFactor;
				y *= scaleFactor;
				width = (int) ((double) width * scaleFactor);
				height = (int) ((double) height * scaleFactor);
			}
			// The margin is added after scaling, so it is always 10 buffer pixels whatever the
			// node's size.
			x -= margin;
			y -= margin;
			width += margin * 2;
			height += margin * 2;
			// Image constructors reject sizes below 1, so in that case nothing is painted, not
			// even the node.
			if (width >= 1 && height >= 1) {
				BufferedImage tempBuffer = createBuffer(graphics, width, height);
				BufferedImage resultBuffer = createBuffer(graphics, width,
						height);
				Graphics2D bufferGraphics = tempBuffer.createGraphics();
				bufferGraphics.setBackground(TRANSPARENT);
				bufferGraphics.clearRect(0, 0, width, height);
				AffineTransform transform = bufferGraphics.getTransform();
				// Maps node coordinates into the buffer so that the point at the node's origin
				// plus x/scaleFactor lands at pixel 0; without scaling, a single translation does
				// the same.
				if (scaleFactor != 1.0) {
					bufferGraphics.translate((double) (-x), (double) (-y));
					bufferGraphics.scale(scaleFactor, scaleFactor);
					bufferGraphics.translate((double) (-node.getX()),
							(double) (-node.getY()));
					if (debug)
						bufferGraphics.translate
								((double) (-node.getX() - (double) x),
										-node.getY() - (double) y);
				} else {
					bufferGraphics.translate((double) (-node.getX() - x),
							(double) (-node.getY() - y));
				}
				try {
					bufferGraphics.setRenderingHint
							(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);
					bufferGraphics.setRenderingHint
							(RenderingHints.KEY_STROKE_CONTROL,
									RenderingHints.VALUE_STROKE_PURE);
					bufferGraphics.setRenderingHint(RenderingHintSupport.IMAGE_MODE_KEY,
							RenderingHintSupport.IMAGE_MODE_VALUE);
					bufferGraphics.setRenderingHint(RenderingHintSupport.DETAIL_KEY,
							RenderingHintSupport.DETAIL_VALUE);
					bufferGraphics.setRenderingHint(RenderingHintSupport.STYLE_KEY,
							RenderingHintSupport.STYLE_VALUE);
					bufferGraphics.setRenderingHint(RenderingHintSupport.QUALITY_KEY,
							RenderingHintSupport.QUALITY_VALUE);
					// After the delegate paints, the saved transform is restored so that fillRect
					// covers exactly the buffer in pixel units.
					delegate.paint(node, bufferGraphics);
					bufferGraphics.setRenderingHint
							(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_DEFAULT);
					bufferGraphics.setComposite(shadowComposite);
					bufferGraphics.setColor(shadowColor);
					bufferGraphics.setTransform(transform);
					bufferGraphics.fillRect(0, 0, width, height);
					// The blur alternates between the two buffers because ConvolveOp cannot filter
					// an image onto itself; the final result ends in tempBuffer.
					horizontalBlur.filter(tempBuffer, resultBuffer);
					verticalBlur.filter(resultBuffer, tempBuffer);
				} finally {
					bufferGraphics.dispose();
				}
				// Bilinear interpolation smooths the upscaled shadow; the caller's hint is
				// restored afterwards, or removed if it was unset.
				Object interpolationHint = graphics.getRenderingHint
						(RenderingHints.KEY_INTERPOLATION);
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// Inverts the buffer mapping and adds the shadow offset. For example, with a scale
				// of 0.5 and x = -10 after the margin, the image starts at node.x - 20 + offsetX.
				AffineTransform transformation
						= AffineTransform.getTranslateInstance
						((double) offsetX + node.getX() + (double) x
										/ scaleFactor,
								(double) offsetY + node.getY() + (double) y
										/ scaleFactor);
				if (scaleFactor != 1.0) {
					transformation.scale(1.0 / scaleFactor, 1.0 / scaleFactor);
					graphics.drawImage(tempBuffer, transformation, null);
					if (debug)
						graphics.drawImage(tempBuffer, transformation, null);
				} else
					graphics.drawImage(tempBuffer, transformation, null);
				if (null == interpolationHint) {
					RenderingHintSupport.removeHint
							(graphics, RenderingHints.KEY_INTERPOLATION);
					if (debug)
						graphics.setRenderingHint
								(RenderingHints.KEY_INTERPOLATION,
										interpolationHint);
				} else
					graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							interpolationHint);
				// The node is drawn last so that it sits above its own shadow.
				delegate.paint(node, graphics);
			}
		}
	}

	/**
	 * Samples the Gaussian at offsets i - length/2, which for length 9 gives taps from -4.5 to
	 * 3.5, then divides by their sum so the weights add up to 1 and the blur keeps overall alpha.
	 */
	private static float[] createGaussianKernel(double sigma, int length) {
		boolean debug = DiagramNode.debugFlag;
		float[] kernel = new float[length];
		float sum = 0.0F;
		for (int i = 0; i < length; i++) {
			kernel[i] = (float) gaussian(sigma, (double) i - (double) length
					* 0.5);
			sum += kernel[i];
			if (debug == true)
				break;
			if (debug == true)
				break;
		}
		for (int i = 0; i < kernel.length; i++) {
			if (debug == true)
				break;
			kernel[i] /= sum;
		}
		return kernel;
	}

	/**
	 * Sums the density at steps of 0.1 from x - 0.5 while below x + 0.6, then divides by 11 to
	 * approximate the mean over a unit cell around x.
	 */
	private static double gaussian(double sigma, double x) {
		boolean debug = DiagramNode.debugFlag;
		double result = 0.0;
		double step = 0.1;
		double factor = 1.0 / (Math.sqrt(Math.PI * 2) * sigma);
		for (double d = x - 0.5; d < x + 0.6; d += step) {
			result += factor * Math.pow
					(Math.E, -(d * d) / (2.0 * sigma * sigma));
			if (debug == true)
				return result;
			if (debug == true)
				break;
		}
		return result /= 11.0;
	}

	public void paintSimplified(DiagramNode node,
				  Graphics2D graphics) {
		delegate.paintSimplified(node, graphics);
	}

	/**
	 * Uses a translucent image compatible with the device when a configuration exists, otherwise a
	 * plain ARGB image.
	 */
	private BufferedImage createBuffer(Graphics2D graphics, int width,
									   int height) {
		GraphicsConfiguration configuration = graphics
				.getDeviceConfiguration();
		return (configuration != null
				? configuration.createCompatibleImage(width, height,
				Transparency.TRANSLUCENT)
				: new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Only an explicit Boolean.FALSE under the SHADOW_PAINTING key turns the shadow off for a
	 * node; a missing property or any other value leaves it on, provided the hints allow shadows.
	 */
	private static boolean isShadowEnabled(DiagramNode node,
										   Graphics2D graphics) {
		return (RenderingHintSupport.isShadowPaintingEnabled(graphics)
				&& (!(node instanceof PropertyCarrier)
				|| (!Boolean.FALSE
				.equals(((PropertyCarrier) node)
						.getProperty("y.view.ShadowNodePainter.SHADOW_PAINTING")))));
	}
}

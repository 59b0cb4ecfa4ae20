/*
 * Turns gradient paints into SVG linearGradient and radialGradient elements for Batik's SVG
 * generator. handlePaint uses Batik's own gradient classes directly. For the java.awt gradient
 * classes it uses accessors that look up getters by reflection when the handler is built, read the
 * values, and rebuild an equivalent Batik paint. That rebuilt paint then goes to the same element
 * builder. Each builder makes an element with a generated id, user-space coordinates, a spread
 * method and one stop per fraction, and returns a descriptor that refers to that id. Any other
 * paint yields null.
 */
package svg.ext;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;
import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGColor;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extension handler for {@link LinearGradientPaint} and {@link RadialGradientPaint},
 * including the java.awt gradient paints, which are converted by reflection.
 */
class GradientPaintHandler extends DefaultExtensionHandler {
    /**
     * Each handler builds its own accessors. If the java.awt class or one of its getters cannot be
     * found, the accessor holds a null class and never matches a paint.
     */
    private final LinearPaintAccessor linearAccessor = LinearPaintAccessor.createInstance();
    private final RadialPaintAccessor radialAccessor = RadialPaintAccessor.createInstance();

    /**
     * Batik's classes are checked before the matching reflective accessor. A null conversion means
     * a getter call failed, and then null is returned without trying the radial branches.
     */
    public SVGPaintDescriptor handlePaint(Paint paint, SVGGeneratorContext generatorContext) {
        if (paint instanceof org.apache.batik.ext.awt.LinearGradientPaint) {
            return createLinearGradient((org.apache.batik.ext.awt.LinearGradientPaint) paint, generatorContext);
        }

        if (linearAccessor.matchesPaint(paint)) {
            org.apache.batik.ext.awt.LinearGradientPaint converted = linearAccessor.toLinearPaint(paint);
            if (converted == null) return null;
            return createLinearGradient(converted, generatorContext);
        }

        if (paint instanceof org.apache.batik.ext.awt.RadialGradientPaint) {
            return createRadialGradient((org.apache.batik.ext.awt.RadialGradientPaint) paint, generatorContext);
        }

        if (radialAccessor.matchesPaint(paint)) {
            org.apache.batik.ext.awt.RadialGradientPaint converted = radialAccessor.toRadialPaint(paint);
            if (converted == null) return null;
            return createRadialGradient(converted, generatorContext);
        }

        return null;
    }

    /*
     * Creates a linearGradient element for the given paint.
     */
    private SVGPaintDescriptor createLinearGradient(org.apache.batik.ext.awt.LinearGradientPaint paint,
                                                    SVGGeneratorContext generatorContext) {
        org.apache.batik.ext.awt.LinearGradientPaint lgp = paint;

        // Generate a unique ID for the linearGradient element
        String id = generatorContext.getIDGenerator().generateID("lgp-gradient");

        // Create the linearGradient element
        Document domFactory = generatorContext.getDOMFactory();
        // The element is created in the SVG namespace, so the generated document treats it as an
        // SVG gradient and not as an unknown element.
        Element lgrad = domFactory.createElementNS("http://www.w3.org/2000/svg", "linearGradient");
        lgrad.setAttributeNS(null, "id", id);
        // userSpaceOnUse puts x1, y1, x2 and y2 in the same coordinate space as the painted shape,
        // not in fractions of its bounding box, so the points are copied unchanged.
        lgrad.setAttributeNS(null, "gradientUnits", "userSpaceOnUse");
        Point2D point = lgp.getStartPoint();
        lgrad.setAttributeNS(null, "x1", generatorContext.doubleString(point.getX()));
        lgrad.setAttributeNS(null, "y1", generatorContext.doubleString(point.getY()));
        point = lgp.getEndPoint();
        lgrad.setAttributeNS(null, "x2", generatorContext.doubleString(point.getX()));
        lgrad.setAttributeNS(null, "y2", generatorContext.doubleString(point.getY()));

        // Set spreadMethod of the gradient
        if (lgp.getCycleMethod() == MultipleGradientPaint.REFLECT) {
            // Batik's cycle constants map one to one onto SVG spreadMethod keywords.
            lgrad.setAttributeNS(null, "spreadMethod", "reflect");
        } else if (lgp.getCycleMethod() == MultipleGradientPaint.REPEAT) {
            lgrad.setAttributeNS(null, "spreadMethod", "repeat");
        } else {
            // Every other cycle method, including no cycling, becomes pad, which extends the end
            // colors beyond the gradient vector.
            lgrad.setAttributeNS(null, "spreadMethod", "pad");
        }

        // Convert the multiple stops of the Java 2D API to a stop elements
        // in the gradient.
        Color[] colors = lgp.getColors();
        float[] fractions = lgp.getFractions();
        // Each fraction gets one stop, and its color is read from the same index. The colors array
        // must therefore be at least as long as fractions, or an index exception is thrown.
        for (int i = 0; i < fractions.length; i++) {
            Element stop = domFactory.createElementNS("http://www.w3.org/2000/svg", "stop");
            StringBuffer stopOffset = new StringBuffer("");
            // The offset is cut down to a whole percent, not rounded: 0.25 gives 25%, 0.999 gives
            // 99%, and 0.501 and 0.509 both give 50%.
            stopOffset.append((int) (fractions[i] * 100));
            stopOffset.append("%");
            stop.setAttributeNS(null, "offset", stopOffset.toString());
            // SVGColor splits the color into a paint value and an opacity value, so the alpha of
            // the AWT color ends up in stop-opacity.
            SVGPaintDescriptor colorDescriptor = SVGColor.toSVG(colors[i], generatorContext);
            stop.setAttributeNS(null, "stop-color", colorDescriptor.getPaintValue());
            stop.setAttributeNS(null, "stop-opacity", colorDescriptor.getOpacityValue());
            lgrad.appendChild(stop);
        }

        // This builds a reference such as url(#id) from the id stored on the element a few lines
        // above, so shapes can point at this gradient.
        StringBuffer href = new StringBuffer("url(");
        href.append("#");
        href.append(lgrad.getAttributeNS(null, "id"));
        href.append(")");

        // The overall opacity is "1" because each stop already carries its own alpha. The gradient
        // element is returned as the descriptor's definition.
        return new SVGPaintDescriptor(href.toString(), "1", lgrad);
    }

    /**
     * Creates a radialGradient element for the given paint.
     */
    private SVGPaintDescriptor createRadialGradient(org.apache.batik.ext.awt.RadialGradientPaint paint,
                                                    SVGGeneratorContext generatorContext) {
        org.apache.batik.ext.awt.RadialGradientPaint rgp = paint;

        // Generate a unique ID for the radialGradient element
        String id = generatorContext.getIDGenerator().generateID("rgp-gradient");

        // Create the radialGradient element
        Document domFactory = generatorContext.getDOMFactory();
        Element rgrad = domFactory.createElementNS("http://www.w3.org/2000/svg", "radialGradient");
        rgrad.setAttributeNS(null, "id", id);
        rgrad.setAttributeNS(null, "gradientUnits", "userSpaceOnUse");
        // The focus point (fx, fy) and the center (cx, cy) are written separately, so an
        // off-center focus from the Java paint is kept.
        Point2D point = rgp.getFocusPoint();
        rgrad.setAttributeNS(null, "fx", generatorContext.doubleString(point.getX()));
        rgrad.setAttributeNS(null, "fy", generatorContext.doubleString(point.getY()));
        point = rgp.getCenterPoint();
        rgrad.setAttributeNS(null, "cx", generatorContext.doubleString(point.getX()));
        rgrad.setAttributeNS(null, "cy", generatorContext.doubleString(point.getY()));
        // The radius is written in the same user-space units as the center.
        rgrad.setAttributeNS(null, "r", generatorContext.doubleString(rgp.getRadius()));

        // Set spreadMethod of the gradient
        if (rgp.getCycleMethod() == MultipleGradientPaint.REFLECT) {
            rgrad.setAttributeNS(null, "spreadMethod", "reflect");
        } else if (rgp.getCycleMethod() == MultipleGradientPaint.REPEAT) {
            rgrad.setAttributeNS(null, "spreadMethod", "repeat");
        } else {
            rgrad.setAttributeNS(null, "spreadMethod", "pad");
        }

        // Convert the multiple stops of the Java 2D API to a stop elements
        // in the gradient.
        Color[] colors = rgp.getColors();
        float[] fractions = rgp.getFractions();
        for (int i = 0; i < fractions.length; i++) {
            Element stop = domFactory.createElementNS("http://www.w3.org/2000/svg", "stop");
            StringBuffer stopOffset = new StringBuffer("");
            stopOffset.append((int) (fractions[i] * 100));
            stopOffset.append("%");
            stop.setAttributeNS(null, "offset", stopOffset.toString());
            SVGPaintDescriptor colorDescriptor = SVGColor.toSVG(colors[i], generatorContext);
            stop.setAttributeNS(null, "stop-color", colorDescriptor.getPaintValue());
            stop.setAttributeNS(null, "stop-opacity", colorDescriptor.getOpacityValue());
            rgrad.appendChild(stop);
        }

        StringBuffer href = new StringBuffer("url(");
        href.append("#");
        href.append(rgrad.getAttributeNS(null, "id"));
        href.append(")");

        return new SVGPaintDescriptor(href.toString(), "1", rgrad);
    }

    private static final class RadialPaintAccessor extends PaintAccessor {
        private RadialPaintAccessor(Class paintClass, Method[] getters) {
            super(paintClass, getters);
        }

        /**
         * The argument indexes follow the getter order in createInstance: center, radius, focus,
         * fractions, colors. The radius comes back boxed as a Float from Method.invoke and is
         * unboxed here for the constructor.
         */
        RadialGradientPaint toRadialPaint(Paint paint) {
            Object[] arguments = invokeGetters(paint);
            if (arguments == null) return null;
            return new RadialGradientPaint(
                (Point2D) arguments[0],
                (Float) arguments[1],
                (Point2D) arguments[2],
                (float[]) arguments[3],
                (Color[]) arguments[4]
            );
        }

        static RadialPaintAccessor createInstance() {
            // The order of these names fixes the argument indexes that toRadialPaint relies on.
            // Reordering them without changing the casts there would cause a ClassCastException.
            String[] getters = new String[]{"getCenterPoint", "getRadius", "getFocusPoint", "getFractions", "getColors"};
            try {
                Class paintClass = Class.forName("java.awt.RadialGradientPaint");
                Method[] methods = new Method[getters.length];
                for (int i = 0; i < getters.length; i++) {
                    methods[i] = paintClass.getMethod(getters[i], EMPTY_TYPES);
                }
                return new RadialPaintAccessor(paintClass, methods);
            } catch (ClassNotFoundException e) {
                // expected
            } catch (NoSuchMethodException e) {
                // expected
            }
            // A missing class or getter gives an accessor with a null class and null getters.
            // matchesPaint is then false, so invokeGetters is never reached with the null array.
            return new RadialPaintAccessor(null, null);
        }
    }

    private static final class LinearPaintAccessor extends PaintAccessor {
        private LinearPaintAccessor(Class paintClass, Method[] getters) {
            super(paintClass, getters);
        }

        /**
         * Indexes 0 to 3 are start point, end point, fractions and colors, matching the getter
         * order in createInstance.
         */
        LinearGradientPaint toLinearPaint(Paint paint) {
            Object[] arguments = invokeGetters(paint);
            if (arguments == null) return null;
            return new LinearGradientPaint(
                (Point2D) arguments[0],
                (Point2D) arguments[1],
                (float[]) arguments[2],
                (Color[]) arguments[3]
            );
        }

        static LinearPaintAccessor createInstance() {
            // As in the radial accessor, the order of this array defines the argument positions
            // that toLinearPaint casts.
            String[] getters = new String[]{"getStartPoint", "getEndPoint", "getFractions", "getColors"};
            try {
                Class paintClass = Class.forName("java.awt.LinearGradientPaint");
                Method[] methods = new Method[getters.length];
                for (int i = 0; i < getters.length; i++) {
                    methods[i] = paintClass.getMethod(getters[i], EMPTY_TYPES);
                }
                return new LinearPaintAccessor(paintClass, methods);
            } catch (ClassNotFoundException e) {
                // expected
            } catch (NoSuchMethodException e) {
                // expected
            }
            // This is the same disabled fallback as for radial paints, so handlePaint simply skips
            // the reflective linear branch.
            return new LinearPaintAccessor(null, null);
        }
    }

    private abstract static class PaintAccessor {
        /**
         * These shared empty arrays serve the getter lookup and the invocation of methods that
         * take no parameters, so no new array is made for each call.
         */
        static final Class[] EMPTY_TYPES = new Class[0];
        static final Object[] EMPTY_ARGS = new Object[0];
        final Class paintClass;
        final Method[] getters;

        PaintAccessor(Class paintClass, Method[] getters) {
            this.paintClass = paintClass;
            this.getters = getters;
        }

        /**
         * A null paintClass means the java.awt class was not available. isInstance is also false
         * for a null paint, so null never reaches invokeGetters.
         */
        boolean matchesPaint(Paint paint) {
            return paintClass != null && paintClass.isInstance(paint);
        }

        /**
         * The getters are called in array order, and result[i] matches getters[i]. Access and
         * target failures give null, which callers treat as "cannot convert". Other runtime
         * exceptions are not caught here and propagate.
         */
        Object[] invokeGetters(Paint paint) {
            try {
                Object[] result = new Object[getters.length];
                for (int i = 0; i < getters.length; i++) {
                    result[i] = getters[i].invoke(paint, EMPTY_ARGS);
                }
                return result;
            } catch (IllegalAccessException e) {
                // not expected
            } catch (InvocationTargetException e) {
                // not expected
            }
            return null;
        }
    }
}

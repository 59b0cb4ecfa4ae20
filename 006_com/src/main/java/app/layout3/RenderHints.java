package app.layout3;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering hints that tell realizers which details to paint: the parts (labels) of nodes, the
 * connectors of nodes and the highlight of active nodes. A {@link Canvas} switches the details on
 * in the graphics it paints with; a graphics without these hints paints plain boxes.
 */
public final class RenderHints {

    /** Whether node parts (labels) are painted. */
    public static final RenderingHints.Key ANTIALIAS_KEY = new TypedHintKey(6010, Boolean.class, "Node part painting key");
    public static final Object ANTIALIAS_ON = Boolean.TRUE;
    public static final Object ANTIALIAS_OFF = Boolean.FALSE;

    /** Whether node connectors are painted. */
    public static final RenderingHints.Key TEXT_KEY = new TypedHintKey(6011, Boolean.class, "Node connector painting key");
    public static final Object TEXT_ON = Boolean.TRUE;
    public static final Object TEXT_OFF = Boolean.FALSE;

    /** Whether active nodes are drawn highlighted; on unless switched off. */
    public static final RenderingHints.Key SELECTION_KEY = new TypedHintKey(6012, Boolean.class, "Selection painting key");

    private RenderHints() {
    }

    /**
     * @return whether the highlight of active nodes is painted with this graphics
     */
    public static boolean isEnabled(Graphics2D gfx) {
        return !Boolean.FALSE.equals(gfx.getRenderingHint(SELECTION_KEY));
    }

    /**
     * @return whether the graphics draws with antialiasing
     */
    public static boolean usesAntialiasing(Graphics2D gfx) {
        return RenderingHints.VALUE_ANTIALIAS_ON.equals(gfx.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
    }

    /**
     * Switches on the painting of node parts and connectors.
     */
    public static void enableDetails(Graphics2D gfx) {
        gfx.setRenderingHint(ANTIALIAS_KEY, ANTIALIAS_ON);
        gfx.setRenderingHint(TEXT_KEY, TEXT_ON);
    }
}

/*
 * Replaces disp with three values drawn from the context's random source via nextDouble(-1, 1).
 */
package app.layout.force;

class RandomForce implements Modifier2 {
    RandomForce() {
    }

    public Point2 computeForce(Body b, LayoutContext context, final Displacement disp) {
        disp.setBounds(context.getRandom().nextDouble(-1, 1), context.getRandom().nextDouble(-1, 1), context.getRandom().nextDouble(-1, 1));
        return disp;
    }
}

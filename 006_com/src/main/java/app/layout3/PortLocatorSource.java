package app.layout3;

/**
 * Where a connector sits on its node: a locator strategy and the offset of the connector from
 * the node center, which the strategy turns into a position.
 */
public class PortLocatorSource {

    private final PortLocator strategy;
    private final double offsetX;
    private final double offsetY;

    public PortLocatorSource(PortLocator strategy, double offsetX, double offsetY) {
        this.strategy = strategy;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public PortLocator getStrategy() {
        return strategy;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }
}

package app.curve.segment;

/**
 * Adds the raw insets so the layouter can separate them from the reserved spacing later.
 */
class PositionedItem extends SortableItem
{
    double leftSpace;
    double rightSpace;

    private PositionedItem(Comparable item)
    {
        super(item);
    }

    // Lets other classes of the package reach the private constructor.
    PositionedItem(Comparable item, MapValueComparator ignored)
    {
        this(item);
    }
}

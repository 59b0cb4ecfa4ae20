package app.swing.table;

/**
 * Marks or identifies the alignment of a group of radio buttons that
 * represent a set of value options. Controls whether they are ganged horizontally
 * or vertically on the screen.
 * 
 */
final class AlignmentMarker 
{
    /**
     * Constructs a new alignment marker.
     */
    AlignmentMarker()
    {
        // Markers hold no state; editors compare them by identity only.
        super();
    }
}

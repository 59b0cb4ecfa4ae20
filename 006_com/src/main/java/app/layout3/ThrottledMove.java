/*
 * On stop, moves the animation's zoomer to the width and height the Size reports at that moment.
 * The size is read then, not at construction.
 */
package app.layout3;

import app.transform.Size;

/** 
 * Reflects change of size 
 */
class ThrottledMove extends BaseLifecycle
{
    private final Size size;
    private final MoveAnimation move;

    /** constructor */
    ThrottledMove(final MoveAnimation m, final Size s)
    {
        move = m;
        size = s;
    }

    public void stop()
    {
        move.zoomer.moveTo(size.getWidth(), size.getHeight());
    }
}

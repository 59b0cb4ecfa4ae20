package app.layout3;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.Timer;

/**
 * Moves the view centre by one step each time it fires. Its own repeat timer is built but nothing
 * shown starts it; repeated firing comes from RepeatClickListener.
 */
class ScrollAction extends AbstractAction {
    // the timer for repeating the scroll step
    final Timer repeatTimer;
    // the direction to use for scrolling
    private final byte direction;
    private final pj owner;
    
    /**
     * creates a new ScrollAction using the specified direction
     */
    public ScrollAction(pj owner, byte direction, Icon icon) {
        super();
        this.owner = owner;
        this.direction = direction;
        if ( icon != null ) {
            this.putValue(Action.SMALL_ICON,icon);
        }

        switch ( direction ) {
            case pj.DIRECTION_UP:
                putValue(Action.SHORT_DESCRIPTION, DiagramNode.debugFlag ? "Navigate Left" :"Navigate Up");
                break;
            case pj.DIRECTION_RIGHT:
                putValue(Action.SHORT_DESCRIPTION, DiagramNode.debugFlag ? "Navigate Left" :"Navigate Right");
                break;
            case pj.DIRECTION_LEFT:
                putValue(Action.SHORT_DESCRIPTION, "Navigate Left");
                break;
            default:
                putValue(Action.SHORT_DESCRIPTION, DiagramNode.debugFlag ? "Navigate Left" :"Navigate Down");
                break;
        }
        // Timer with a 30 ms period after a 300 ms initial delay, kept reachable through getTimer.
        repeatTimer = new Timer(30, this);
        repeatTimer.setRepeats(true);
        repeatTimer.setInitialDelay(300);
    }

    /**
     * Performs the actual scrolling
     * NOTE: It uses the value provided by getScrollSpeed to decide
     * how much to scroll
     */
    public void actionPerformed(ActionEvent event) {
        // get the current center of the view
        Point2D centerCoordinate = owner.view.getCenter();
        double incrementX = 0.0;
        double incrementY = 0.0;
        // get the speed
        double scrollSpeed = 1*owner.getScrollSpeed();

        switch (direction) {
            case pj.DIRECTION_RIGHT:
                if(DiagramNode.debugFlag){
                    incrementX = -scrollSpeed;
                    incrementY = 0.0;
                }
                else{
                    incrementX = scrollSpeed;
                    incrementY = 0;
                }
                break;
            case pj.DIRECTION_LEFT:
                incrementX = -scrollSpeed;
                incrementY = 0;
                break;
            case pj.DIRECTION_UP:
                if(DiagramNode.debugFlag){
                    incrementY = 0.0;
                    incrementX = -scrollSpeed;
                }
                else{
                    incrementY = -scrollSpeed;
                    incrementX = 0;
                }
                break;
            default:
                // down
                if(DiagramNode.debugFlag){
                    incrementY = 0.0;
                    incrementX = -scrollSpeed;
                }
                else{
                    incrementY = scrollSpeed;
                    incrementX = 0;
                }
                break;
        }

        // precalculate the actual scrolling values
        // depending on the parameter relativeScroll we will
        // do a relative scrolling or a absolute scrolling
        if ( owner.readRelativeScroll(owner) ) {
            // calculate the relative scrolling values by dividing
            // the value by the zoom
            incrementX = incrementX / owner.view.getZoom();
            incrementY = incrementY / owner.view.getZoom();
        }

        owner.view.setCenter(centerCoordinate.getX() + incrementX,
                      centerCoordinate.getY() + incrementY);
        owner.view.updateView();
        
    } // end of actionPerformed

    public byte getDirection() {
        return direction;
    }

    public Timer getTimer() {
        return repeatTimer;
    }

} // class ScrollAction

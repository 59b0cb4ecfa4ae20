package app.layout3;

import app.animation.AnimationEvent;
import app.animation.AnimationListener;

/**
 * Animation listener that updates the labels of a graph.
 *
 */
class RouterEventListener implements AnimationListener {
  private final LinkRouter owner;
  private final DiagramGraph target;

  /**
   * Creates a listener for the given router and graph.
   *
   * @param animator the router this listener belongs to.
   * @param target the graph whose labels are updated.
   */
  RouterEventListener(LinkRouter animator, DiagramGraph target) {
    this.owner= animator;
    this.target= target;
  }

  /**
   * Updates the graph's labels on events of type 4.
   */
  public void onEvent(AnimationEvent event) {
    if (event.getType() == 4) {
      target.updateLabels();
    }
  }
}

package com.welneria.framework.gui;

import java.awt.Component;

/**
 * Exception used to capture invalid components.
 */
public class InvalidComponentException extends RuntimeException {
  /**
   * Carries the component whose invalidation was traced, so a report handler can inspect it.
   */
  private Component component;

  /**
   * Constructs a InvalidComponentException given the invalid component.
   *
   * @param component Reference to invalid component.
   */
  public InvalidComponentException( Component component ) {
    this.component = component;
  }

  /**
   * Returns handle to invalid component.
   *
   * @return Component invalid for requested operation.
   */
  public Component getComponent() {
    return component;
  }
}

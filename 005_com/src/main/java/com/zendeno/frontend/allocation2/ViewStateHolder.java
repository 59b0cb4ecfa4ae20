package com.zendeno.frontend.allocation2;

/**
 * Gives access to the ViewState of the component that implements it.
 */
public interface ViewStateHolder {
  ViewState getViewState();
}

/*
 * Event carrying a selected Bookmark together with the component it came from; ZoomListener
 * receives it.
 */
package com.zendeno.frontend.export;

import com.zendeno.core.model.Bookmark;

import java.util.EventObject;

import javax.swing.JComponent;

public class ModelEvent extends EventObject {

  private Bookmark selection;

  public ModelEvent(JComponent source, Bookmark selection) {
    super(source);
    this.selection = selection;
  }
  
  public Bookmark getSelection() {
    return selection;
  }
}

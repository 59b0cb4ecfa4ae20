/*
 * A view that receives a detail object and can refresh itself.
 */
package com.zendeno.frontend.widgets;

public interface DetailView {
    
    void setDetail(Object obj);
    void refresh();
    
}

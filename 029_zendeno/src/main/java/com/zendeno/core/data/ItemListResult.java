/*
 * Result holding annotated references, an enabled flag, or a failure cause; each constructor sets
 * only its own field.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.AnnotatedReference;

import java.util.List;

public class ItemListResult extends FailedData {

    private List<AnnotatedReference> items;

    private boolean enabled;


    /**
     * Items stay null with this constructor and with the failure constructor.
     */
    public ItemListResult(boolean enabled) {
        this.enabled = enabled;
    }


    public ItemListResult(List<AnnotatedReference> items) {
        this.items = items;
    }


    public ItemListResult(Throwable cause) {
        super(cause);
    }


    public boolean isEnabled() {
        return enabled;
    }


    public List<AnnotatedReference> getItems() {
        return items;
    }
}

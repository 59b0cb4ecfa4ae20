/*
 * Property change event from a Document2 that also carries an arbitrary payload object.
 */
package app.canvas;

import java.beans.PropertyChangeEvent;

public class PageChangeEvent extends PropertyChangeEvent {

    private Object payload;

    public PageChangeEvent(Document2 source, Object payload, String propertyName, Object oldValue, Object newValue) {
        super(source, propertyName, oldValue, newValue);
        this.payload = payload;
    }

    /**
     * The constructor accepts only Document2 sources, so this cast holds.
     */
    public Document2 getOwner() {
        return (Document2) getSource();
    }

    public Object getPayload() {
        return payload;
    }

    public String getPropertyName() {
        return super.getPropertyName();
    }
}

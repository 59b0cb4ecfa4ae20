/*
 * Named item with a string id that is drawn lazily from the shared config's session id counter and
 * saved as an "id" attribute after the inherited name.
 */
package com.zendeno.settings;

import com.welneria.framework.selection.Keyed;

import org.jdom2.Element;

public abstract class IdentifiedItem extends NamedItem implements Keyed, Cloneable {
    private String id = null;

    @Override
    public String getKey() {
        // When there is no id yet, the first call takes the next counter value, so writeSettings
        // always emits an id.
        if (this.id == null) {
            this.id = ProfilerConfig.getInstance().nextSessionId();
        }

        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeSettings(Element rootElement) {
        super.writeSettings(rootElement);
        this.writeAttribute(rootElement, "id", this.getKey());
    }

    @Override
    public void readSettings(Element rootElement) {
        super.readSettings(rootElement);
        this.id = this.readString(rootElement, "id", this.id);
    }

    @Override
    public String toString() {
        String name = super.toString();
        return name.isEmpty() ? this.id : name;
    }

    private static final String ID_ATTRIBUTE = "id";
}

/*
 * A named CustomProbeContainer with a lazily assigned id, written to and read from XML with its
 * probe list. copyInto hands its probes to a CustomProbeSet through an XML round trip.
 */
package com.zendeno.probe;

import com.zendeno.session.ConfigStore;
import com.zendeno.session.EntryListHolder;

import org.jdom2.Element;

public class ProbeProvider extends CustomProbeContainer implements EntryListHolder {
    private String id = null;
    private static final String idAttributeName    = "id";
    private static final String nameAttributeName  = "name";

    private String name = "";

    @Override
    public String getId() {
        // The id is taken from the ConfigStore singleton on first request and kept after that.
        // Because writeTo calls getId, writing a provider assigns it an id if it had none.
        if ( null == id )
            id = ConfigStore.getInstance().nextId();
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName( String name ) {
        this.name = name;
    }

    @Override
    public void writeTo( Element element ) {
        super.writeTo( element );
        writeString( element, idAttributeName, getId());
        writeString( element, nameAttributeName, name );
    }

    @Override
    public void readFrom( Element element ) {
        super.readFrom( element );
        // An element without an id keeps the current one, which may still be null and then gets
        // assigned on the next getId.
        id = readString( element, idAttributeName, id );
        name = readString( element, nameAttributeName, name );
    }

    @Override
    public String toString() {
        return name;
    }
    
    public void copyInto( CustomProbeSet arraySet ) {
        // copies the entries through an XML round trip
        String xml = this.toXmlString();
        // arraySet receives the entry list of a separate provider built from this one's XML text,
        // not this provider's own list, so later edits to either side stay apart.
        ProbeProvider probeProvider = new ProbeProvider();
        probeProvider.loadFromXml( xml);
        arraySet.setEntries( probeProvider.getEntries());
    }
}

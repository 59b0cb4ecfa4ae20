/*
 * Keeps an ordered list of CustomProbe objects and writes each one as a "customProbe" child
 * element, rebuilding the list from child elements when read.
 */
package com.zendeno.probe;

import com.zendeno.session.SessionConfigBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class CustomProbeContainer extends SessionConfigBase {
    /**
     * The list is shared by reference: setEntries installs the caller's list and getEntries
     * returns it, so outside changes show up here.
     */
    private List probes = new ArrayList();

    public List getEntries() {
        return probes;
    }

    public void setEntries( List probes ) {
        this.probes = probes;
    }

    @Override
    public void writeTo( Element element ) {
        super.writeTo( element );
        // Base-class content goes first, then one "customProbe" child per probe in list order.
        for ( Iterator it = probes.iterator(); it.hasNext(); ) {
            CustomProbe customProbe = (CustomProbe) it.next();
            Element customProbeElement = new Element( "customProbe" );
            customProbe.writeTo( customProbeElement );
            element.addContent( customProbeElement );
        }
    }

    @Override
    public void readFrom( Element element ) {
        super.readFrom( element );
        probes.clear();
        // Every child element of the given element is read as a new CustomProbe, whatever its tag
        // name. The list is cleared first, so old probes are never merged in.
        for ( Iterator it = element.getChildren().iterator(); it.hasNext(); ) {
            Element customProbeElement = (Element) it.next();
            CustomProbe customProbe = new CustomProbe();
            customProbe.readFrom( customProbeElement );
            probes.add( customProbe );
        }
    }

}

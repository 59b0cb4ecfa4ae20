package com.zendeno.frontend.startscript;

/**
 * Sun Java System Application Server 9.x and Glassfish V3: configured through domain.xml and the
 * asadmin script in the same way as the other SunOne domain servers.
 */
public class SunAppServer extends SunOneDomainScript {

    public SunAppServer(String name, String vendor, String version) {
        super(name, vendor, version);
    }
}

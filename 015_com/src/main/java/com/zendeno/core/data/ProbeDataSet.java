/*
 * Reads execution sites, and later updates to them, into a site map. The map is shared with the
 * caller when the caller passes one in. The read order is fixed: the common header, a flagged list
 * of sites keyed by their id, the probe descriptors, and then flagged updates that are matched to
 * sites by index.
 */
package com.zendeno.core.data;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.io.ProfileInput;
import com.zendeno.core.comm.connection.AgentConnection;
import com.zendeno.core.model.ExecutionSite;
import com.zendeno.core.model.SiteUpdate;
import com.zendeno.core.util.collection.map.ExecutionSiteMap;
import com.zendeno.core.util.collection.map.ExecutionSiteMapView;

import java.io.IOException;
import java.util.Collection;

public class ProbeDataSet extends CommandResponse {

    private final AgentConnection connection;
    private final ExecutionSiteMapView<ExecutionSite> sites;

    public ProbeDataSet(AgentConnection connection) {
        // Without a map from the caller, a fresh ExecutionSiteMap holds the sites, so they are not
        // shared with anyone.
        this(connection, new ExecutionSiteMap<ExecutionSite>());
    }

    public ProbeDataSet(AgentConnection connection, ExecutionSiteMapView<ExecutionSite> sites) {
        this.sites = sites;
        this.connection = connection;
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        super.readFrom(in, version);
        while (in.readBoolean()) {
            ExecutionSite site = new ExecutionSite();
            site.read(in, connection);
            sites.put(site.getId(), site);
        }
        ProbeHandler.readDescriptors(in, connection);
        while (in.readBoolean()) {
            SiteUpdate update = new SiteUpdate();
            int index = update.read(in);
            // An update whose index matches no site in the map is read and then skipped.
            ExecutionSite site = sites.get(index);
            if (site != null) {
                site.update(update);
            }
        }
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isRecordable() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    public ExecutionSite getSite(int siteIndex) {
        return sites.get(siteIndex);
    }

    public Collection<ExecutionSite> getSites() {
        return sites.values();
    }
}

/*
 * Holds one probe definition read from an agent. It carries a name, include and exclude class
 * control objects, probe instances, a timestamp, optional settings and a site tree. The short
 * constructor prepares empty lists that readFrom fills, while the long constructor takes a name
 * and ready lists directly. readFrom always reads the name, but reads everything else only when
 * the next flag is true; a false flag leaves the lists empty, the timestamp zero and settings
 * null.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ProfileInput;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.builtin.JdbcProbeEntry;
import com.zendeno.agent.probe.definition.ProbeDefinition;
import com.zendeno.agent.probe.definition.ProbeInstance;
import com.zendeno.agent.probe.structures.StructureReader;
import com.zendeno.core.comm.connection.AgentConnection;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.core.model.ProbeSiteTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeDefinitionData extends CommandResponse {

    private List<ProbeDefinition> probes = new ArrayList<ProbeDefinition>();
    private List<ClassControlObject> includes = new ArrayList<ClassControlObject>();
    private List<ClassControlObject> excludes = new ArrayList<ClassControlObject>();
    private String name;
    private AgentConnection connection;
    private ProbeSiteTree siteTree;
    private ProbeSettings.Entry settings;
    /**
     * Stays 0 unless readFrom reaches the body of the definition.
     */
    private long timeStamp;

    public ProbeDefinitionData(AgentConnection connection, ProbeSiteTree siteTree) {
        this.connection = connection;
        this.siteTree = siteTree;
    }

    /**
     * Stores the given list references as they are, so later changes the caller makes to those
     * lists show through the getters.
     */
    public ProbeDefinitionData(AgentConnection connection, ProbeSiteTree siteTree,
        String name, List<ProbeDefinition> probes, List<ClassControlObject> includes,
        List<ClassControlObject> excludes) {
        this.connection = connection;
        this.siteTree = siteTree;
        this.name = name;
        this.probes = probes;
        this.includes = includes;
        this.excludes = excludes;
    }

    public List<ProbeDefinition> getProbes() {
        return probes;
    }

    public String getName() {
        return name;
    }

    public ProbeSiteTree getSiteTree() {
        return siteTree;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public ProbeSettings.Entry getSettings() {
        return settings;
    }

    public List<ClassControlObject> getIncludes() {
        return includes;
    }

    public List<ClassControlObject> getExcludes() {
        return excludes;
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        super.readFrom(in, version);
        name = in.readUTF();
        if (in.readBoolean()) {
            // A single StructureReader serves both control object lists and every probe instance,
            // in that order.
            StructureReader structureReader = new StructureReader(in, Integer.MAX_VALUE);
            readControlObjects(in, structureReader, includes);
            readControlObjects(in, structureReader, excludes);
            while (in.readBoolean()) {
                ProbeInstance probeInstance = ProbeInstance.read(in, null, connection,
                        structureReader, Integer.MAX_VALUE);
                probes.add(probeInstance);
            }
            // The timestamp follows the last probe instance and comes before the optional
            // settings.
            timeStamp = in.readLong();
            // Only a definition named exactly "builtin.JdbcProbe" carries a settings entry in the
            // stream; for any other name, settings stays null and nothing is read here.
            if (name.equals("builtin.JdbcProbe")) {
                settings = new JdbcProbeEntry();
                settings.read(in, null, connection, Integer.MAX_VALUE);
            }
            ProbeHandler.readDescriptors(in, connection);
            // The site tree is read last, after the descriptors, so any change to the order above
            // shifts every later field.
            siteTree.readFrom(in, version, null);
        }
    }

    private void readControlObjects(ProfileInput in, StructureReader structureReader,
                                    List<ClassControlObject> controlObjects) throws IOException {
        // The prefix is the connection version number divided by 10000 with the remainder dropped;
        // for example, 123456 gives a prefix of 12. Each control object is built with that prefix
        // before it reads its own data.
        int prefix = (int) (connection.getVersionNumber() / 10000L);
        while (in.readBoolean()) {
            ClassControlObject co = new ClassControlObject(prefix);
            co.read(in, connection, structureReader, Integer.MAX_VALUE);
            controlObjects.add(co);
        }
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isRecordable() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return true;
    }
}

package com.zendeno.frontend.integration.core;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.wizard.IntegrationWizardChoice;

import java.util.Collections;
import java.util.List;

/**
 * One application server version the integration wizard can handle, identified by its integration
 * id. On its own it is a wizard choice with a single version, itself.
 */
public class ServerVersion extends IntegrationWizardChoice
{
    private final int id;

    private ServerVersion(int id, String name)
    {
        super(name);
        this.id = id;
    }

    /**
     * Returns the version for an integration id, or null for an id no wizard handles.
     */
    public static ServerVersion of(int id)
    {
        String name = nameOf(id);
        return name != null ? new ServerVersion(id, name) : null;
    }

    private static String nameOf(int id)
    {
        switch (id) {
            case 26: return "Caucho Resin 3.0";
            case 28: return "JBoss 4.x";
            case 30: return "Apache Tomcat 10.x";
            case 31: return "Jetty 11.x";
            case 32: return "Glassfish V6";
            case 67: return "Caucho Resin 3.1";
            case 68: return "jsvc service";
            case 70: return "Tanuki service wrapper";
            case 75: return "JBoss 5.1+";
            case 79: return "JBoss 6.0";
            case 81: return "JBoss 7.x";
            case 83: return "Caucho Resin 4.x";
            case 86: return "Eclipse Virgo 3.x";
            case 92: return "ObjectWeb Jonas 5.x";
            case 94: return "ColdFusion 11";
            case 96: return "WildFly";
            case 99: return "WebLogic Server 14c";
            case 100: return "[" + FrontendMessages.getMessage("generic.application.server.label") + "]";
            case 101: return "[" + FrontendMessages.getMessage("generic.application.label") + "]";
            case 106: return "install4j/exe4j project";
            case 107: return "Netbeans RCP application";
            case 200: return "IBM Websphere 9.x Application Server";
            default: return null;
        }
    }

    public int getId()
    {
        return id;
    }

    @Override
    public List<ServerVersion> getVersions()
    {
        return Collections.singletonList(this);
    }

    @Override
    public ServerVersion getSelected()
    {
        return this;
    }

    @Override
    protected void setSelected(ServerVersion version)
    {
        // A single version is always its own selection.
    }
}

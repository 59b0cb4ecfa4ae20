/*
 * Holds the probe's single setting, whether prepared statement parameters are captured, and moves
 * it between the config loader and a JDOM element. loadConfig reads it after the base settings,
 * defaulting to false. onEnter writes it as a "true" or "false" attribute, and onExit reads it
 * back, where a missing attribute gives false. equals and hashCode depend only on this flag, and
 * equals also requires the exact same class.
 */
package com.zendeno.agent.probe.hibernate;

import java.io.IOException;

import org.jdom.Element;

import com.zendeno.agent.probe.ScriptedProbeBase;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class JpaProbeSettings extends ScriptedProbeBase {

    private static final String PREPARED_STATEMENT_PARAMETERS = "preparedStatementParameters";

    private boolean preparedStatementParameters;

    public boolean isPreparedStatementParameters() {
        return preparedStatementParameters;
    }

    public void setPreparedStatementParameters( boolean preparedStatementParameters ) {
        this.preparedStatementParameters = preparedStatementParameters;
    }

    public void loadConfig( ConfigElement configElement ) throws IOException {
        super.loadConfig( configElement );
        preparedStatementParameters = configElement.getBoolean( PREPARED_STATEMENT_PARAMETERS, false );
    }

    public void onExit( Object data ) {
        Element element = (Element) data;
        // Boolean.valueOf ignores case, so "TRUE" enables the setting, while any other text,
        // including the empty default, disables it.
        preparedStatementParameters = Boolean.valueOf(
                element.getAttributeValue( PREPARED_STATEMENT_PARAMETERS, "" ) );
    }

    public void onEnter( Object data ) {
        Element element = (Element) data;
        element.setAttribute( PREPARED_STATEMENT_PARAMETERS, Boolean.toString( preparedStatementParameters ) );
    }

    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        JpaProbeSettings that = (JpaProbeSettings) o;

        if ( preparedStatementParameters != that.preparedStatementParameters ) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // Equal flags give equal hashes, which is consistent with equals.
        return ( preparedStatementParameters ? 1 : 0 );
    }

}

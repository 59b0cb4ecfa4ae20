/*
 * Holds one user-defined probe: a name, a description, a recursion flag, a meta-data script, a
 * conditional telemetry script and an ordered list of method groups. The list starts with one
 * group named "Default". writeContent compiles the two scripts against fixed signatures and then
 * instruments each group, each under its own origin on the CompileContext. writeTo and readFrom
 * turn the same state into and out of a JDOM element, and copy uses that XML form to build an
 * independent copy. Listener registration is forwarded to both script configs so that edits inside
 * the scripts reach the same listeners.
 */
package com.zendeno.probe;

import com.zendeno.session.SessionConfigBase;
import com.zendeno.script.CompileContext;
import com.zendeno.script.ConditionalScriptConfig;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.ScriptConfig;
import com.zendeno.script.ScriptMethodBuilder;
import com.welneria.scripting.ClassWrapper;
import com.welneria.scripting.ScriptException;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Custom probe.
 */
public class CustomProbe extends SessionConfigBase implements Cloneable {

    /**
     * Signature the meta-data script is compiled against: it returns nothing and gets a single
     * ProbeMetaData parameter named "metaData", the object the default code calls.
     */
    public static final ScriptMethodBuilder metaDataSchema = new ScriptMethodBuilder( 
            ClassWrapper.VOID, Arrays.asList( new MethodParameter( "metaData", new ClassWrapper( ProbeMetaData.class ))));
    /**
     * Signature for the telemetry script: it returns nothing and gets the shared probe-context
     * parameter followed by an int array named "data".
     */
    public static final ScriptMethodBuilder telemetryDataSchema = new ScriptMethodBuilder( 
            ClassWrapper.VOID, Arrays.asList( MethodParameter.PROBE_CONTEXT, new MethodParameter( "data", new ClassWrapper( int[].class ))));
    
    private String name = "";
    private String description = "";
    
    /**
     * Both script configs are created once in the constructor and never replaced, so listeners
     * attached to them stay valid for the life of the probe.
     */
    private ScriptConfig metaDataScript;
    private ConditionalScriptConfig telemetryDataScript;

    /**
     * Raw list of MethodGroup objects, cast on each use. Its order sets the numbering of the
     * "Method Group n" origins and the order of the "methodGroup" child elements.
     */
    private List methodGroups;
    
    private boolean ignoreRecursiveCalls; 

    public CustomProbe() {
        // A new probe always has one group, so a fresh probe can be written and compiled without
        // further setup.
        methodGroups = new ArrayList();
        
        MethodGroup defaultGroup = new MethodGroup();
        defaultGroup.setName( "Default");
        methodGroups.add( defaultGroup );
        // The meta-data script is seeded with sample code that turns on recording at startup,
        // events, telemetry with one custom series, control objects and payloads.
        metaDataScript = new ScriptConfig( 
                "metaDataScript",  "RunScriptMetaData",  
                "Probe configuration");
        metaDataScript.setCode( "// Note: Name and description are set automatically \n\n" 
            +"// With this call, you can start recording automatically\n" 
            +"metaData.recordOnStartup(true);\n" 
            +"\n" 
            +"// This will enable on the events view\n" 
            +"// Note: You still have have to generate events in the method interceptions\n" 
            +"metaData.events(true);\n" 
            +"\n" 
            +"// This will enable the telemetry view\n" 
            +"// Note: You still have have to publish telemetry values in the telemetry script\n" 
            +"metaData.telemetry(true);\n" 
            +"metaData.addCustomTelemetry(\"My telemetry\", Unit.PLAIN, 1f);\n" 
            +"\n" 
            +"// This will enable the control objects and the time line view\n" 
            +"// Note: You still have to create control objects in the method interceptions\n" 
            +"metaData.controlObjectView(true);\n" 
            +"\n" 
            +"\n" 
            +"// This will annotate data into the call tree view ane enable the hot spots view\n" 
            +"// Note: You still have to create payloads in the method interceptions\n" 
            +"metaData.payload(true);\n" 
            +"metaData.payloadName(\"My payload\");"); 
                
        // The telemetry script gets no starting code, unlike the meta-data script.
        telemetryDataScript = new ConditionalScriptConfig( 
                "telemetryDataScript",  "RunScriptTelemetryData", 
                "Telemetry data");
    }

    public String getName() { return name; }
    /**
     * The event is fired with the old and new values before the field is assigned, so listeners
     * run while the getter still returns the old name.
     */
    public void setName( String name ) { firePropertyChange( "name", this.name, name ); this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description ) { firePropertyChange( "description", this.description, description ); this.description = description; }

    public boolean isIgnoreRecursiveCalls() { return ignoreRecursiveCalls; }
    public void setIgnoreRecursiveCalls( boolean ignoreRecursiveCalls ) { firePropertyChange( "ignoreRecursiveCalls", this.ignoreRecursiveCalls, ignoreRecursiveCalls ); this.ignoreRecursiveCalls = ignoreRecursiveCalls; }

    public List getMethodGroups() { return methodGroups; }
    public void setMethodGroups(List methodGroups) { this.methodGroups = methodGroups; }

    public ScriptConfig getMetaDataScript() { return metaDataScript; }
    public ConditionalScriptConfig getTelemetryDataScript() { return telemetryDataScript; }

    /**
     * Compiles in a fixed order: meta data, then telemetry, then every method group. Each push is
     * matched by a pop, so messages from each step are tagged with the right origin. An exception
     * thrown in the middle skips the remaining pops.
     */
    public void writeContent( CompileContext context ) throws IOException, ScriptException {
        context.pushOrigin( "Meta Data" );
        metaDataScript.compile( metaDataSchema.build( context.getScripts()), context );
        context.popOrigin();

        context.pushOrigin( "Telemetry Data" );
        telemetryDataScript.compile( telemetryDataSchema.build( context.getScripts()), context );
        context.popOrigin();

        // Group numbers start at 1. With two groups the origins are "Method Group 1" and "Method
        // Group 2".
        for ( int i = 0; i < methodGroups.size(); i++ ) {
            context.pushOrigin( "Method Group " + (i+1) );
            ((MethodGroup)methodGroups.get( i )).writeMethods( context );
            context.popOrigin();
        }
    }

    /**
     * Attaches the listener here and on both script configs, the same three targets the
     * addListener override reaches.
     */
    public void addAllListeners( PropertyChangeListener listener ) {
        addListener( listener );
        metaDataScript.addListener( listener );
        telemetryDataScript.addListener( listener );
    }

    public void removeAllListeners( PropertyChangeListener listener ) {
        removeListener( listener );
        metaDataScript.removeListener( listener );
        telemetryDataScript.removeListener( listener );
    }
    
    public CustomProbe copy() {
        try {
            // clone is the shallow Object copy, so fields such as the methodGroups list still
            // refer to the same objects as the source until the XML reload below.
            CustomProbe copy = (CustomProbe) clone();
            // reload the clone from its own XML form
            copy.loadFromXml( copy.toXmlString());
            return copy;
        }
        catch( CloneNotSupportedException ex ) {
            // A null result means cloning was refused, not an empty probe.
            return null;
        }
    }

    @Override
    public void writeTo( Element element ) {
        // Each group goes into its own "methodGroup" child, in list order, ahead of the script and
        // simple-value output.
        for ( Iterator it = methodGroups.iterator(); it.hasNext(); ) {
            MethodGroup methodGroup = (MethodGroup) it.next();
            Element methodGroupElement = new Element( "methodGroup" );
            methodGroup.writeTo( methodGroupElement );
            element.addContent( methodGroupElement );
        }
        // Both script configs write into the probe's own element rather than into a child element.
        metaDataScript.writeTo( element );
        telemetryDataScript.writeTo( element );
        writeString( element, "name", name );
        writeString( element, "description", description );
        writeBoolean( element, "ignoreRecursiveCalls", ignoreRecursiveCalls );
    }

    @Override
    public void readFrom( Element element ) {
        // The list is emptied first, so after the read it holds exactly one new group for each
        // "methodGroup" child. With no such children it stays empty, which drops the default
        // group.
        methodGroups.clear();
        for ( Iterator it = element.getChildren( "methodGroup" ).iterator(); it.hasNext(); ) {
            Element methodGroupElement = (Element) it.next();
            MethodGroup methodGroup = new MethodGroup();
            methodGroup.readFrom( methodGroupElement );
            methodGroups.add( methodGroup );
        }
        metaDataScript.readFrom( element );
        telemetryDataScript.readFrom( element );
        // The current values are the fallbacks, so a missing name, description or flag keeps what
        // the probe already had.
        name = readString( element, "name", name ); 
        description = readString( element, "description", description ); 
        ignoreRecursiveCalls = readBoolean( element, "ignoreRecursiveCalls", ignoreRecursiveCalls );
    }
    
    /**
     * Registers on the base class and on both script configs, so one call covers changes anywhere
     * in the probe.
     */
    @Override
    public void addListener( PropertyChangeListener listener ) {
        super.addListener( listener );
        metaDataScript.addListener( listener );
        telemetryDataScript.addListener( listener );
    }
    
    /**
     * The scoped removal is applied to the base class only. The script configs drop the listener
     * without a scope.
     */
    @Override
    public void removeListener( String scope, PropertyChangeListener listener ) {
        super.removeListener( scope, listener );
        metaDataScript.removeListener( listener );
        telemetryDataScript.removeListener( listener );
    }
}

/*
 * Holds the settings of one built-in probe picked by class name: enabled, event recording, payload
 * annotation, the agent-side Probe2 configuration and one conditional script config per script the
 * probe exposes. The script map is rebuilt whenever the Probe2 configuration is set, using the
 * script names that configuration reports. writeScripts compiles each enabled script against a
 * signature built from that configuration's parameter and return types. writeTo and readFrom save
 * and restore the flags, the configuration and the scripts, and copy gives each script config its
 * own copy.
 */
package com.zendeno.probe;

import com.zendeno.session.SessionConfigBase;
import com.zendeno.session.ProbeType;
import com.zendeno.script.CompileContext;
import com.zendeno.script.ConditionalScriptConfig;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.ScriptMethod;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.util.AgentConfig;
import com.welneria.scripting.ClassWrapper;
import com.welneria.scripting.ScriptException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * configuration for hooking probe, contain it's name, settings and script configs
 */
public class ProbeConfig extends SessionConfigBase implements Cloneable {

    private String name = "";
    private boolean enabled;
    private boolean recordEvents;
    private boolean annotatePayloads;
    private Probe2 configuration;
    private Map scriptConfigs;

    public ProbeConfig(String probeName, boolean enabled) {
        this.name = probeName;
        this.enabled = enabled;
        // The probe type is optional. An unknown name skips its default settings, but a
        // configuration is still requested for it.
        ProbeType probeType = ProbeType.fromProbeClassName( probeName );
        if ( probeType != null ) {
            probeType.configureSettings( this );
        }
        setConfiguration(AgentConfig.createProbe(name));

    }

    public ProbeConfig() {

    }

    @Override
    public void writeTo( Element element ) {
        // Everything goes into a new "probe" child element that is added to the given element.
        Element probeElement = new Element( "probe" );
        writeString( probeElement, "name", name );
        writeBoolean( probeElement, "enabled", enabled );
        if ( configuration != null ) {
            configuration.writeTo( probeElement );
        }
        for (Object o : this.scriptConfigs.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Each script is written under a child element named after its script name, and
            // readFrom looks it up by that same key.
            Element entryElement = new Element((String) entry.getKey());
            ConditionalScriptConfig conditionalScriptConfig = (ConditionalScriptConfig) entry.getValue();
            conditionalScriptConfig.writeTo( entryElement );
            probeElement.addContent( entryElement );
        }
        element.addContent( probeElement );

        writeBoolean(probeElement, "events", recordEvents);
        writeBoolean(probeElement, "annotatePayloads", annotatePayloads);
    }

    @Override
    public void readFrom( Element element ) {
        name = readString( element, "name", name ); 
        enabled = readBoolean( element, "enabled", enabled );
        // The name has to be read first, since the configuration and the set of script keys are
        // derived from it. Setting the configuration also replaces the script map, so the reads
        // below fill new script configs.
        setConfiguration(AgentConfig.createProbe(name));
        if ( configuration != null ) {
            configuration.readFrom( element );
        }
        for (Object o : this.scriptConfigs.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Element childElement = element .getChild((String) entry.getKey());
            // A script with no matching child element keeps its freshly created defaults.
            if ( childElement != null ) {
                ((ConditionalScriptConfig) entry.getValue()).readFrom(childElement);
            }
        }
        recordEvents = readBoolean(element, "events", recordEvents);
        annotatePayloads = readBoolean(element, "annotatePayloads", annotatePayloads);
    }

    public String getName() {
        return name;
    }
  
    public boolean isEnabled() {
        return enabled;
    }

    public Probe2 getConfiguration() {
        return configuration;
    }

    public ConditionalScriptConfig getScriptConfig(String name) {
        return (ConditionalScriptConfig) scriptConfigs.get(name);
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    public ProbeConfig setAnnotatePayloads(boolean annotatePayloads) {
        this.annotatePayloads = annotatePayloads;
        return this;
    }

    public ProbeConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isRecordEvents() {
        return recordEvents;
    }

    public ProbeConfig setRecordEvents(boolean recordEvents) {
        this.recordEvents = recordEvents;
        return this;
    }

    /**
     * Every call replaces the script map, so any earlier script configs are dropped. With a null
     * configuration or no script names the map ends up empty.
     */
    private void setConfiguration( Probe2 configuration ) {
        this.configuration = configuration;
        scriptConfigs = new HashMap();
        if ( this.configuration != null ) {
            String[] scriptNames = this.configuration.getScriptNames();
            if ( scriptNames != null ) {
                for ( int i = 0; i < scriptNames.length; i++ ) {
                    String scriptName = scriptNames[ i ];
                    ConditionalScriptConfig existingConfig = new ConditionalScriptConfig( "script", "ProbeScript", scriptName );
                    scriptConfigs.put( scriptName, existingConfig );
                }
            }
        }
    }

    public ScriptMethod createProbeSpec(String scriptName, List scripts) {
        List parameters = new ArrayList();
        //first we get the parameters
        Class[] all_parameter_type = configuration.getParameterTypes(scriptName);
        String[] all_parameter_name = configuration.getParameterNames(scriptName);
        // The type and name arrays are read as parallel arrays indexed together, and the type
        // array sets the count.
        for(int i=0; i<all_parameter_type.length; i++){
            parameters.add(new MethodParameter(all_parameter_name[i], new ClassWrapper(all_parameter_type[i])));
        }

        //now create probespec
        return new ScriptMethod( new ClassWrapper( configuration.getReturnType(scriptName)), parameters, scripts );
    }

    public void writeScripts(CompileContext context) throws IOException, ScriptException {
        for (Object o : this.scriptConfigs.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String scriptName = (String)entry.getKey();
            // Only scripts the configuration marks as enabled are compiled. The map is a HashMap,
            // so the compile order is not fixed.
            if(this.getConfiguration().isScriptEnabled(scriptName)){
                ScriptMethod spec = this.createProbeSpec(scriptName, context.getScripts());
                ConditionalScriptConfig conditionalScriptConfig = (ConditionalScriptConfig) entry.getValue();
                conditionalScriptConfig.compile(spec,context);
            }
        }

    }
    public ProbeConfig copy() {
        try {
            ProbeConfig copy = (ProbeConfig) super.clone();
            // The shallow clone would share the script map, so a new map is filled with
            // copyConditional copies. The Probe2 configuration object is still shared with the
            // source.
            copy.scriptConfigs = new HashMap();
            for (Object o : this.scriptConfigs.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                ConditionalScriptConfig conditionalScriptConfig = (ConditionalScriptConfig) entry.getValue();
                copy.scriptConfigs.put(entry.getKey(),conditionalScriptConfig.copyConditional());
            }
            return copy;
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return null;
        }

    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        final ProbeConfig probeConfig = (ProbeConfig) o;

        // scriptConfigs takes no part in equality. Two configs that differ only in their script
        // texts compare as equal.
        if ( enabled != probeConfig.enabled ) return false;
        if ( recordEvents != probeConfig.recordEvents ) return false;
        if ( annotatePayloads != probeConfig.annotatePayloads ) return false;
        if ( configuration != null ? !configuration.equals( probeConfig.configuration ) : probeConfig.configuration != null ) return false;
        if ( name != null ? !name.equals( probeConfig.name ) : probeConfig.name != null ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Equal objects have equal names, so hashing by name alone keeps hashCode consistent with
        // equals.
        return name != null ? name.hashCode() : 0;
    }

    public String getShortName() {
        if (name == null) return "<unknown>";
        // For "a.b.Probe" the last dot is at index 3, so the result is "Probe". A name without
        // dots is returned as is.
        int index = name.lastIndexOf( '.' );
        if (index > -1) {
            return name.substring( index + 1 );
        }
        return name;
    }

    @Override
    public String toString() {
        return "ProbeConfig{" +
                "probeName='" + name + '\'' +
                ", enabled=" + enabled +
                ", recordEvents=" + recordEvents +
                ", configuration=" + configuration +
                ", scriptConfigs=" + scriptConfigs +
                '}';
    }

    @Override
    public Object clone () throws CloneNotSupportedException {
        // clone goes through copy, so cloned instances also get their own script configs.
        return copy();
    }
}

package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.util.collections.CacheMap;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Collections;
import java.util.Map;

/**
 * Probe for class loading: custom events for each load and collected events when an entry expires
 * from the open-event map.
 */
public class ClassLoadProbe extends AbstractProbe 
{
	/**
	 * Created eagerly at class initialization, so getInstance never returns null.
	 */
	private static ClassLoadProbe instance = new ClassLoadProbe();
	
	/**
	 * Keys are control objects mapped to open-event descriptors; when the cache drops an entry,
	 * ClassEventListener is told and records a collected event. Wrapped so hook threads can write
	 * to it concurrently.
	 */
	Map openEvents = Collections.synchronizedMap(new CacheMap().withRemovalListener(new ClassEventListener(this)));

	/**
	 * Static method for getting the instance.
	 * @return The unique instance of this probe
	 */
	public static ClassLoadProbe getInstance()
	{
		return instance;
	}

	/**
	 * The probe's context, for the open event creator and the collected event listener.
	 */
	ProbeContext getContext()
	{
		return contextImpl;
	}
	
    /**
	 * Returns the ProbeMetaData object with the meta data about the probe. 
	 * (see ProbeMetaData in the com.zendeno.agent.probe.structures package for
	 * a detailed description)   
	 * @return A ProbeMetaData object with the probe's definition 
     */
	@Override
	public ProbeMetaData getMetaData()
	{
		ProbeMetaData metaData = 
			ProbeMetaData.create("ClassLoader").payload(false).events(true).telemetry(true).controlObjectView(true);
		metaData.uncappedEvents(true).untimed(true).heapWalkerControlObject(true);
		metaData.closeTypeName("Collected");
		metaData.customTypeNames(new String[]{"Class load"});
		// Index 0 is the only custom type, "Class load", so count telemetry and the sum group both
		// cover every class load event.
		int idx[] = new int[]{0};
		metaData.addCountTelemetry("Class loads", idx, "cl", false);
		// Uses the same "cl" key as the count telemetry above.
		metaData.addOpenControlObjectTelemetry("Recorded Class Loaders", "cl");
	    metaData.addSumGroup("Class", idx);
	    return metaData;
	}
	
	/**
	 * Returns an empty array for a class load probe.
	 * @return An array of all the interception definitions
	 */
	public InterceptionDefinition[] getInterceptionMethods()
	{
		// No methods are intercepted; events come from recordClassLoad and from OpenEventCreator.
		return new InterceptionDefinition[0];
	}
	
	/* --------------------------- hooks starting here ------------------------------ */

	/**
	 * Creates a class load event for the given class and loader if the probe is recording.
	 */
    public void recordClassLoad(Class cls, ClassLoader loader)
	{
    	// Nothing is created while recording is off, so events from that window are never recorded
    	// later.
    	if (contextImpl.isEnabled())
    	{
    		// Type 0 is the "Class load" custom type; the loader is the control object.
    		contextImpl.attach(null, contextImpl.recordIndexedEvent(cls.getName(), 0, loader));
    	}
	}

    @Override
    public EventRecorder.CreationInfoSource getOpenEventCreator()
    {
    	return new OpenEventCreator(this);
    }
    
    @Override
    public void setConfiguration(ProbeConfiguration newContext, ToggleState classLoadProbeState, boolean newRecordingState) 
    {
    	super.setConfiguration(newContext, classLoadProbeState, newRecordingState);
        // The agent-wide class recording flag follows the probe state: off when disabled, on only
        // when enabled and already recording.
        if (classLoadProbeState == ToggleState.DISABLED)
        {
            Agent.setClassProbeRecording(false);
        } 
        else if (classLoadProbeState == ToggleState.ENABLED && recording)
        {
            Agent.setClassProbeRecording(true);
        }
    }
    
    @Override
    public void setRecording(boolean newRecordingState, boolean eventRecording, boolean specialRecording) 
    {
    	super.setRecording(newRecordingState, eventRecording, specialRecording);
        // While disabled the agent flag is left off, whatever recording state is asked for.
        if (enabled) Agent.setClassProbeRecording(newRecordingState);
    }

    @Override
    public void expungeStaleEntries()
    {
    	super.expungeStaleEntries();
    	// the lookup makes the map purge its collected entries
	    openEvents.containsKey(null);
    }
}

/*
 * Payload that gathers secondary payloads, merging equal ones into one stored instance, plus an
 * ordered list of secondary events. Secondaries can be added in bulk under the object's lock, and
 * a clone gets its own copy of each stored secondary.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.structures.Origin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiPayloadInfo extends BasePayloadInfo {
	/**
	 * Key and value are the same object; lookup by an equal payload returns the instance to merge
	 * into.
	 */
	private Map secondaries;
	/**
	 * Created on the first add; null means no entries have been added.
	 */
	private List entries;

    public MultiPayloadInfo(String s) {
        super(s);
    }

    /**
     * With an origin, only its call tree id and thread id are copied.
     */
    public MultiPayloadInfo(String s, Origin a) {
        this(s);
        if (a == null) {    // Use current annotation data
            AnnotationHandler.fillAnnotationInfo(this, true);
        } else {            // Set specified annotation data
            setCallTreeId(a.getCallTreeId());
            setThreadId(a.getThreadId());
        }
    }

    public Collection getSecondaryPayloads() {
        return secondaries == null ? null : secondaries.keySet();
    }

    public List getEntries() {
        return entries;
    }

    public void clearEntries() {
        entries = null;
    }

    /**
     * The passed object itself is stored on first sight, so merging later equal payloads changes
     * the caller's instance.
     */
    public void addSecondary(TypedPayloadInfo ap) {
        if (secondaries == null)
            secondaries = new HashMap(5);
        TypedPayloadInfo wrappedAnnotationPayload = (TypedPayloadInfo)secondaries.get(ap);
        if (wrappedAnnotationPayload == null)
        	secondaries.put(ap, ap);
        else
            wrappedAnnotationPayload.merge(ap);
	}

    public void addEntry(SecondaryEvent entry) {
        if (entries == null) {
            entries = new ArrayList(5);
        }
        entries.add(entry);
    }

	/**
	 * The first call copies the given collection into a new list, so later changes to the argument
	 * are not seen; null is ignored.
	 */
	public void addEntries(Collection entries) {
        if (entries != null) {
            if (this.entries == null)
                this.entries = new ArrayList(entries);
            else
                this.entries.addAll(entries);
        }
    }


	public void addSecondaries(Collection secondaries) {
		if (secondaries != null) {
			synchronized (this) {
				Iterator e = secondaries.iterator();
				while (e.hasNext()) {
                    addSecondary((TypedPayloadInfo)e.next());
				}
			}
		}
	}

    /**
     * Secondaries' descriptors are put after this payload's own, so for the same text a
     * secondary's descriptor replaces it in the map.
     */
    public void addAllDescriptors(Map descriptors) {
        super.addAllDescriptors(descriptors);

        if (secondaries != null) {
            synchronized (this) {
                Iterator e = secondaries.keySet().iterator();
                while (e.hasNext()) {
                    BasePayloadInfo p = (BasePayloadInfo) e.next();
                    p.addAllDescriptors(descriptors);
                }
            }
        }

    }

    /**
     * Each secondary is cloned into a new map; the entries list is not copied, so the clone shares
     * it with this object.
     */
    public Object clone() {
        MultiPayloadInfo n = (MultiPayloadInfo)super.clone();
        if (secondaries != null) {
            n.secondaries = new HashMap(secondaries.size());
            for (Iterator it = secondaries.keySet().iterator(); it.hasNext();) {
                BasePayloadInfo p = (BasePayloadInfo)it.next();
                BasePayloadInfo pNew = (BasePayloadInfo)p.clone();
                n.secondaries.put(pNew, pNew);
            }
        }
        return n;
    }
}

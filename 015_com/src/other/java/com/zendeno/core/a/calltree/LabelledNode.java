package com.zendeno.core.a.calltree;

import com.zendeno.agent.probe.payload.ProbeEvent;
import com.zendeno.core.calltree.CallTreeBuilder;
import com.zendeno.core.calltree.Labelled;
import com.zendeno.core.tree.AnnotationEntry;
import com.zendeno.core.tree.ExecutionSiteTree;

import java.util.Objects;

public class LabelledNode extends ExecutionSiteTree implements Labelled
{
    private String label;

    public LabelledNode(String label)
    {
        super(CallTreeBuilder.ANNOTATION_TYPE, (short)0);
        this.label = label;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    /**
     * Merges the sample into the entry with the same type and description; if none exists, a new
     * entry is built from the sample's type and descriptor and added first.
     */
    public void addSample(ProbeEvent sample)
    {
        AnnotationEntry e = findEntry(sample);
        if (e == null)
        {
            e = new AnnotationEntry(sample.getType(), sample.getDescriptor());
            addAnnotation(e);
        }
        e.merge(sample);
    }

    private AnnotationEntry findEntry(ProbeEvent sample)
    {
        for (AnnotationEntry entry : getAnnotations())
        {
            if (Objects.equals(entry.getDescription(), sample.getDescription())
                    && entry.getType() == sample.getType())
            {
                return entry;
            }
        }
        return null;
    }
}

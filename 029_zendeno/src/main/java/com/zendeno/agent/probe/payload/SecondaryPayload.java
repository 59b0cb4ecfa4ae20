/*
 * Secondary payload whose equality and hash depend only on the descriptor and type, so equal ones
 * fold together in hash maps and in PayloadMerger.
 */
package com.zendeno.agent.probe.payload;

public class SecondaryPayload extends DeferrablePayloadInfo
{
    //~ Constructors -----------------------------------------------------------

    public SecondaryPayload()
    {
    }

    protected SecondaryPayload(int type, Object descriptor)
    {
        super(type, descriptor);
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void merge(BasePayloadInfo secondaryPayload)
    {
        super.merge(secondaryPayload);
    }

    @Override
    public boolean equals(Object o)
    {
        // The instanceof check lets subclasses be equal to this class too.
        if (!(o instanceof SecondaryPayload))
        {
            return false;
        }

        BasePayloadInfo other = (BasePayloadInfo)o;
        if (!isDescriptionEqual(other))
        {
            return false;
        }

        return getType() == other.getType();
    }

    @Override
    public DeferrablePayloadInfo copy()
    {
        return new SecondaryPayload(type, getDescriptor());
    }

    @Override
    public int hashCode()
    {
        // Hash is 29 times the hash of the descriptor's text (0 when null) plus getType, in line
        // with equals.
        return 29
               * ((descriptor != null && descriptor.toString() != null) ? descriptor.toString().hashCode() : 0)
               + getType();
    }
}

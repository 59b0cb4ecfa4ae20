/*
 * Rebuilds a payload as a new object with the same descriptor, the source merged in, and the
 * source's type and primary count. wrap chooses the class by class marker: 3 gives SamplePayload,
 * 4 gives DetailedPayload, and anything else gives TypedPayload. Each class keeps the type in its
 * own field and returns it from getType. Equality in each class needs an instance of that class,
 * an equal description and an equal type. hashCode hashes the descriptor text and type in the same
 * way, so hash maps can fold wrapped payloads.
 */
package com.zendeno.agent.probe.payload;

public class TypedPayload extends BasePayloadInfo
{
    /**
     * Returned by getType in place of any type logic of the superclass.
     */
    protected int type;

    //~ Static methods ---------------------------------------------------------

    public static BasePayloadInfo wrap(BasePayloadInfo payload)
    {
        // Markers 3 and 4 are the ones TwoSlotPayload and QuadSlotPayload report. Marker 2 and any
        // other value fall through to a plain TypedPayload.
        switch (payload.getClassMarker())
        {
        case 3:
            return new SamplePayload(payload);
        case 4:
            return new DetailedPayload(payload);
        }

        return new TypedPayload(payload);
    }

    //~ Constructors -----------------------------------------------------------

    protected TypedPayload(BasePayloadInfo descriptionPayload)
    {
        super(descriptionPayload.getDescriptor());
        // The source is merged in first. The type and count are then overwritten from the source,
        // so whatever merge did to count is replaced by getPrimaryCount.
        merge(descriptionPayload);
        type = descriptionPayload.getType();
        count = descriptionPayload.getPrimaryCount();
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only TypedPayload instances, including subclasses, can be equal. Description and type
        // decide the result.
        if (!(o instanceof TypedPayload))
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
    public int hashCode()
    {
        // Hash is 29 times the descriptor text's hash (0 when null) plus the type, in line with
        // equals.
        return 29
               * ((descriptor != null && descriptor.toString() != null) ? descriptor.toString().hashCode() : 0)
               + getType();
    }

    //~ Inner Classes ----------------------------------------------------------

    protected static class SamplePayload extends DualPayloadInfo
    {
        protected int type;

        public SamplePayload(BasePayloadInfo descriptionPayload)
        {
            super(descriptionPayload.getDescriptor());
            // Same order as TypedPayload: merge first, then fix type and count from the source.
            merge(descriptionPayload);
            type = descriptionPayload.getType();
            count = descriptionPayload.getPrimaryCount();
        }

        @Override
        public int getType()
        {
            return type;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality needs a SamplePayload with an equal description and type.
            if (!(o instanceof SamplePayload))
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
        public int hashCode()
        {
            return 29
                   * ((descriptor != null && descriptor.toString() != null) ? descriptor.toString().hashCode() : 0)
                   + getType();
        }
    }

    protected static class DetailedPayload extends QuadPayloadInfo
    {
        protected int type;

        public DetailedPayload(BasePayloadInfo descriptionPayload)
        {
            super(descriptionPayload.getDescriptor());
            // Same order as TypedPayload: merge first, then fix type and count from the source.
            merge(descriptionPayload);
            type = descriptionPayload.getType();
            count = descriptionPayload.getPrimaryCount();
        }

        @Override
        public int getType()
        {
            return type;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality needs a DetailedPayload with an equal description and type.
            if (!(o instanceof DetailedPayload))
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
        public int hashCode()
        {
            return 29
                   * ((descriptor != null && descriptor.toString() != null) ? descriptor.toString().hashCode() : 0)
                   + getType();
        }
    }
}

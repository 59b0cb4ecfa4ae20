/*
 * Pairs a collection of FailureItem elements with a ReferenceFilter owner, holding both by
 * reference.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.response.failure.FailureItem;

import java.util.Collection;

public class ElementCollectionMessage extends Query
{

    private final Collection<? extends FailureItem> elements;
    private final ReferenceFilter owner;

    public ElementCollectionMessage(Collection<? extends FailureItem> elements, ReferenceFilter owner)
    {
        // The constructor takes no type, so Integer.MIN_VALUE is passed to Query; setType can
        // replace it afterwards.
        super(Integer.MIN_VALUE);
        this.elements = elements;
        this.owner = owner;
    }

    public Collection<? extends FailureItem> getElements()
    {
        return elements;
    }

    public ReferenceFilter getOwner()
    {
        return owner;
    }
}

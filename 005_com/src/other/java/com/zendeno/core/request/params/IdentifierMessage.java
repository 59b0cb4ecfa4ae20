/*
 * Carries an IntRange of identifiers under a Query type, together with one of three IdType
 * constants naming which kind of identifier the range holds.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.util.collections.IntRange;

public class IdentifierMessage extends Query
{

    private final IntRange value;
    private final IdType idType;

    public IdentifierMessage(int type, IntRange value, IdType idType)
    {
        super(type);
        this.value = value;
        this.idType = idType;
    }

    public IntRange getValue()
    {
        return value;
    }

    public IdType getIdType()
    {
        return idType;
    }

    public enum IdType
    {
        ITEM_ID, CLASS_ID, TAG
    }

}

/*
 * Lists the profiling granularities, each with a wire id from 0 to 3, a display label ending in a
 * space and a lookup key. fromKey resolves a stored key back to a constant.
 */
package com.zendeno.core.comm.message;

public enum ProfileScope implements Selectable
{
    METHOD(0, "Methods ", "method"),
    CLASS(1, "Classes ", "class"),
    PACKAGE(2, "Packages ", "package"),
    J2EE_COMPONENTS(3, "Java EE Components ", "component");
    
    /**
     * Holds every scope except METHOD, in declaration order.
     */
    private static final ProfileScope[] nonMethodScopes = {CLASS, PACKAGE,
            J2EE_COMPONENTS};
    
    public static ProfileScope[] getNonMethodScopes()
    {
        return nonMethodScopes;
    }

    private int id;
    private String label, key;
    
    public static ProfileScope fromKey(String key)
    {
        // A missing key falls back to METHOD, while a key that matches no constant, e.g. "module",
        // returns null, so callers must handle both outcomes.
        if (key == null)
            return METHOD;

        for (ProfileScope scope : ProfileScope.values())
        {
            if (scope.getKey().equals(key))
                return scope;
        }
        return null;
    }

    private ProfileScope(int id, String label, String key)
    {
        this.id = id;
        this.label = label;
        this.key = key;
    }

    public int getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return label;
    }
}

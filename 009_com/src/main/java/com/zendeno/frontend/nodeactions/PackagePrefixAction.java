/*
 * Colorization action for one fixed package prefix, such as "org.demo.", which serves as both its
 * menu label and its marker target.
 */
package com.zendeno.frontend.nodeactions;

import com.zendeno.frontend.flamegraph.FlameGraphMarkers;

public class PackagePrefixAction extends ColorizationAction
{
    private String prefix;

    public PackagePrefixAction (String prefix, FlameGraphMarkers markers)
    {
        super(markers);
        this.prefix = prefix;
        setLabel(prefix);
    }

    @Override
    protected String getTargetName ()
    {
        return prefix;
    }
}

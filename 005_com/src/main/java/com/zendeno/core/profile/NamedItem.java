/*
 * Time series with a settable name, a marked flag and two enable flags, where disabling also
 * clears the dependent flag.
 */
package com.zendeno.core.profile;

public abstract class NamedItem extends AbstractTimeSeries
{
    private String name;
    private boolean marked;
    private boolean enabled;
    private boolean dependentEnabled;

    public NamedItem(String name)
    {
        this.name = name;
    }

    /**
     * Returns the current name unchanged, which may be null.
     */
    public String createState()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setMarked(boolean marked)
    {
        this.marked = marked;
    }

    public boolean isMarked()
    {
        return marked;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // Disabling forces dependentEnabled off; enabling leaves it as it was, and
        // setDependentEnabled does not check enabled.
        if (!enabled) this.dependentEnabled = false;
    }

    public boolean isDependentEnabled()
    {
        return dependentEnabled;
    }

    public void setDependentEnabled(boolean dependentEnabled)
    {
        this.dependentEnabled = dependentEnabled;
    }

    @Override
    protected int getBucketSize()
    {
        return 2;
    }

}

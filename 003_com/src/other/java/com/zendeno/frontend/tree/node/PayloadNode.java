/*
 * Tree node for one payload, defined by a time, a count and a description. Its display label is
 * the subclass's primary and secondary parts followed by the escaped description, built on the
 * first `toString` and then cached. Nodes sort by time descending, then count descending, then
 * description ascending. `putAttributes` exposes the same values for XML export.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.StyledLabelUtil;

import java.util.Map;

public abstract class PayloadNode
    extends PayloadBase
    implements XmlNode, Comparable
{
    /**
     * Nothing here resets it, so a subclass whose values change has to set it back to null to get
     * a new label.
     */
    protected String cachedLabel;

    abstract public long getTime();
    abstract public int getCount();
    abstract public String getDescription();

    protected PayloadNode() { }

    abstract protected void appendPrimary(StringBuilder buffer);
    abstract protected void appendSecondary(StringBuilder buffer);

    @Override
    public String getElementName()
    {
        return "payload";
    }

    @Override
    public boolean writesLeafAttribute()
    {
        return false;
    }

    @Override
    public String toString()
    {
        if (cachedLabel == null)
        {
            buildLabel();
        }

        return cachedLabel;
    }

    private void buildLabel()
    {
        StringBuilder buffer = new StringBuilder();
        
        appendPrimary(buffer);
        appendSecondary(buffer);
        buffer.append(toStyledText(getDescription()));

        cachedLabel = buffer.toString();
    }

    protected String toStyledText(String text)
    {
        return StyledLabelUtil.escape(text);
    }

    @Override
    public int compareTo(Object o)
    {
        return compareByTime((PayloadNode)o);
    }

    public int compareByTime(PayloadNode otherNode)
    {
        long otherTime = otherNode.getTime();
        long time = getTime();

        // Example: this 50, other 80 gives a diff of 30 and a result of 1, so larger times sort
        // first. The long diff is reduced to a sign rather than cast to int.
        long diff = otherTime - time;

        if (diff == 0)
        {
            // Equal times fall back to count, also largest first, and then to description in
            // natural order.
            int countDiff = otherNode.getCount() - getCount();
            if (countDiff != 0) return countDiff;

            return getDescription().compareTo(otherNode.getDescription());
        }
        
        return (diff > 0) ? 1 : -1;
    }
    
    @Override
    public void putAttributes(Map<String, String> attrs)
    {
        attrs.put("description", getDescription());
        // Subclasses can drop the time attribute, or rename the time and count attributes through
        // the two getters below.
        if (!hidesTime())
        {
        	attrs.put(getTimeAttributeName(), String.valueOf(getTime()));
        }
        attrs.put(getCountAttributeName(), String.valueOf(getCount()));
    }
    
    protected String getTimeAttributeName()
    {
    	return "time";
    }

    protected String getCountAttributeName()
    {
    	return "count";
    }

    protected boolean hidesTime()
    {
        return false;
    }
}

/*
 * Holds per-node layout settings: four margins, spacing, ratio, offset, weight and an enabled
 * flag, with an owner fixed at construction. The rank set at construction, or later through
 * setRank, is the only thing that decides ordering. Setters check ranges only where shown, so the
 * other values accept any double.
 */
package app.curve.segment;

public class NodeInfo implements Comparable
{
    private NodeInfoOwner owner;
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;
    private double spacing;
    private double ratio;
    private int rank;
    /**
     * enabled starts true; every numeric setting other than rank starts at 0.
     */
    private boolean enabled = true;
    private double offset;
    private double weight;
    /**
     * Creates a new instance.
     */
    NodeInfo(int rank, NodeInfoOwner owner)
    {
        this.rank = rank;
        this.owner = owner;
    }
    /**
     * Returns the rank.
     */
    public int getRank()
    {
        return rank;
    }
    /**
     * Sets a rank for this node info.
     */
    void setRank(int rank)
    {
        this.rank = rank;
    }
    /**
     * Orders by rank alone, so two infos with equal rank compare as 0 even when every other
     * setting differs; e.g. ranks 2 and 5 give -1.
     */
    public int compareTo(Object o)
    {
        int orank = ((NodeInfo) o).rank;
        if(rank < orank)
            return -1;

        if(rank == orank)
            return 0;

        return +1;
    }

    public double getLeftMargin()
    {
        return leftMargin;
    }

    public void setLeftMargin(double m)
    {
        // A negative margin throws IllegalArgumentException here, as in setRightMargin and
        // setTopMargin; zero is allowed.
        if(m < 0) throw new IllegalArgumentException();
        leftMargin = m;
    }

    public double getRightMargin()
    {
        return rightMargin;
    }

    public void setRightMargin(double m)
    {
        if(m < 0) throw new IllegalArgumentException();
        rightMargin = m;
    }

    public double getTopMargin()
    {
        return topMargin;
    }

    public void setTopMargin(double m)
    {
        if(m < 0) throw new IllegalArgumentException();
        topMargin = m;
    }

    public double getBottomMargin()
    {
        return bottomMargin;
    }

    public void setBottomMargin(double m)
    {
        bottomMargin = m;
    }

    public double getWeight()
    {
        return weight;
    }

    public void setWeight(double w)
    {
        weight = w;
    }

    public double getOffset()
    {
        return offset;
    }

    public void setOffset(double offset)
    {
        this.offset= offset;
    }

    public double getSpacing()
    {
        return spacing;
    }

    public void setSpacing(double spacing)
    {
        this.spacing = spacing;
    }

    public double getRatio()
    {
        return ratio;
    }

    public void setRatio(double ratio)
    {
        // Both ends of [0, 1] are allowed: 0.5 and 1 pass, -0.1 and 1.2 throw.
        if(ratio < 0 || ratio > 1)
        {
            throw new IllegalArgumentException();
        }
        this.ratio = ratio;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}

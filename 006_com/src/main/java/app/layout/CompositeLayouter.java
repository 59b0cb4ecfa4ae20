/*
 * Runs an ordered list of layouters as one: doLayout applies each to the same graph in list order,
 * so later layouters work on the earlier ones' output, and canLayout asks each in turn.
 */
package app.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeLayouter implements Layouter
{

    /**
     * Run order; setLayouters stores the caller's list itself, so later outside changes to that
     * list show up here.
     */
    List layouters;

    public CompositeLayouter()
    {
        layouters = new ArrayList();
    }

    public boolean canLayout(LayoutGraph graph)
    {
        int guard = LayoutGraph.guard;
        Iterator it = layouters.iterator();
        do
        {
            // Reaching the end of the list yields true, so an empty composite accepts any graph; a
            // rejection returns false at once.
            if (!it.hasNext())
                return true;
            Layouter l = (Layouter)it.next();
            if (!l.canLayout(graph))
                return false;
        } while (guard == 0);
        return false;
    }

    public void doLayout(LayoutGraph graph)
    {
        if (layouters.size() > 0)
        {
            Layouter layouter;
            for (Iterator it = layouters.iterator(); it.hasNext(); layouter.doLayout(graph))
                layouter = (Layouter)it.next();

        }
    }

    public void addLayouter(Layouter layouter)
    {
        layouters.add(layouter);
    }

    public void addLayouters(List layouters)
    {
        checkLayouters(layouters);
        this.layouters.addAll(layouters);
    }

    public List getLayouters()
    {
        // The live list: elements added through it skip the Layouter check.
        return layouters;
    }

    public void setLayouters(List layouters)
    {
        checkLayouters(layouters);
        this.layouters = layouters;
    }

    public void clearLayouters()
    {
        layouters.clear();
    }

    private static void checkLayouters(List layouters)
    {
        Iterator it = layouters.iterator();
        do
        {
            if (!it.hasNext())
                return;
            Object o = it.next();
            // A non-Layouter or null element throws; an empty list passes.
            if (!(o instanceof Layouter))
                throw new IllegalArgumentException("Given list does not contain Layouter objects only.");
        } while (true);
    }
}

package app.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LayouterChain implements Layouter {
	List layouters = new ArrayList();

    /**
	* Asks all layouters whether they accept the graph.
	*/
	public boolean accepts(LayoutGraph graph)
	{
		// Every layouter must accept the graph, and the first refusal stops the check. An empty
		// chain accepts any graph.
		for(Iterator i = layouters.iterator(); i.hasNext();) {
			Layouter layouter = (Layouter)i.next();
			if(!layouter.accepts(graph)) {
				return false;
			}
		}

		return true;
	}

    /**
	* Calls all layouter sequentially.
	*/
	public void layout(LayoutGraph graph)
	{
		// Layouters run in list order on the same graph, each seeing the previous one's result.
		if(layouters.size() > 0) {
			for(Iterator i = layouters.iterator(); i.hasNext();) {
				Layouter layouter = (Layouter)i.next();
				layouter.layout(graph);
			}
		} 
	}

    /**
	* Add a layouter to the component layouters.
	*
	*/
	public void add(Layouter l)
	{
		layouters.add(l);
	}

	/**
	* Adds a list of additional layouters.
	* @param layouters    The layouters that need to be added at the end.
	*/
	public void addAll(List layouters)
	{
		// The whole list is validated before anything is added, so a bad element leaves the chain
		// unchanged.
		checkLayouters(layouters);
		this.layouters.addAll(layouters);
	}

	/**
	* Returns the components layouters to be executed in the provided order.
	* @return the component layouter set previously.
	*/
	public List getLayouters()
	{
		// Returns the stored list itself, so changes made through it affect the chain and skip the
		// type check.
		return layouters;
	}
	
	/**
	* Sets the components layouters to be executed in the provided order.
	* @param layouters the specified layouters.
	*/
	public void setLayouters(List layouters)
	{
		checkLayouters(layouters);
		this.layouters = layouters;
	}

	/**
	* Clears the list of layouter.
	*/
	public void clear()
	{
		layouters.clear();
	}

	//------------------------------------------------------------------------
	// private methods
	//------------------------------------------------------------------------

    private static void checkLayouters(List layouters)
	{
		for(Iterator i = layouters.iterator(); i.hasNext();) {
			Object element = i.next();
			if(!(element instanceof Layouter)) {
				throw new IllegalArgumentException("Given list does not contain Layouter objects only.");
			}
		}
	}
}

package app.layout.orthogonal.support;

import graph.transform.ValueMapper;

/**
 * The <code>FalseFilter</code> accepts no object.
 */
class FalseFilter extends ValueMapper {
	
    private final AngleLayout owner;
    /**
     * Creates a <code>FalseFilter</code> object
     * 
     * @param owner2
     *          the AngleLayout that uses this filter.
     */
    FalseFilter(final AngleLayout owner2) {

        this.owner = owner2;
	}


    /**
     * Returns always <code>false</code>.
     */
	public boolean accepts(final Object o) {

        // Because nothing is accepted, code testing this filter never excludes an edge.
        return false;
	}
}

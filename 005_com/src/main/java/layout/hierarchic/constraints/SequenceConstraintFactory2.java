/*
 * Records ordering constraints between objects. Each create call builds a Theme holding a
 * direction code, a reference object and offsets, and appends it to the Chain kept for the
 * constrained object in constraintMap. The constructor publishes the map on the graph under
 * CONSTRAINT_KEY when a graph is given, and dispose removes it again. Every create and remove call
 * first checks that dispose has not run.
 */
package layout.hierarchic.constraints;

import app.graph.Chain;
import app.graph.Config;
import app.graph.GraphObject;
import app.support.FlagArrayFactory;
import app.support.FlagMapper;

class SequenceConstraintFactory2 implements LayerConstraintFactory {
    
    private GraphObject g;
    private Config constraintMap;

    public SequenceConstraintFactory2(GraphObject g) {
        this.g = g;
        constraintMap = FlagArrayFactory.newConfig();
        if (g != null) {
            g.setData(LayerConstraintFactory.CONSTRAINT_KEY, FlagMapper.wrap((Object) constraintMap));
        }
    }
    
    public Object getConstraintMap() {
        return constraintMap;
    }
    
    /**
     * A second call finds g already null and changes nothing more. Afterwards getConstraintMap
     * returns null and every create or remove call throws IllegalStateException.
     */
    public void dispose() {
        if (g != null) {
            g.removeData(LayerConstraintFactory.CONSTRAINT_KEY);
            g = null;
        }
        this.constraintMap = null;
    }
    
    /**
     * Uses a null constraintMap as the sign that dispose has run.
     */
    private void checkNotDisposed() {
        if (constraintMap == null) {
            throw new IllegalStateException("method called after disposal of factory");
        }
    }

    /**
     * The Theme is filed under the second argument and refers to the first. Forward constraints
     * use code 1, with a default offset of 1.
     */
    public IndexHolder createForwardConstraint(Object from, Object to) {
        checkNotDisposed();
        Theme res = new Theme((byte) 1, from, 1);
        addConstraint(to, res);
        return res;
    }

    public IndexHolder createForwardConstraint(Object from, Object to, int offset) {
        checkNotDisposed();
        Theme res = new Theme((byte) 1, from, offset);
        addConstraint(to, res);
        return res;
    }

    public IndexHolder createForwardConstraint(Object from, Object to, int minOffset, int maxOffset) {
        checkNotDisposed();
        Theme res = new Theme((byte) 1, from, minOffset, maxOffset);
        addConstraint(to, res);
        return res;
    }

    /**
     * Backward constraints use code -1, with the same offset forms as the forward ones.
     */
    public IndexHolder createBackwardConstraint(Object first, Object second) {
        checkNotDisposed();
        Theme res = new Theme((byte) -1, first, 1);
        addConstraint(second, res);
        return res;
    }

    public IndexHolder createBackwardConstraint(Object first, Object second, int offset) {
        checkNotDisposed();
        Theme res = new Theme((byte) -1, first, offset);
        addConstraint(second, res);
        return res;
    }

    public IndexHolder createBackwardConstraint(Object first, Object second, int minOffset, int maxOffset) {
        checkNotDisposed();
        Theme res = new Theme((byte) -1, first, minOffset, maxOffset);
        addConstraint(second, res);
        return res;
    }

    /**
     * Equal constraints use code 0 and offset 0.
     */
    public IndexHolder createEqualConstraint(Object first, Object second) {
        checkNotDisposed();
        Theme res = new Theme((byte) 0, first, 0);
        addConstraint(second, res);
        return res;
    }

    /**
     * Head and tail constraints use codes 2 and -2, with no reference object and offset 0, and are
     * filed under their single argument.
     */
    public IndexHolder createHeadConstraint(Object first) {
        checkNotDisposed();
        Theme res = new Theme((byte) 2, null, 0);
        addConstraint(first, res);
        return res;
    }

    public IndexHolder createTailConstraint(Object second) {
        checkNotDisposed();
        Theme res = new Theme((byte) -2, null, 0);
        addConstraint(second, res);
        return res;
    }

    /**
     * Sets the object's entry to null, dropping all its constraints at once. addConstraint treats
     * a null entry like a missing one and starts a new Chain.
     */
    public void removeConstraint(Object a) {
        checkNotDisposed();
        constraintMap.put(a, null);
    }

    private void addConstraint(Object a, Theme c) {
        Chain list = (Chain) constraintMap.get(a);
        if (list == null) {
            list = new Chain();
            constraintMap.put(a, list);
        }
        list.add(c);
    }
    
}

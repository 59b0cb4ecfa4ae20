package layout.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulation of multiple {@link ForceBase} instances.
 * This implementation calculates the sum of the forces calculated by
 * each element of the list.
 */
public class ForceList implements ForceCalculator {

  private List forces;

  /** Creates an empty list. */
  public ForceList() {
    forces = new ArrayList();
  }

  /**
   * Appends the specified force to the end of this list.
   * @param force the force to be added.
   */
  public void add(ForceBase force) {
    forces.add(force);
  }

  /**
   * Removes the specified force from this list if it is contained in it.
   * @param force the force to be removed.
   */
  public void remove(ForceBase force) {
    int idx = forces.indexOf(force);
    if(idx < 0) {
      return;
    }
    forces.remove(idx);
  }

  /**
   * Removes all entries from this list.
   */
  public void clear() {
    forces.clear();
  }

  /**
   * Returns an unmodifiable list of all {@link ForceBase} instances
   * associated with this implementation.
   * @return {@link List} of all forces associated with this instance.
   */
  public List getForces() {
    return Collections.unmodifiableList(forces);
  }

  /**
   * Calculates the sum of the forces calculated by each element of the list.
   */
  public Point3 calculate(NodeData context, EntityRecord spring, AbstractOverheadPage res) {
    // The flag is read only once, so an abort during the loop stops it only if the flag was
    // already set.
    final int abortFlag = LayoutGraphData.abortFlag;
    // One scratch point is reused for every force and cleared before each one, so no force sees
    // the result of another.
    AbstractOverheadPage accu = new Point3F();

    for(int i = 0; i < forces.size(); i++)
    {
      ForceBase force = (ForceBase) forces.get(i);
      accu.reset();
      if (abortFlag != 0) {
        return res;
      }
      // Results are added into res, so any value res already holds is part of the sum.
      res.add(force.apply(context, spring, accu));
      if (abortFlag != 0) {
        break;
      }
    }
    return res;
  }
}

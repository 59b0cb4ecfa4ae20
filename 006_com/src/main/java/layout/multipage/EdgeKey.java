/*
 * Wraps an edge so it can serve as a hash key whose equality depends on flags in the owner's
 * depthOf value. Flag 2 makes direction matter, and without it, an edge and its reverse match.
 * Flag 4 also compares the value stored under EDGE_TYPE_KEY, and flag 1 also requires the edges
 * themselves to be equal. hashCode checks the same flags, so keys that are equal hash alike.
 */
package layout.multipage;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Key for an edge, compared by its end nodes and, depending on the layouter's flags, by its
 * type value and by the edge itself.
 */
class EdgeKey {

  private Edge edge;
  private Object value;
  private final MultiPageLayouter owner;

  public EdgeKey(MultiPageLayouter owner, Edge edge) {
    this.owner = owner;
    this.edge = edge;
    DataProvider provider = edge.getGraph().getDataProvider(MultiPageLayouter.EDGE_TYPE_KEY);
    // The value is null when the edge's graph has no provider registered under EDGE_TYPE_KEY.
    value = provider != null ? provider.getObject(edge) : null;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other != null && this.getClass() == other.getClass()) {
      EdgeKey key = (EdgeKey) other;
      Node3 source = key.edge.source();
      Node3 target = key.edge.target();

      // Directed mode: the source must match the source and the target must match the target.
      if ((MultiPageLayouter.depthOf(this.owner) & 2) != 0) {
        if (source != this.edge.source() || target != this.edge.target()) {
          return false;
        }
      } else if ((source != this.edge.source() || target != this.edge.target()) && (source != this.edge.target() || target != this.edge.source())) {
        return false;
      }

      if ((MultiPageLayouter.depthOf(this.owner) & 4) != 0) {
        if (this.value != null) {
          if (!this.value.equals(key.value))
            return false;
        } else if (key.value != null) {
          return false;
        }
      }

      if ((MultiPageLayouter.depthOf(this.owner) & 1) != 0) {
        if (this.edge != null) {
          if (!this.edge.equals(key.edge))
            return false;
        } else if (key.edge != null) {
          return false;
        }
      }

      return true;

    } else {
      return false;
    }
  }

  public int hashCode() {
    int hash;
    // Directed mode hashes the source first and then the target.
    if ((MultiPageLayouter.depthOf(this.owner) & 2) != 0 && MultiPageLayouter.stepCount == 0) {
      hash = 31 * this.edge.source().hashCode() + this.edge.target().hashCode();
    } else {
      // order the end nodes by index so that both directions hash alike
      boolean sourceFirst = this.edge.source().index() < this.edge.target().index();
      hash = 31 * (sourceFirst ? this.edge.source().hashCode() : this.edge.target().hashCode()) +
              (sourceFirst ? this.edge.target().hashCode() : this.edge.source().hashCode());
    }

    // The value and edge hashes count only when flags 4 and 1 are set, the same flags under which
    // equals compares them; otherwise they add 0.
    hash = 31 * hash + (this.value != null && (MultiPageLayouter.depthOf(this.owner) & 4) != 0 ?
            this.value.hashCode() : 0);
    hash = 31 * hash + (this.edge != null && (MultiPageLayouter.depthOf(this.owner) & 1) != 0 ?
            this.edge.hashCode() : 0);
    return hash;
  }

}

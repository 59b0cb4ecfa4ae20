/*
 * Orders edges by a primary per-edge key. On ties it orders them by a secondary key only when the
 * owner is radial, and otherwise treats them as equal.
 */
package app.graph.layout;

import app.geom.Angles;
import app.linked.Edge;
import app.linked.EdgeMap;
import app.linked.Node3;
import graph.transform.NumberUtil;
import java.util.Comparator;

class SiteComparator implements Comparator {
        EdgeMap primaryKey, secondaryKey;
        Node3 site;
        private final Nodes owner;

        SiteComparator(Nodes owner, EdgeMap primaryKey, EdgeMap secondaryKey, Node3 site) {
            this.owner = owner;
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            this.site = site;
        }

        public int compare(Object a, Object b) {
            Edge f1 = (Edge) a;
            Edge f2 = (Edge) b;
            int ang = NumberUtil.compare( primaryKey.get(f1), primaryKey.get(f2));
            if (ang != 0)
                return ang;

            if (Nodes.isRadial(owner)) {
                double angle1 = secondaryKey.get(f1);
                double angle2 = secondaryKey.get(f2);
                // If the first edge leaves the site, count angles from the opposite of its primary angle
                if (f1.source() == site) {
                    // The start of the ordering is the normalized primary angle turned by PI. Both
                    // angles shift only when the first edge leaves the site.
                    double threshold = Nodes.wrapAngle(Angles.normalize(primaryKey.get(f1))+Math.PI);
                    angle1 = Nodes.wrapAngle(angle1);
                    angle2 = Nodes.wrapAngle(angle2);
                    // Angles below the threshold gain 2PI. With a threshold of 3.0 and wrapped
                    // angles 1.0 and 4.0, the first becomes about 7.28, so the second edge sorts
                    // first.
                    if (angle1 < threshold)
                        angle1 += 2 * Math.PI;
                    if (angle2 < threshold)
                        angle2 += 2 * Math.PI;
                }
                return angle1 > angle2 ? 1 : angle2 > angle1 ? -1 : 0;
            } else
                return 0;
        }
}

/*
 * Bend-handling contract that StyledNode delegates to for counting, inserting, removing, moving,
 * finding and adding bends. Every method except getSize also receives the edge's bend collection.
 */
package app.layout3;

/**
 * Specifies how to handle bends of an edge.
 */
public interface dv {

  int getSize(EdgeRealizer edge);

  void insertBend(EdgeRealizer edge, BendCollection bends, final Bend bb, Bend nb, int i);

  Bend removeBend(EdgeRealizer edge, BendCollection bends, Bend ld);

  void moveBend(EdgeRealizer edge, BendCollection bends, Bend bd, double dx, double dy);

  Bend findBend(EdgeRealizer edge, BendCollection bends, double x, double y);

  Bend addBend(EdgeRealizer edge, BendCollection bends, double nx, double ny, Bend apb, int i);
}

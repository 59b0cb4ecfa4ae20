/*
 * Empty class; measure constructors accept it as an unused argument, passed null.
 */
package graph.centrality;

class Marker
{
}

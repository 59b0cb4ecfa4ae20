/*
 * Declares six conversions, each mapping one object to the object for the source, target, left,
 * right, head or tail role.
 */
package layout.hierarchic.constraints;

public interface NodeTransform {
    
    Object transformSource(Object ov);
    
    Object transformTarget(Object ov);
    
    Object transformLeft(Object ov);
    
    Object transformRight(Object ov);
    
    Object transformHead(Object ov);
    
    Object transformTail(Object ov);
}

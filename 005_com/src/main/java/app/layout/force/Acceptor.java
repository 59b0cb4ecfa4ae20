/*
 * Callback interface that receives a Boundary through accept.
 */
package app.layout.force;

public interface Acceptor {

    void accept( Boundary boundary );

}

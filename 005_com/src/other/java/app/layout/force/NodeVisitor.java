/*
 * Visitor over layout parts: a context, bounds, a node list, an evaluator action, plus reset.
 */
package app.layout.force;

import java.util.List;

interface NodeVisitor {

    void apply( LayoutContext context );

    void visitBounds( LayoutBounds boundary );

    void visitList( List nodes );

    void visitAction( Evaluator evaluator );

    void reset();

}

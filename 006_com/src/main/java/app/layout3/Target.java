/*
 * Single-method interface that hands a Handler to an implementation to apply.
 */
package app.layout3;

interface Target
{
	void visit(Handler handler);
}

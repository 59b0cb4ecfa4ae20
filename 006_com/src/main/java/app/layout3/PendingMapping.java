/*
 * Plain holder that pairs a mapping listener with a filter and two keep flags; it has no
 * behaviour.
 */
package app.layout3;

final class PendingMapping
{
	ElementMappingListener owner;
	ViewFilter mapper;
	boolean keepNodes;
	boolean keepEdges;

	PendingMapping(ElementMappingListener owner, ViewFilter mapper, boolean keepNodes, boolean keepEdges)
	{
		this.owner = owner;
		this.mapper = mapper;
		this.keepNodes = keepNodes;
		this.keepEdges = keepEdges;
	}
}

/*
 * Mapping that returns the shared boundary for any object in the member set and null for anything
 * else. Membership is decided by the set's equals and hashCode.
 */
package layout.radial;

import app.layout.force.Boundary;
import c.util.LayoutFilter;

import java.util.HashSet;

class SetMembershipMapping extends LayoutFilter {

    private final HashSet members;
    private final Boundary boundary;
    private final LayoutUtil owner;

    SetMembershipMapping( LayoutUtil owner, HashSet members, Boundary boundary ) {
        this.owner = owner;
        this.members = members;
        this.boundary = boundary;
    }

    @Override
    public Object get( Object o ) {
        if( members.contains( o ) )
            return boundary;
        return null;
    }
}

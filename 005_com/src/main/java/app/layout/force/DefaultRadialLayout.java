/*
 * Settings variant whose spring parameter wraps a RepulsionForce in an AdaptiveLayout and runs in
 * spring mode, while repulsion stays in base mode. createSpringModel applies the same wrapping to
 * whatever the base class builds. initialize also registers a class that is loaded by name on
 * first use.
 */
package app.layout.force;

public class DefaultRadialLayout extends Settings {

    /**
     * Cached after the first successful load, so later initialize calls skip Class.forName.
     */
    static Class gridFeatureClass;

    public DefaultRadialLayout() {
        springParam = new ForceParameter( new AdaptiveLayout( new RepulsionForce() ), ForceParameter.BASE_MODE, 0, 50 );
        springParam.setMode( ForceParameter.SPRING_MODE );
        repulsionParam.setMode( ForceParameter.BASE_MODE );
    }

    @Override
    Modifier2 createSpringModel() {
        // The cast requires the base spring model to be a RepulsionForce; any other type throws
        // ClassCastException.
        return new AdaptiveLayout( (RepulsionForce) super.createSpringModel() );
    }

    @Override
    protected void initialize( Boundary settings ) {
        super.initialize( settings );

        // the class is loaded on first use
        register( settings, gridFeatureClass == null ? gridFeatureClass = loadClass( "c.f.h.a.bz" )
                : gridFeatureClass );
    }

    // loads a class and turns a ClassNotFoundException into a NoClassDefFoundError
    static Class loadClass( String name ) {
        try {
            return Class.forName( name );
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}

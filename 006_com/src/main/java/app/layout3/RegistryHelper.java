package app.layout3;

/**
 * Marker type used to reach the package-private constructor of
 * {@link StyleRegistry}.
 */
class RegistryHelper {
}

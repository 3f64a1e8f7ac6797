package app.location;

/**
 * Declares no members; the tree only names it as a type of SharedApplication, which gives out the
 * location manager.
 */
public interface LocationProvider {
}

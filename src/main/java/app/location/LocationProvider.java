package app.location;

/**
 * Declares no members; SharedApplication implements it, and gives out the
 * location manager.
 */
public interface LocationProvider {
}

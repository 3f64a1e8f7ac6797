package app.laundry2;

/**
 * Declares no members; the tree only names it as a type of SharedApplication.
 */
public interface UserSessionProvider {
}

package app.laundry;

/**
 * Debug menu item. Declares no members: its only user, DebugMenuButtonView.setData, reads none.
 */
public abstract class BaseSortKey {
}

package app.settings;

/**
 * Declares no members; the tree only names it as a type of SharedApplication, which gives out the
 * settings store.
 */
public interface SettingsProvider {
}

package app.settings;

/**
 * Declares no members; SharedApplication implements it, and gives out the
 * settings store.
 */
public interface SettingsProvider {
}

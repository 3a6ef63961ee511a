/*
 * Callbacks a ToggleController fires after it is enabled or disabled.
 */
package unnamed;

public interface ToggleListener {
    void onEnabled();
    void onDisabled();
}

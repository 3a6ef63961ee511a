/*
 * Contract that turns a Settings instance into a rendered string.
 */
package unnamed;

public interface Renderer {
    String render(Settings serviceSettings);
}

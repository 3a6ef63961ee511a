package unnamed;

/**
 * Gives the screen title as a Message.
 */
public interface NavigatorProvider {
	Message getTitleMessage();
}

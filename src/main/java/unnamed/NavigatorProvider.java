package unnamed;

/**
 * Gives callers access to a navigator exposed as a Message.
 */
public interface NavigatorProvider {
	Message getNavigator();
}

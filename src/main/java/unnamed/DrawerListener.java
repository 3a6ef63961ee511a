/*
 * Callbacks a DrawerHelper fires after its drawer opens or closes.
 */
package unnamed;

public interface DrawerListener {
	void onOpened(DrawerHelper helper);
	void onClosed(DrawerHelper helper);
}

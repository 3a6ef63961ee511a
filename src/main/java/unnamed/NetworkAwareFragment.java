/*
 * Receives network-change callbacks only while resumed: it registers in onResume and unregisters
 * in onPause, so a paused fragment gets no updates.
 */
package unnamed;

public abstract class NetworkAwareFragment extends BaseFragment implements NetworkReceiver.NetworkListener {

    @Override
    public void onPause() {
        super.onPause();
        appComponent.getNetworkReceiver().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        appComponent.getNetworkReceiver().addListener(this);
    }
}

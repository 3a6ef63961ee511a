/*
 * Builds AdMob presenters from two configured ad unit ids, one for banners and one for
 * interstitials. The chosen id is decrypted through the base class before use.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

public class AdMobFactory extends BaseAdFactory implements AdFactory {
    private String bannerAdUnitId;
    private String interstitialAdUnitId;

    public AdMobFactory(Notifier prefs, String bannerAdUnitId, String interstitialAdUnitId,
                        StringCipher cipher) {
        super(prefs, cipher);
        this.bannerAdUnitId = bannerAdUnitId;
        this.interstitialAdUnitId = interstitialAdUnitId;
    }

    @Override
    public AdPresenter createPresenter(Context context, ViewGroup container, AdPresenter.AdType adType) {
        // Any type other than INTERSTITIAL takes the banner id; the id is decrypted here, while
        // canHandle checks only the stored value.
        String unitId = translate(AdPresenter.AdType.INTERSTITIAL.equals(adType) ?
                interstitialAdUnitId : bannerAdUnitId);

        Pair<AdPresenter.AdType, String> typeId = new Pair<AdPresenter.AdType, String>(adType, unitId);
        return new AdMobPresenter(context, container, typeId);
    }

    @Override
    public boolean canHandle(Context context, AdPresenter.AdType adType) {
        // True for INTERSTITIAL with a non-blank interstitial id, or BANNER with a non-blank
        // banner id, and only if the base check also passes; PLACEHOLDER is never handled.
        return (AdPresenter.AdType.INTERSTITIAL.equals(adType) && !StringUtils.isBlank(interstitialAdUnitId) ||
                AdPresenter.AdType.BANNER.equals(adType) && !StringUtils.isBlank(bannerAdUnitId)) &&
                super.canHandle(context, adType);
    }
}

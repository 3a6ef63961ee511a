/*
 * Declares a loadable ad that has an id and accepts AdEventListener subscribers, together with the
 * fixed set of ad types used to pick a factory and a presentation.
 */
package unnamed;

public interface AdPresenter extends Identifiable, Subscribable<AdEventListener> {
    final class AdType {
        /**
         * Designates a {@link AdPresenter} that just hides itself taking no space on the screen
         */
        public static final AdType PLACEHOLDER = new AdType(69218);
        public static final AdType BANNER = new AdType(69234);
        public static final AdType INTERSTITIAL = new AdType(69299);

        /**
         * The private constructor limits instances to the three constants; equality and hashCode
         * use only this code.
         */
        private final int typeCode;

        private AdType(int typeCode) {
            this.typeCode = typeCode;
        }

        @Override
        public boolean equals(Object object) {
            return object == this ||
                    object != null && object.getClass() == getClass() &&
                            ((AdType) object).typeCode == typeCode;
        }

        @Override
        public int hashCode() {
            return 31 * typeCode;
        }
    }

    void load();
}

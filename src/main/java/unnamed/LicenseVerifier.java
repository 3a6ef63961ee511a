/*
 * Checks that a Base64 signature sent by a server was made over a device identifier by the holder
 * of a given public key. verify returns -1 for any blank input. Otherwise parsePublicKey turns the
 * Base64 X.509 key into a PublicKey, and verifySignature checks the signature and returns 1 on
 * success or -1 on mismatch or error. KeyAlgorithms pairs the key-factory name with the signature
 * algorithm name, for either RSA or DSA. The last parsed key is kept behind a soft reference, so
 * repeated calls with the same key string can skip parsing.
 */
package unnamed;

import android.util.Base64;

import java.lang.ref.SoftReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class LicenseVerifier {

    /**
     * Overwritten during construction, since every constructor path ends in the one that assigns
     * this field.
     */
    private KeyAlgorithms algorithms = KeyAlgorithms.createForKeyType(true);
    private SoftReference<Pair<String, PublicKey>> cachedPublicKey;

    public LicenseVerifier(final KeyAlgorithms algorithms) {
        this.algorithms = Preconditions.requireNonNull(algorithms);
        Preconditions.requireNonNull(Boolean.valueOf(!StringUtils.isBlank(algorithms.getAlgorithmPair().getFirst())));
        Preconditions.requireNonNull(Boolean.valueOf(!StringUtils.isBlank(algorithms.getAlgorithmPair().getSecond())));
        this.cachedPublicKey = null;
    }

    public LicenseVerifier(final boolean useRSA) {
        this(KeyAlgorithms.createForKeyType(useRSA));
    }

    /**
     * Returns 1 when the Base64 signature in content's second element verifies over the bytes of
     * its first element, and -1 when it does not or when any step throws, such as an unknown
     * algorithm name or malformed Base64.
     */
    private int verifySignature(final PublicKey key, final Pair<String, String> content) {
        int result;
        try {
            final Signature sig = Signature.getInstance(this.algorithms.getAlgorithmPair().getSecond());
            sig.initVerify(key);
            // getBytes() uses the platform default charset, so the signer must encode the device
            // id the same way.
            sig.update(content.getFirst().getBytes());
            result = sig.verify(Base64.decode(content.getSecond(), Base64.DEFAULT)) ? 1 : -1;
        } catch (final Exception e) {
            Logger.error(e);
            result = -1;
        }
        return result;
    }

    /**
     * Synchronized because it reads and replaces the shared cache reference; a cache hit needs
     * both a referent the garbage collector has not cleared and an equal key string.
     */
    private synchronized PublicKey parsePublicKey(final String publicKey) {
        Pair<String, PublicKey> cachedKeyPair = (this.cachedPublicKey == null) ? null : this.cachedPublicKey.get();
        if ((cachedKeyPair == null) || (!cachedKeyPair.getFirst().equals(publicKey))) {
            try {
                final byte[] decodedKey = Base64.decode(publicKey, Base64.DEFAULT);
                final KeyFactory keyFactory = KeyFactory.getInstance(this.algorithms.getAlgorithmPair().getFirst());
                cachedKeyPair = new Pair<>(publicKey, keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey)));
                this.cachedPublicKey = new SoftReference<>(cachedKeyPair);
            } catch (final Exception e) {
                // Unlike verifySignature, a key that fails to parse does not become -1: the
                // exception is rethrown unchecked and escapes verify.
                throw new RuntimeException(e);
            }
        }
        return cachedKeyPair.getSecond();
    }

    /**
     * For example, a blank deviceId gives -1 without parsing the key; with all three present the
     * result is 1 or -1 from verifySignature, or a RuntimeException if the key cannot be parsed.
     */
    public int verify(final String deviceId, final String serverData, final String publicKey) {
        return (StringUtils.isBlank(deviceId)) ||
                (StringUtils.isBlank(serverData)) ||
                (StringUtils.isBlank(publicKey)) ?
                -1 :
                verifySignature(
                        parsePublicKey(publicKey),
                        new Pair<>(deviceId, serverData));
    }

    static final class KeyAlgorithms {

        private final Pair<String, String> algorithmPair;

        public KeyAlgorithms(final Pair<String, String> algorithmPair) {
            this.algorithmPair = Preconditions.requireNonNull(algorithmPair);
        }

        /**
         * true selects the RSA key factory with SHA1withRSA signatures, false the DSA pair; the
         * first name feeds KeyFactory and the second feeds Signature.
         */
        public static KeyAlgorithms createForKeyType(final boolean useRSA) {
            return new KeyAlgorithms(
                    useRSA ?
                            new Pair<>("RSA", "SHA1withRSA") :
                            new Pair<>("DSA", "SHA1withDSA"));
        }

        public Pair<String, String> getAlgorithmPair() {
            return this.algorithmPair;
        }
    }
}

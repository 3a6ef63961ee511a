/*
 * Abstracts how a signature hash is obtained, either for the running app or for a named package.
 */
package unnamed;

public interface SignatureHashProvider {

    String getSignatureHash();

    String getSignatureHash(String packageName);
}

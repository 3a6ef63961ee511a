package unnamed;

/**
 * One block step over a {@link CipherState}. Each round class implements one of these under its own
 * name, so all three are no-op defaults here.
 */
interface BlockTransform {
    default void transform(byte[] in, byte[] out) {
    }

    default void process(byte[] in, byte[] out) {
    }

    default void processBlock(byte[] in, byte[] out) {
    }
}

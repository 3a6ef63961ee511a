/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and turns the ciphertext into Base64
 * text, and reverses both steps to decrypt. The key is built on every call from the UTF-8 bytes of
 * the secret given to the constructor. Both directions use the same 16-byte IV held in a field.
 * Text encrypted by one instance therefore decrypts only with an instance whose secret yields the
 * same 16 key bytes. A null input returns null in either direction.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesStringCipher implements StringCipher {

    private final String secretKey;
    /**
     * Initialization vector shared by encrypt and decrypt; AES/CBC needs exactly one 16-byte block
     * here.
     */
    private final byte[] iv = new byte[]{0x1d, 0x20, 0x0a, (byte) 0xda, 0x7e, 0x2b, 0x3b, 0x11, (byte) 0xa2, 0x3d, 0x07, (byte) 0xa0, (byte) 0xf1, 0x54, 0x2b, (byte) 0xf8};

    public AesStringCipher(final String secretKey) {
        this.secretKey = Preconditions.requireNonNull(secretKey);
    }

    @Override
    public String encrypt(final String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (value == null) {
            return null;
        }
        final IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
        // Arrays.copyOf cuts longer secrets to 16 bytes and pads shorter ones with zero bytes, so
        // the key is always 16 bytes (AES-128); e.g. a 5-byte secret becomes those 5 bytes
        // followed by 11 zeros.
        final byte[] keyBytes = Arrays.copyOf(this.secretKey.getBytes("UTF-8"), 16);
        final SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        final byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        // Base64.DEFAULT output can contain line breaks, including a trailing one, and
        // Base64.decode in decrypt accepts them.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    @Override
    public String decrypt(final String encryptedValue) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (encryptedValue == null) {
            return null;
        }
        // Undoes the Base64 step of encrypt; input that is not valid Base64 makes Base64.decode
        // throw IllegalArgumentException, which is unchecked and not in the throws list.
        final byte[] source = Base64.decode(encryptedValue, Base64.DEFAULT);
        final IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
        final byte[] keyBytes = Arrays.copyOf(this.secretKey.getBytes("UTF-8"), 16);
        final SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // doFinal throws BadPaddingException when the key does not match the data; the plaintext
        // bytes are decoded with the platform default charset.
        return new String(cipher.doFinal(source));
    }
}

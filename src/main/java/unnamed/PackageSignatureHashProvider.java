/*
 * Implements SignatureHashProvider by reading a package's signing certificates through
 * PackageManager and returning an MD5 digest of them as Base64. The no-argument form hashes the
 * app's own package. Any failure, such as an unknown package name, is logged and returns null
 * instead of throwing.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

public class PackageSignatureHashProvider implements SignatureHashProvider {

    private Context context;

    public PackageSignatureHashProvider(final Context context) {
        this.context = Preconditions.requireNonNull(context);
    }

    @Override
    public String getSignatureHash() {
        return getSignatureHash(this.context.getPackageName());
    }

    @SuppressLint("PackageManagerGetSignatures")
    @Override
    public String getSignatureHash(final String packageName) {
        String signatureHash;
        try {
            // GET_SIGNATURES yields every signer; their bytes are appended in the order given, so
            // the hash depends on both the set of signatures and their order.
            final Signature[] signatures = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            final ByteArrayOutputStream serializedSignatures = new ByteArrayOutputStream();
            for (final Signature signature : signatures) {
                serializedSignatures.write(signature.toByteArray(), 0, signature.toByteArray().length);
            }
            final MessageDigest signatureMd5 = MessageDigest.getInstance("MD5");
            signatureMd5.update(serializedSignatures.toByteArray());
            serializedSignatures.close();
            // An MD5 digest is 16 bytes, which gives 24 Base64 characters plus the trailing
            // newline that Base64.DEFAULT appends.
            signatureHash = Base64.encodeToString(signatureMd5.digest(), Base64.DEFAULT);
        } catch (final Exception e) {
            Logger.error(e);
            signatureHash = null;
        }
        return signatureHash;
    }
}

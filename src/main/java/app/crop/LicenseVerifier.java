/*
 * Checks license keys as RSA signatures over the app's package name. loadPublicKey turns a PEM raw
 * resource into an RSA PublicKey, which is passed to the constructor; verifyLicense then uses that
 * key for each check.
 */
package app.crop;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class LicenseVerifier {

    public final PublicKey publicKey;

    public LicenseVerifier(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Reads the resource line by line, removes the PEM markers and all whitespace, Base64-decodes
     * the rest and parses it as an X.509-encoded RSA key. It never returns null: any failure,
     * checked or not, is rethrown unchanged.
     */
    public static PublicKey loadPublicKey(Context context, int rawKeyRes) {

        try (InputStream inputStream = context.getApplicationContext()
                .getApplicationContext().getResources().openRawResource(rawKeyRes);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            StringBuilder keyBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) keyBuilder.append(line).append('\n');

            String pem = keyBuilder.toString().replace("-----BEGIN PUBLIC KEY-----", "")
                                                .replace("-----END PUBLIC KEY-----", "")
                                                .replaceAll("\\s+", "");
            byte[] keyBytes = Base64.decode(pem, Base64.DEFAULT);

            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);

        } catch (Throwable t) {
            // Rethrow unchanged, including checked exceptions
            throw LicenseVerifier.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * A null or blank key, undecodable Base64 and any verification exception all yield false. The
     * result is true only when the SHA512withRSA signature over the UTF-8 package name verifies
     * with publicKey.
     */
    public boolean verifyLicense(Context context, String licenseKey) {
        if (licenseKey == null || licenseKey.trim().isEmpty()) return false;
        try {

            licenseKey = licenseKey.replace("License Key:", "");
            // Removes every bracketed segment, matched non-greedily, so bracketed text around the
            // key is not fed to the Base64 decoder.
            licenseKey = licenseKey.replaceAll("\\[.*?]", "");
            String packageId = context.getApplicationContext().getPackageName();
            byte[] signatureBytes = Base64.decode(licenseKey, Base64.DEFAULT);

            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initVerify(publicKey);
            signature.update(packageId.getBytes(StandardCharsets.UTF_8));
            return signature.verify(signatureBytes);
        } catch (Exception ignored) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

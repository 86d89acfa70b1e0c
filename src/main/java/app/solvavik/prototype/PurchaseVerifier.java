/*
 * Proves to a verification server that a request comes from this installation. Each call signs a
 * server challenge with an EC key kept in AndroidKeyStore, attaches a Play Integrity token bound
 * to a hash of the signed bytes, and posts the result. preflight asks the server whether checkout
 * may proceed, and verify turns a purchase token into an Entitlement lease, which is checked
 * against the package name and the key's identity hash. These calls block on network and integrity
 * tasks, so they must run off the UI thread, as PlayBilling's worker does.
 */
package app.solvavik.prototype;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PurchaseVerifier {
  /**
   * One key pair per installation lives under this alias; its public key is the identity sent to
   * the server and hashed for the lease check.
   */
  private static final String KEY_ALIAS = "solvavik.billing.device.v1";
  /**
   * Accepts only an https URI with a host and no user info, query or fragment; a malformed URI
   * counts as not configured.
   */
  static boolean configured() {
    try {
      URI endpoint = URI.create("");
      return "https".equals(endpoint.getScheme()) && endpoint.getHost() != null &&
          endpoint.getRawUserInfo() == null && endpoint.getRawQuery() == null &&
          endpoint.getRawFragment() == null;
    } catch (IllegalArgumentException invalid) { return false; }
  }
  private final Context context;
  private final com.google.android.play.core.integrity.StandardIntegrityManager integrity;
  /**
   * Prepared once and then reused; it is reset to null after a failed request, so the next call
   * prepares a new one.
   */
  private com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider provider;
  private KeyStore keyStore;

  PurchaseVerifier(Context context) {
    this.context = context.getApplicationContext();
    integrity = IntegrityManagerFactory.createStandard(this.context);
  }

  /**
   * Throws unless the server answers ready true; the fixed claim text takes the place of a
   * purchase token in the signed message.
   */
  void preflight() throws Exception {
    if (!authenticated("/v1/preflight", "checkout-preflight-v1").getBoolean("ready"))
      throw new SecurityException("Billing is unavailable");
  }

  Entitlement verify(String purchaseToken) throws Exception {
    String lease = authenticated("/v1/verify", purchaseToken).getString("lease");
    return Entitlement.verify(lease, "", context.getPackageName(),
        Entitlement.identityHash(publicKey()), System.currentTimeMillis());
  }

  /**
   * Loads the keystore and creates the secp256r1 signing key on first use; later calls return the
   * same key's encoded public key.
   */
  private byte[] publicKey() throws Exception {
    if (keyStore == null) { keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null); }
    if (!keyStore.containsAlias(KEY_ALIAS)) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build());
      generator.generateKeyPair();
    }
    return keyStore.getCertificate(KEY_ALIAS).getPublicKey().getEncoded();
  }

  /**
   * Makes two round trips. The first sends the public key and receives a challenge; the second
   * sends the signature over the prefix, challenge and token, together with the integrity token.
   * The integrity request hash is the SHA-256 of those same signed bytes, which ties the integrity
   * token to this exact claim.
   */
  private JSONObject authenticated(String path, String purchaseToken) throws Exception {
    if (!configured()) throw new SecurityException("Billing is not configured");
    JSONObject identity = new JSONObject().put("publicKey", encode(publicKey()));
    JSONObject response = post("/v1/challenge", identity);
    String challenge = response.getString("challenge");
    String signedClaim = "solvavik-purchase-v1\n" + challenge + "\n" + purchaseToken;
    byte[] signedBytes = signedClaim.getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withECDSA");
    // Depends on the publicKey() call above having loaded keyStore and created the key.
    signer.initSign((PrivateKey) keyStore.getKey(KEY_ALIAS, null));
    signer.update(signedBytes);
    String integrityToken;
    if (provider == null) {
      provider = Tasks.await(integrity.prepareIntegrityToken(
          StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
              .setCloudProjectNumber(0L)
              .build()), 60, TimeUnit.SECONDS);
    }
    try {
      integrityToken = Tasks.await(provider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
          .setRequestHash(encode(MessageDigest.getInstance("SHA-256").digest(signedBytes)))
          .build()), 60, TimeUnit.SECONDS).token();
    } catch (Exception failed) {
      provider = null;
      throw failed;
    }
    // identity is modified in place, so the second body carries the public key alongside the
    // challenge fields.
    return post(path, identity.put("challenge", challenge).put("purchaseToken", purchaseToken)
        .put("signature", encode(signer.sign()))
        .put("integrityToken", integrityToken));
  }

  private static String encode(byte[] value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  /**
   * Redirects are refused, any status other than 200 becomes an exception, and the connection is
   * always disconnected. The response body is capped at 16,384 bytes: with 16,000 bytes already
   * buffered, a 2,048-byte read throws.
   */
  private JSONObject post(String path, JSONObject body) throws Exception {
    // Strips trailing slashes from the base, so base plus path has a single slash where they join.
    String base = "".replaceAll("/+$", "");
    HttpsURLConnection connection = (HttpsURLConnection) URI.create(base + path).toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(45000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
    connection.setFixedLengthStreamingMode(payload.length);
    try {
      try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      if (connection.getResponseCode() != 200) throw new SecurityException("Purchase verification unavailable");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[2048];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (raw.size() + read > 16 * 1024) throw new SecurityException("Large response");
          raw.write(buffer, 0, read);
        }
        return new JSONObject(raw.toString(StandardCharsets.UTF_8.name()));
      }
    } finally { connection.disconnect(); }
  }
}

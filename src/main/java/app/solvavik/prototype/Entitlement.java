/*
 * Checks a signed entitlement lease in compact JWT form and turns it into expiry times in
 * milliseconds. verify splits the token and decodes the header and claims through the strict
 * decode helper. It then checks the RSA signature over the first two segments, along with issuer,
 * audience, subject, purpose and a time window. Any mismatch throws SecurityException.
 * identityHash produces the lowercase hex SHA-256 string that callers pass as the expected
 * subject.
 */
package app.solvavik.prototype;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

final class Entitlement {
  final boolean active;
  final long expiresAt;
  final long subscriptionExpiresAt;

  private Entitlement(boolean active, long expiresAt, long subscriptionExpiresAt) {
    this.active = active;
    this.expiresAt = expiresAt;
    this.subscriptionExpiresAt = subscriptionExpiresAt;
  }

  static Entitlement verify(String token, String publicKey, String packageName,
      String identityHash, long now) throws Exception {
    // The length cap rejects oversized tokens before any splitting or decoding happens.
    if (token.length() > 8192) throw new SecurityException("Invalid lease");
    String[] parts = token.split("\\.", -1);
    if (parts.length != 3) throw new SecurityException("Invalid lease");
    JSONObject header = json(parts[0]);
    JSONObject claims = json(parts[1]);

    KeyFactory factory = KeyFactory.getInstance("RSA");
    RSAPublicKey key = (RSAPublicKey) factory.generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    // The signed input is the header and claims segments, exactly as received, joined by a dot.
    verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));

    // getLong and getBoolean throw when a claim is absent, so a lease missing any of these fails
    // instead of taking a default.
    long issued = claims.getLong("iat");
    long expires = claims.getLong("exp");
    long subscriptionExpires = claims.getLong("subscriptionExpiresAt");
    boolean entitled = claims.getBoolean("entitled");
    // Times are in seconds. With now at 1,000,000,000 ms (1,000,000 s), iat may be at most
    // 1,000,030, giving 30 s of clock skew. exp must exceed both 1,000,000 and iat, and exp minus
    // iat may be at most 900. An entitled lease also needs its subscription to last at least until
    // exp.
    if (!"RS256".equals(header.getString("alg")) || !"JWT".equals(header.getString("typ"))
        || key.getModulus().bitLength() < 3072 || !verifier.verify(decode(parts[2]))
        || !"solvavik-billing".equals(claims.getString("iss"))
        || !packageName.equals(claims.getString("aud"))
        || !identityHash.equals(claims.getString("sub"))
        || !"entitlement".equals(claims.getString("purpose"))
        || issued > now / 1000 + 30 || expires <= now / 1000 || expires <= issued
        || expires - issued > 900
        || (entitled && (subscriptionExpires < expires || subscriptionExpires <= now / 1000))) {
      throw new SecurityException("Invalid or expired lease");
    }
    // Claim seconds are multiplied by 1000 to match the millisecond now argument.
    return new Entitlement(entitled, expires * 1000, subscriptionExpires * 1000);
  }

  static byte[] decode(String value) {
    if (!value.matches("[A-Za-z0-9_-]+")) throw new SecurityException("Invalid encoding");
    byte[] bytes = Base64.getUrlDecoder().decode(value);
    // Re-encoding and comparing rejects any text that is not the canonical unpadded form of its
    // bytes, so each decoded value has exactly one accepted spelling.
    if (!Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(value)) {
      throw new SecurityException("Invalid encoding");
    }
    return bytes;
  }

  private static JSONObject json(String part) throws Exception {
    return new JSONObject(new String(decode(part), StandardCharsets.UTF_8));
  }

  static String identityHash(byte[] key) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
    StringBuilder result = new StringBuilder();
    // Negative bytes are formatted as unsigned, so every byte gives two hex digits and the 32-byte
    // digest becomes 64 characters.
    for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value));
    return result.toString();
  }
}

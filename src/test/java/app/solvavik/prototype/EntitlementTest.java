/*
 * Builds JSON Web Token leases in the test itself, signed with a freshly generated RSA key, and
 * checks that Entitlement.verify accepts a well-formed one and refuses each lease that breaks a
 * single rule. Every lease starts from the same header and claims, and each refusal case changes
 * one field, so a failure points at that rule. verify is always given the same fixed clock,
 * audience and subject, so the time rules hold to the second. The decode and identityHash helpers
 * are tested directly as well.
 */
package app.solvavik.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitlementTest {
  /**
   * Fixed clock in milliseconds. Claims are in seconds, so the tests divide by 1000 and the
   * verified times come back multiplied by 1000.
   */
  private static final long NOW = 1_800_000_000_000L;
  /**
   * 64 hex characters, the same shape identityHash produces.
   */
  private static final String SUB = "ab".repeat(32);
  /**
   * Generated once for the class. The 2048-bit key in refusesEachBrokenRule is refused, so the key
   * that is accepted must be larger.
   */
  private static final KeyPair KEY = key(3072);

  private static KeyPair key(int bits) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(bits);
      return generator.generateKeyPair();
    } catch (Exception error) { throw new AssertionError(error); }
  }

  /**
   * Unpadded URL-safe base64, the only spelling decode accepts.
   */
  private static String part(String json) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A valid claim set: issued now, valid for 900 s, with the subscription running a day past the
   * lease.
   */
  private static JSONObject claims() throws Exception {
    long now = NOW / 1000;
    return new JSONObject().put("iss", "solvavik-billing").put("aud", "app.solvavik.prototype").put("sub", SUB)
        .put("purpose", "entitlement").put("iat", now).put("exp", now + 900)
        .put("subscriptionExpiresAt", now + 86400).put("entitled", true);
  }

  /**
   * Signs the ASCII bytes of header.claims with SHA256withRSA and appends the signature as a third
   * unpadded segment.
   */
  private static String lease(JSONObject header, JSONObject claims, KeyPair key) throws Exception {
    String signed = part(header.toString()) + "." + part(claims.toString());
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(key.getPrivate());
    signer.update(signed.getBytes(StandardCharsets.US_ASCII));
    return signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
  }

  private static JSONObject header() throws Exception { return new JSONObject().put("alg", "RS256").put("typ", "JWT"); }

  /**
   * Passes the public key as base64 of its X.509 encoding, together with the fixed audience,
   * subject and clock.
   */
  private static Entitlement verify(String lease, KeyPair key) throws Exception {
    return Entitlement.verify(lease, Base64.getEncoder().encodeToString(key.getPublic().getEncoded()),
        "app.solvavik.prototype", SUB, NOW);
  }

  /**
   * fail throws AssertionError, which is not an Exception, so an accepted lease still fails the
   * test while any exception counts as a refusal.
   */
  private static void refused(String why, String lease, KeyPair key) {
    try {
      verify(lease, key);
      fail(why);
    } catch (Exception expected) {
      // refused
    }
  }

  @Test public void verifiesSignedLease() throws Exception {
    Entitlement lease = verify(lease(header(), claims(), KEY), KEY);
    assertTrue(lease.active);
    // exp comes back in milliseconds: 900 s after NOW becomes NOW + 900000.
    assertEquals(NOW + 900_000L, lease.expiresAt);
    assertEquals(NOW + 86_400_000L, lease.subscriptionExpiresAt);
    // A valid lease that grants nothing still verifies but is inactive; subscriptionExpiresAt 0 is
    // accepted in that case.
    assertFalse(verify(lease(header(), claims().put("entitled", false).put("subscriptionExpiresAt", 0), KEY), KEY).active);
    // iat 30 s ahead is accepted, while 31 s below is refused, so up to 30 s of clock skew is
    // tolerated.
    verify(lease(header(), claims().put("iat", NOW / 1000 + 30).put("exp", NOW / 1000 + 60), KEY), KEY);
  }

  @Test public void refusesEachBrokenRule() throws Exception {
    long now = NOW / 1000;
    refused("alg", lease(header().put("alg", "RS512"), claims(), KEY), KEY);
    refused("typ", lease(header().put("typ", "JOSE"), claims(), KEY), KEY);
    KeyPair small = key(2048);
    refused("short key", lease(header(), claims(), small), small);
    // A correctly signed lease, checked against a different public key.
    refused("other key", lease(header(), claims(), small), KEY);
    refused("iss", lease(header(), claims().put("iss", "other"), KEY), KEY);
    refused("aud", lease(header(), claims().put("aud", "other.app"), KEY), KEY);
    refused("sub", lease(header(), claims().put("sub", "cd".repeat(32)), KEY), KEY);
    refused("purpose", lease(header(), claims().put("purpose", "login"), KEY), KEY);
    // org.json's put with null removes the key, so this lease has no entitled claim at all.
    refused("missing claim", lease(header(), claims().put("entitled", null), KEY), KEY);
    refused("future iat", lease(header(), claims().put("iat", now + 31).put("exp", now + 100), KEY), KEY);
    // exp equal to now already counts as expired.
    refused("expired", lease(header(), claims().put("iat", now - 100).put("exp", now), KEY), KEY);
    refused("exp before iat", lease(header(), claims().put("iat", now + 20).put("exp", now + 10), KEY), KEY);
    // One second past the 900 s lifetime, counted from iat, which here equals now.
    refused("over 900 s", lease(header(), claims().put("exp", now + 901), KEY), KEY);
    // The subscription may not end before the lease does.
    refused("subscription ends first", lease(header(), claims().put("subscriptionExpiresAt", now + 899), KEY), KEY);
    String good = lease(header(), claims(), KEY);
    // Changes to the compact form itself: padding on the signature, a missing signature segment,
    // and an overlong token.
    refused("padding", good + "=", KEY);
    refused("two parts", good.substring(0, good.lastIndexOf('.')), KEY);
    refused("oversized", good + "A".repeat(8192), KEY);
    assertEquals("A", new String(Entitlement.decode("QQ"), StandardCharsets.US_ASCII));
    // QR has nonzero unused trailing bits, QQ== is padded, and Q+/A uses the standard alphabet's +
    // and / characters.
    for (String text : new String[] { "QR", "QQ==", "Q+/A" }) {
      try {
        Entitlement.decode(text);
        fail(text);
      } catch (SecurityException expected) {
        // only the canonical unpadded URL-safe spelling is accepted
      }
    }
  }

  @Test public void identityHashIsLowercaseHexSha256() throws Exception {
    // The empty input fixes the exact expected digest text.
    assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", Entitlement.identityHash(new byte[0]));
    // The pattern demands exactly 64 lowercase hex characters, so leading zeros must be kept and
    // no sign may appear for negative bytes.
    assertTrue(Entitlement.identityHash(new byte[] { -1, 0, 127 }).matches("[0-9a-f]{64}"));
  }
}

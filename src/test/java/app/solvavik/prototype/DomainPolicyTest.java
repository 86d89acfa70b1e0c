/*
 * Checks DomainPolicy's static helpers. host turns a typed or pasted address into a lowercase
 * ASCII host name, or null. allows and allowsBrowserDescription match such a host against a saved
 * list, where an entry permits itself and its subdomains, and an unparseable entry does not stop
 * the others from matching.
 */
package app.solvavik.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DomainPolicyTest {
  @Test public void hostNormalisesAddresses() {
    // Surrounding spaces, the scheme, a trailing dot, the path and the query are dropped and the
    // name is lowercased; a port is dropped as well.
    assertEquals("example.com", DomainPolicy.host("  HTTP://Example.COM./path?q=1 "));
    assertEquals("news.example.com", DomainPolicy.host("news.example.com:8443"));
    // A non-ASCII name comes back in its ASCII xn-- form, so it can be compared with saved entries
    // written either way.
    assertEquals("xn--bcher-kva.de", DomainPolicy.host("bücher.de"));
    // Only the leading host counts: an address inside the query is not read.
    assertEquals("example.com", DomainPolicy.host("example.com/login?next=https://example.com/"));
  }

  @Test public void hostRejectsWhatIsNoWebHost() {
    // One character more than the 63 a DNS label may hold.
    String longLabel = "a".repeat(64) + ".com";
    for (String address : new String[] { null, "", "a b.com", "a\\b.com", "ftp://example.com",
        "https://user@example.com", "localhost", "a..b.com", "-a.com", longLabel, "exa_mple.com" }) {
      // The address is the failure message, so a failing case names itself.
      assertNull(address, DomainPolicy.host(address));
    }
  }

  @Test public void allowsSavedDomainsAndTheirSubdomainsOnly() {
    List<String> saved = Arrays.asList("not a host", "www.Example.com", "bücher.de");
    assertTrue(DomainPolicy.allows("example.com", saved));
    assertTrue(DomainPolicy.allows("https://mail.example.com/inbox", saved));
    assertTrue(DomainPolicy.allows("xn--bcher-kva.de", saved));
    // A plain suffix match would pass badexample.com, and a prefix match would pass
    // example.com.evil.net.
    assertFalse(DomainPolicy.allows("badexample.com", saved));
    assertFalse(DomainPolicy.allows("example.com.evil.net", saved));
    assertFalse(DomainPolicy.allows("https://user@example.com", saved));
    // A leading space and a no-break space before trailing words still leave the host readable;
    // text with no host, or null, is refused.
    assertTrue(DomainPolicy.allowsBrowserDescription(" example.com\u00a0Secure", saved));
    assertFalse(DomainPolicy.allowsBrowserDescription("Search or type", saved));
    assertFalse(DomainPolicy.allowsBrowserDescription(null, saved));
  }
}

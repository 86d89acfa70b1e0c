/*
 * Turns user-typed web addresses into a lowercase ASCII host name and decides whether an address
 * falls under a saved list of exception domains. host is the only parser. allows runs both the
 * candidate and every saved entry through it, so both sides are compared in the same form.
 */
package app.solvavik.prototype;

import java.net.IDN;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class DomainPolicy {
  static String host(String address) {
    if (address == null || address.length() > 8192) return null;
    String value = address.trim();
    if (value.isEmpty() || value.indexOf(' ') >= 0 || value.indexOf('\\') >= 0) return null;
    try {
      URI uri = new URI(value.matches("[A-Za-z][A-Za-z0-9+.-]*://.*") ? value : "https://" + value);
      String scheme = uri.getScheme();
      if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return null;
      // URI leaves an internationalised host unparsed, so the user info and host are read as a URL.
      URL url = uri.toURL();
      if (url.getUserInfo() != null || url.getHost().isEmpty()) return null;
      String host = IDN.toASCII(url.getHost(), IDN.USE_STD3_ASCII_RULES)
          .toLowerCase(Locale.ROOT);
      if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
      if (host.length() > 253 || !host.contains(".")) return null;
      for (String label : host.split("\\.", -1)) {
        // The -1 split keeps empty labels, so "a..b.com" fails this 1 to 63 character label
        // pattern.
        if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) return null;
      }
      return host;
    } catch (Exception ignored) {
      return null;
    }
  }

  static boolean allows(String address, Collection<String> exceptions) {
    String candidate = host(address);
    if (candidate == null) return false;
    for (String saved : exceptions) {
      String allowed = host(saved);
      if (allowed == null) continue;
      if (allowed.startsWith("www.")) allowed = allowed.substring(4);
      if (candidate.equals(allowed) || candidate.endsWith("." + allowed)) return true;
    }
    return false;
  }

  static boolean allowsBrowserDescription(String description, Collection<String> exceptions) {
    if (description == null) return false;
    // Only the text before the first run of whitespace or Unicode separators is treated as the
    // address.
    String address = description.trim().split("[\\s\\p{Z}]+", 2)[0];
    return allows(address, exceptions);
  }
}

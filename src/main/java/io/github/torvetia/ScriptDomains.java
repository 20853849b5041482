/*
 * Finds a host's registrable domain, its public suffix plus one label, from public suffix list
 * rules loaded once from a resource next to this class. Hosts and rules are normalized the same
 * way to lowercase ASCII through IDN. Rules come as plain entries, wildcard "*." entries and "!"
 * exceptions. IP-like hosts, invalid names and an empty rule set all give "".
 */
package io.github.torvetia;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class ScriptDomains {
  static String ascii(String domain) {
    return IDN.toASCII(domain, IDN.ALLOW_UNASSIGNED | IDN.USE_STD3_ASCII_RULES)
        .toLowerCase(Locale.ROOT);
  }

  static boolean ip(String host) {
    // Any colon counts as IPv6; only digits and dots counts as IPv4.
    return host.contains(":") || host.matches("[0-9.]+");
  }

  // Returns the public suffix plus one label, or "" when none can be derived.
  static String registrable(String host) {
    if (host == null || ip(host)) return "";
    String name;
    try {
      name = ascii(host);
    } catch (IllegalArgumentException invalid) {
      return "";
    }
    if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
    String[] labels = name.split("\\.");
    Set<String> rules = Rules.ALL;
    if (labels.length < 2 || rules.isEmpty()) return "";
    // Starts at one label, so a suffix with no rule still counts as one label.
    int publicSuffixLabels = 1;
    for (int index = 0; index < labels.length; index++) {
      String suffix = String.join(".",
          Arrays.copyOfRange(labels, index, labels.length));
      // An exception rule ends the scan and drops its leftmost label from the suffix.
      if (rules.contains("!" + suffix)) {
        publicSuffixLabels = labels.length - index - 1;
        break;
      }
      if (rules.contains(suffix))
        publicSuffixLabels = Math.max(publicSuffixLabels,
            labels.length - index);
      if (index > 0 && rules.contains("*." + suffix))
        publicSuffixLabels = Math.max(publicSuffixLabels,
            labels.length - index + 1);
    }
    // A host that is itself a public suffix has no registrable domain.
    if (labels.length <= publicSuffixLabels) return "";
    return String.join(".",
        Arrays.copyOfRange(labels,
            labels.length - publicSuffixLabels - 1, labels.length));
  }

  private static final class Rules {
    /**
     * Loaded on first use of this holder; a missing resource or any read error leaves the set
     * empty.
     */
    static final Set<String> ALL = load();

    private static Set<String> load() {
      Set<String> rules = new HashSet<>();
      try (InputStream stream = ScriptDomains.class
          .getResourceAsStream("public_suffix_list.dat")) {
        if (stream == null) return rules;
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.isEmpty() || line.startsWith("//")) continue;
          String prefix = line.startsWith("!") ? "!"
              : line.startsWith("*.") ? "*." : "";
          rules.add(prefix + ascii(line.substring(prefix.length())));
        }
      } catch (Exception ignored) {
        rules.clear();
      }
      return rules;
    }
  }
}

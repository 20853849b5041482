/*
 * Compares version strings for ordering, returning negative, zero or positive like a comparator.
 * Each version is split into a release part and a pre-release part, and both are compared token by
 * token.
 */
package io.github.torvetia;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScriptVersion {
  private static final Pattern PART = Pattern.compile("[0-9]+|[a-z]+");

  static int compare(String left, String right) {
    String[] first = split(left), second = split(right);
    int value = parts(first[0], second[0]);
    if (value != 0)
      return value;
    // A version without a pre-release ranks above one with it, so "1.0" is greater than
    // "1.0-beta".
    if (first[1].isEmpty() != second[1].isEmpty())
      return first[1].isEmpty() ? 1 : -1;
    return parts(first[1], second[1]);
  }

  private static String[] split(String raw) {
    // Drops a leading "v" before a digit and any "+" build suffix, then splits at the first hyphen
    // or letter, so "v2.1-rc.1" gives "2.1" and "rc.1".
    String version = raw.trim().toLowerCase(Locale.ROOT).replaceFirst("^v(?=[0-9])", "")
        .split("\\+", 2)[0];
    java.util.regex.Matcher matcher = Pattern.compile("[-a-z]").matcher(version);
    if (!matcher.find())
      return new String[] {version, ""};
    int split = matcher.start();
    return new String[] {version.substring(0, split),
        version.substring(split).replaceFirst("^-", "")};
  }

  private static int parts(String left, String right) {
    List<String> first = tokens(left), second = tokens(right);
    int count = Math.max(first.size(), second.size());
    for (int index = 0; index < count; index++) {
      // Missing tokens count as "0", so "1" equals "1.0.0".
      String a = index < first.size() ? first.get(index) : "0";
      String b = index < second.size() ? second.get(index) : "0";
      boolean numberA = Character.isDigit(a.charAt(0)), numberB = Character.isDigit(b.charAt(0));
      // Numbers compare as BigInteger, so long digit runs don't overflow and "10" beats "9". A
      // number ranks below a word, and two words compare lexicographically.
      int value = numberA && numberB ? new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b))
          : numberA != numberB ? (numberA ? -1 : 1) : a.compareTo(b);
      if (value != 0)
        return value;
    }
    return 0;
  }

  private static List<String> tokens(String raw) {
    List<String> values = new ArrayList<>();
    java.util.regex.Matcher matcher = PART.matcher(raw);
    while (matcher.find())
      values.add(matcher.group());
    return values;
  }
}

/*
 * Turns a userscript match rule into an RE2 pattern and tests URLs against it. A rule wrapped in
 * slashes is read as a restricted regular expression. The nested parser admits only ASCII,
 * rewrites letters and classes as explicit case-insensitive code point sets, and maps ^ and $ to
 * whole-input anchors. Any other rule is a glob whose asterisks match any run of characters and
 * which must cover the whole URL. Rejected rules surface as IllegalArgumentException from the
 * constructor, and only regex rules also get an encoded program.
 */
package io.github.torvetia;

import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;
import com.google.re2j.UserscriptPatternProgram;

import java.util.BitSet;

/** Matches userscript URL globs and an ASCII regular expression subset. */
final class ScriptUrlPattern {
  private final Pattern pattern;
  private final int[][] program;

  /**
   * Needs at least two characters, so "/" alone is a glob while "//" is a regex with an empty body
   * that matches every URL.
   */
  static boolean isRegex(String source) {
    return source.length() > 1 && source.startsWith("/") && source.endsWith("/");
  }

  ScriptUrlPattern(String source) {
    String expression;
    if (isRegex(source)) {
      // The 4096 limit counts the two enclosing slashes.
      if (source.length() > 4096) throw new IllegalArgumentException("正则规则不能超过 4096 个字符");
      expression = new Parser(source.substring(1, source.length() - 1)).translate();
    } else {
      StringBuilder builder = new StringBuilder("\\A");
      // The -1 limit keeps empty pieces, so a leading, trailing or doubled asterisk still yields
      // its ".*". For example "*.Ex" gives \A, .*, a quoted dot, [eE], [xX] and \z.
      String[] parts = source.split("\\*", -1);
      for (int i = 0; i < parts.length; i++) {
        if (i > 0) builder.append(".*");
        for (char character : parts[i].toCharArray())
          builder.append(letter(character) ? insensitive(character)
              : Pattern.quote(String.valueOf(character)));
      }
      expression = builder.append("\\z").toString();
    }
    // Both syntax errors and stack overflow from deeply nested input become
    // IllegalArgumentException, so callers handle one exception type.
    try {
      pattern = Pattern.compile(expression);
      // program() returns null for glob rules.
      program = isRegex(source) ? UserscriptPatternProgram.encode(pattern) : null;
    } catch (PatternSyntaxException | StackOverflowError exception) {
      throw new IllegalArgumentException("无效或不支持的匹配规则；重复次数最多 1000");
    }
  }

  boolean matches(String url) {
    // find() searches anywhere in the URL. Globs are still full matches through their \A and \z
    // anchors, but a regex rule without ^ or $ can match a substring.
    return pattern.matcher(url).find();
  }

  int[][] program() {
    return program;
  }

  /**
   * For example 'q' becomes "[qQ]"; callers pass only ASCII letters.
   */
  private static String insensitive(char character) {
    return "[" + Character.toLowerCase(character) + Character.toUpperCase(character) + "]";
  }

  /**
   * Walks the regex body left to right with a shared index, while depth counts open groups so
   * unbalanced parentheses fail.
   */
  private static final class Parser {
    final String source;
    int index;
    int depth;

    Parser(String source) {
      this.source = source;
    }

    String translate() {
      StringBuilder builder = new StringBuilder();
      while (index < source.length()) {
        char character = take();
        if (character == '\\') {
          // Outside a class, \b and \B stay word-boundary assertions; inside a class the escape
          // path turns \b into a backspace.
          if (index < source.length() && "bB".indexOf(source.charAt(index)) >= 0) {
            builder.append('\\').append(take());
          } else {
            // Any other escape becomes a folded hex class, so "\." becomes [\x{2e}].
            builder.append(escaped().expression());
          }
        } else if (character == '[') {
          builder.append(characterClass());
        } else if (character == '(') {
          if (++depth > 32)
            throw unsupported();
          builder.append(character);
          // After "(" only the non-capturing "(?:" is accepted; lookarounds, named groups and
          // inline flags are rejected.
          if (index < source.length() && source.charAt(index) == '?') {
            if (!source.startsWith("?:", index)) throw unsupported();
            builder.append("?:");
            index += 2;
          }
        } else if (character == ')') {
          if (--depth < 0)
            throw unsupported();
          builder.append(character);
        } else if (character == '^') builder.append("\\A");
        else if (character == '$') builder.append("\\z");
        else if (character == '.') builder.append("[^\\n\\r\\x{2028}\\x{2029}]");
        else if (character == '{') {
          int close = source.indexOf('}', index);
          // Accepts {n}, {n,} and {n,m}, copying the braces and contents unchanged; "{,5}" or an
          // unclosed brace fails.
          if (close < 0 || !source.substring(index, close).matches("[0-9]+(?:,[0-9]*)?"))
            throw unsupported();
          builder.append('{').append(source, index, close + 1);
          index = close + 1;
        } else
          builder.append(letter(character) ? insensitive(character) : String.valueOf(character));
      }
      // Catches groups still open at the end, such as "(a".
      if (depth != 0)
        throw unsupported();
      return builder.toString();
    }

    private char take() {
      if (index >= source.length())
        throw unsupported();
      char value = source.charAt(index++);
      // Rejects end of input, control characters and anything above 0x7F, so every consumed char
      // is printable ASCII or DEL.
      if (value > 0x7F || value < 0x20)
        throw unsupported();
      return value;
    }

    private String characterClass() {
      boolean negated = index < source.length() && source.charAt(index) == '^';
      if (negated) index++;
      BitSet bits = new BitSet();
      while (index < source.length() && source.charAt(index) != ']') {
        Atom start = classAtom();
        // A '-' forms a range only when another character follows that is not ']', so "[a-]" holds
        // 'a' and '-'.
        if (index + 1 < source.length() && source.charAt(index) == '-' && source.charAt(index + 1) != ']') {
          index++;
          Atom end = classAtom();
          // Both ends must be single characters in order, so "[\d-z]" fails because a set atom
          // carries literal -1, and "[z-a]" fails on order.
          if (start.literal < 0 || end.literal < start.literal)
            throw unsupported();
          bits.set(start.literal, end.literal + 1);
        } else bits.or(start.set);
      }
      if (index >= source.length())
        throw unsupported();
      index++;
      // Folding before negation makes "[^a]" exclude both 'a' and 'A'; an empty "[]" matches
      // nothing and "[^]" matches everything.
      fold(bits);
      if (negated) bits.flip(0, UNICODE_END);
      return expression(bits);
    }

    private Atom classAtom() {
      char character = take();
      return character == '\\' ? escaped() : new Atom(character);
    }

    private Atom escaped() {
      char character = take();
      if (character == 'x' || character == 'u') {
        int digits = character == 'x' ? 2 : 4;
        if (index + digits > source.length())
          throw unsupported();
        String hex = source.substring(index, index + digits);
        index += digits;
        if (!hex.matches("[0-9a-fA-F]+"))
          throw unsupported();
        int value = Integer.parseInt(hex, 16);
        if (value > 0x7F) throw unsupported();
        return new Atom(value);
      }
      if (character == 'c') {
        char control = take();
        if (!letter(control))
          throw unsupported();
        // For example \cJ gives 74 % 32 = 10, a line feed, and \cj gives 106 % 32 = 10 as well.
        return new Atom(control % 32);
      }
      if (character == '0') {
        // A \0 followed by a digit and \1 to \9 would read as octal escapes or backreferences, so
        // both are rejected.
        if (index < source.length() && Character.isDigit(source.charAt(index))) throw unsupported();
        return new Atom(0);
      }
      if (character >= '1' && character <= '9') throw unsupported();
      int escapes = "bfnrtv".indexOf(character);
      // Maps b, f, n, r, t and v to backspace, form feed, line feed, carriage return, tab and
      // vertical tab.
      if (escapes >= 0) return new Atom(new int[] {8, 12, 10, 13, 9, 11}[escapes]);
      if ("dDwWsS".indexOf(character) >= 0) {
        BitSet bits = new BitSet();
        switch (Character.toLowerCase(character)) {
          case 'd' -> bits.set('0', '9' + 1);
          case 's' -> {
            bits.set('\t', '\r' + 1);
            bits.set(0x2000, 0x200A + 1);
            for (int code : new int[] {0x20, 0xA0, 0x1680, 0x2028, 0x2029, 0x202F, 0x205F, 0x3000, 0xFEFF})
              bits.set(code);
          }
          case 'w' -> {
            bits.set('0', '9' + 1);
            bits.set('A', 'Z' + 1);
            bits.set('a', 'z' + 1);
            bits.set('_');
          }
        }
        // Uppercase forms complement over every code point up to U+10FFFF.
        if (Character.isUpperCase(character))
          bits.flip(0, UNICODE_END);
        return new Atom(bits);
      }
      // Remaining letter escapes such as \k or \p are rejected; punctuation escapes stand for
      // themselves.
      if (Character.isLetter(character))
        throw unsupported();
      return new Atom(character);
    }
  }

  /**
   * Either a single character kept in literal, or a set where literal -1 keeps it from ending a
   * range.
   */
  private static final class Atom {
    final int literal;
    final BitSet set;

    Atom(int literal) {
      this.literal = literal;
      set = new BitSet();
      set.set(literal);
    }

    Atom(BitSet set) {
      literal = -1;
      this.set = set;
    }

    String expression() {
      fold(set);
      return ScriptUrlPattern.expression(set);
    }
  }

  private static final int UNICODE_END = 0x110000;

  private static IllegalArgumentException unsupported() {
    return new IllegalArgumentException("正则仅支持 ASCII 表达式、字符类、分组和重复；不支持前后顾、反向引用或附加标志");
  }

  /**
   * Only ASCII letters fold: if either case is present, both are added.
   */
  private static void fold(BitSet bits) {
    for (char letter = 'a'; letter <= 'z'; letter++)
      if (bits.get(letter) || bits.get(Character.toUpperCase(letter))) {
        bits.set(letter);
        bits.set(Character.toUpperCase(letter));
      }
  }

  /**
   * Emits runs of consecutive code points as hex ranges, so bits 0x30 to 0x39 plus 0x5f give
   * [\x{30}-\x{39}\x{5f}]; an empty set becomes a class that matches no character.
   */
  private static String expression(BitSet bits) {
    if (bits.isEmpty())
      return "[^\\x{0}-\\x{10ffff}]";
    StringBuilder builder = new StringBuilder("[");
    int code = bits.nextSetBit(0);
    while (code >= 0) {
      int end = bits.nextClearBit(code);
      builder.append(hex(code));
      if (end > code + 1)
        builder.append('-').append(hex(end - 1));
      code = bits.nextSetBit(end);
    }
    return builder.append(']').toString();
  }

  private static String hex(int code) {
    return "\\x{" + Integer.toHexString(code) + "}";
  }

  private static boolean letter(char value) {
    return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z';
  }
}

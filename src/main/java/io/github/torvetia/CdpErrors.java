/*
 * Sorts failures from Chrome DevTools Protocol calls. unwrap strips future and executor wrappers,
 * message reduces an error to one short line, and the predicates match the protocol code and
 * message text to decide whether a target, object or request is gone. isGoneTarget is the base
 * test, and isAlreadyRemoved and isStaleRequest each accept everything it accepts plus phrases of
 * their own. The nested exceptions carry the detached, unavailable and protocol-error cases.
 */
package io.github.torvetia;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

final class CdpErrors {
  private CdpErrors() {}

  /**
   * Stops at the first throwable that is not a wrapper, or at a wrapper without a cause, so it
   * never returns null for a non-null input.
   */
  static Throwable unwrap(Throwable error) {
    Throwable current = error;
    while ((current instanceof ExecutionException || current instanceof CompletionException)
        && current.getCause() != null) {
      current = current.getCause();
    }
    return current;
  }

  static String message(Throwable error) {
    if (error == null) return "";
    Throwable root = unwrap(error);
    String text = root.getMessage();
    if (text != null) {
      // Keeps only the first line, at most 500 characters, so "boom\nstack" gives "boom". A blank
      // line falls back to the simple class name.
      int end = 0;
      while (end < text.length() && end < 500 && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
        end++;
      }
      String line = text.substring(0, end).trim();
      if (!line.isEmpty()) return line;
    }
    return root.getClass().getSimpleName();
  }

  static boolean isGoneTarget(Throwable error) {
    Throwable root = unwrap(error);
    if (root instanceof SessionDetachedException) return true;
    if (root instanceof ProtocolException) {
      ProtocolException cause = (ProtocolException) root;
      // For protocol errors the -32001 code is checked directly; other errors are matched by their
      // text, including the SessionDetachedException message.
      if (cause.code == -32001) return true;
      String detail = cause.protocolMessage.toLowerCase(Locale.ROOT);
      return detail.contains("session with given id")
          || detail.contains("no target with given id")
          || detail.contains("target closed");
    }
    // Other exception types carry the code only in their text, so "-32001" is searched for as a
    // substring.
    String detail = message(root).toLowerCase(Locale.ROOT);
    return detail.contains("-32001")
        || detail.contains("session with given id")
        || detail.contains("no target with given id")
        || detail.contains("target closed")
        || detail.contains("iframe 已分离");
  }

  static boolean isAlreadyRemoved(Throwable error) {
    if (isGoneTarget(error)) return true;
    Throwable root = unwrap(error);
    String detail =
        (root instanceof ProtocolException
                ? ((ProtocolException) root).protocolMessage
                : message(root))
            .toLowerCase(Locale.ROOT);
    return detail.contains("not found")
        || detail.contains("does not exist")
        || detail.contains("invalid identifier")
        || detail.contains("no script");
  }

  static boolean isStaleRequest(Throwable error) {
    if (isGoneTarget(error)) return true;
    Throwable root = unwrap(error);
    String detail =
        (root instanceof ProtocolException
                ? ((ProtocolException) root).protocolMessage
                : message(root))
            .toLowerCase(Locale.ROOT);
    // These phrases are broad: any message that mentions "session" or "already" counts as stale.
    return detail.contains("interceptionid")
        || detail.contains("not found")
        || detail.contains("already")
        || detail.contains("invalid state")
        || detail.contains("session");
  }

  static final class SessionDetachedException extends IOException {
    SessionDetachedException() {
      super("iframe 已分离");
    }
  }

  static final class ServiceUnavailableException extends IOException {
    ServiceUnavailableException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  static final class ProtocolException extends IOException {
    final int code;
    final String protocolMessage;

    ProtocolException(int code, String message) {
      super(
          "Chrome 拒绝协议调用（"
              + code
              + (message == null || message.isEmpty() ? "" : ": " + message)
              + "）");
      this.code = code;
      // protocolMessage is never null, so the matchers can lowercase it directly. The super
      // message adds the code and the text, so -32000 with "x" ends in "（-32000: x）".
      this.protocolMessage = message == null ? "" : message;
    }
  }
}

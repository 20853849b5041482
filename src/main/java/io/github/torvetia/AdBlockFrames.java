/*
 * Mirrors a CDP session's frame tree from Page and Network events and turns intercepted requests
 * into records of url, method, originURL, topURL and type. Frames are JSONObjects keyed by id.
 * remote marks frames whose document is not held here and navigating marks frames with a document
 * load in flight; either makes an ancestry unstable, and then origins are withheld. An instance
 * with a parent serves a session attached to the frame attachedRoot: it seeds a remote placeholder
 * for that frame into the parent, and takes its attachment origin and top URL from the parent.
 */
package io.github.torvetia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** CDP frame-tree state and network-backed request classification. */
final class AdBlockFrames {
  private final AdBlockFrames parent;
  private final String attachedRoot;
  private final Set<String> remote = new HashSet<>();
  private final Map<String, JSONObject> frames = new HashMap<>();
  /**
   * Maps request id to frame, loader and type in insertion order; the oldest entry is evicted
   * beyond 1024.
   */
  private final Map<String, JSONObject> network = new LinkedHashMap<>();
  private final Set<String> navigating = new HashSet<>();
  /**
   * Ensures the placeholder is pushed into the parent at most once.
   */
  private boolean seededParent;
  private String root = "";
  private String documentId = "";
  /**
   * Used in the hash when the root has no loader id; documentSequence rises on each root
   * navigation, so repeated navigations still hash differently.
   */
  private final String connectionId = UUID.randomUUID().toString();
  private long documentSequence;

  AdBlockFrames() {
    this(null, "");
  }

  AdBlockFrames(AdBlockFrames parent, String attachedRoot) {
    this.parent = parent;
    this.attachedRoot = attachedRoot;
  }

  /**
   * Hash of the root frame id, its loader id (or a per-connection sequence when none is known)
   * and its address.
   */
  String documentId() {
    return documentId;
  }

  /**
   * SHA-256 of the evidence string, encoded as 43 URL-safe base64 characters; with no root frame
   * the id is empty. Every Java platform must provide SHA-256, hence the AssertionError.
   */
  private void updateDocumentId() {
    var main = frames.get(root);
    if (main == null) {
      documentId = "";
      return;
    }
    var loaderId = main.optString("loaderId");
    var evidence =
        root
            + "\n"
            + (loaderId.isEmpty() ? connectionId + ":" + documentSequence : loaderId)
            + "\n"
            + address(main);
    try {
      documentId =
          Base64.getUrlEncoder()
              .withoutPadding()
              .encodeToString(
                  MessageDigest.getInstance("SHA-256").digest(evidence.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException error) {
      throw new AssertionError(error);
    }
  }

  /**
   * Records each parent before its children, because navigated on a parent first detaches its
   * whole subtree.
   */
  void tree(JSONObject tree) {
    if (tree == null) return;
    var info = tree.optJSONObject("frame");
    if (info == null) return;
    if (!seededParent && parent != null && attachedRoot.equals(info.optString("id"))) {
      seededParent = true;
      parent.seedRemote(info);
    }
    navigated(info);
    var children = tree.optJSONArray("childFrames");
    if (children == null) return;
    for (var i = 0; i < children.length(); i++) tree(children.optJSONObject(i));
  }

  /**
   * Runs on the parent instance. An entry already known under the same parent keeps its data and
   * is only marked remote.
   */
  private void seedRemote(JSONObject parentFrame) {
    var id = parentFrame.optString("id");
    var placeholderParent = parentFrame.optString("parentId");
    // Record a remote placeholder only under a different parent whose document URL is known.
    if (id.isEmpty() || id.equals(placeholderParent) || documentUrl(placeholderParent).isEmpty()) return;
    var existing = frames.get(id);
    if (existing != null && !placeholderParent.equals(existing.optString("parentId"))) return;
    if (existing == null) {
      try {
        frames.put(
            id, new JSONObject().put("id", id).put("parentId", placeholderParent).put("url", ""));
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
    remote.add(id);
  }

  /**
   * A navigation drops the frame and its subtree, then stores the new info. The root is the frame
   * without parentId for a top-level instance, or attachedRoot for an attached one.
   */
  private void navigated(JSONObject info) {
    var id = info.optString("id");
    if (!seededParent && parent != null && attachedRoot.equals(id)) {
      seededParent = true;
      parent.seedRemote(info);
    }
    detach(id);
    frames.put(id, info);
    navigating.remove(id);
    remote.remove(id);
    if (parent == null ? !info.has("parentId") : id.equals(attachedRoot)) {
      root = id;
      documentSequence++;
      updateDocumentId();
    }
  }

  /**
   * Recursive removal; dropping the root also clears root and documentId.
   */
  private void detach(String id) {
    for (var child : new ArrayList<>(frames.values())) {
      if (id.equals(child.optString("parentId"))) detach(child.optString("id"));
    }
    frames.remove(id);
    navigating.remove(id);
    remote.remove(id);
    if (root.equals(id)) {
      root = "";
      documentId = "";
    }
  }

  void event(String method, JSONObject event) throws Exception {
    switch (method) {
      case "Page.frameNavigated" -> navigated(event.getJSONObject("frame"));
      case "Page.frameAttached" -> frames.putIfAbsent(
          event.getString("frameId"),
          new JSONObject()
              .put("id", event.getString("frameId"))
              .put("parentId", event.getString("parentFrameId"))
              .put("url", ""));
      // A Document request for an unknown frame, or with a loader id other than the frame's
      // current one, starts a navigation.
      case "Network.requestWillBeSent" -> {
        var request = event.optString("requestId");
        var record =
            new JSONObject()
                .put("frameId", event.optString("frameId"))
                .put("loaderId", event.optString("loaderId"))
                .put("type", event.optString("type"));
        network.put(request, record);
        while (network.size() > 1024) network.remove(network.keySet().iterator().next());
        var known = frames.get(event.optString("frameId"));
        if ("Document".equals(event.optString("type"))
            && (known == null
                || !event.optString("loaderId").equals(known.optString("loaderId"))))
          navigating.add(event.optString("frameId"));
      }
      case "Network.loadingFinished", "Network.loadingFailed" -> {
        var record = network.remove(event.optString("requestId"));
        // A finished or failed Document load ends the navigation of the frame that sent it.
        if (record != null && "Document".equals(record.optString("type"))) {
          navigating.remove(record.optString("frameId"));
        }
      }
      // A swap detach keeps the frame as a remote entry and drops only its children; any other
      // reason removes the frame and its subtree.
      case "Page.frameDetached" -> {
        var id = event.getString("frameId");
        if ("swap".equals(event.optString("reason"))) {
          for (var child : new ArrayList<>(frames.values())) {
            if (id.equals(child.optString("parentId"))) detach(child.optString("id"));
          }
          remote.add(id);
          navigating.remove(id);
        } else detach(id);
      }
      // Updates the URL in place without marking a navigation; the old fragment is dropped and a
      // root change rehashes documentId.
      case "Page.navigatedWithinDocument" -> {
        var frame = frames.get(event.optString("frameId"));
        if (frame != null) {
          frame.put("url", event.getString("url"));
          frame.remove("urlFragment");
          if (root.equals(event.optString("frameId"))) updateDocumentId();
        }
      }
      default -> {}
    }
  }

  /**
   * Example: url a/b with urlFragment #c gives a/b#c, while a/b#x keeps #x and ignores
   * urlFragment.
   */
  private static String address(JSONObject frame) {
    var url = frame.optString("url");
    // Append the separately reported fragment only when the URL carries none.
    return url.indexOf('#') < 0 ? url + frame.optString("urlFragment") : url;
  }

  /**
   * Empty for remote or unknown frames and for security origins "null" and "://", whatever their
   * URL.
   */
  private String url(String id) {
    var frame = frames.get(id);
    if (remote.contains(id)
        || frame == null
        || "null".equals(frame.optString("securityOrigin"))
        || "://".equals(frame.optString("securityOrigin"))) return "";
    return address(frame);
  }

  /**
   * Any unknown, remote or navigating frame along the parentId chain makes it unstable. A cycle
   * ends the loop with a non-empty id, so it returns false; an empty start returns true.
   */
  private boolean stable(String start) {
    var seen = new HashSet<String>();
    var id = start;
    while (!id.isEmpty() && seen.add(id)) {
      var frame = frames.get(id);
      if (frame == null || remote.contains(id) || navigating.contains(id)) return false;
      // An attached root is stable only while its attachment origin in the parent is known.
      if (parent != null && id.equals(root)) return !parent.attachmentOrigin(root).isEmpty();
      id = frame.optString("parentId");
    }
    return id.isEmpty();
  }

  String root() {
    return root;
  }

  /**
   * A copy without remote placeholders, so callers may change it.
   */
  Set<String> ids() {
    var result = new HashSet<>(frames.keySet());
    result.removeAll(remote);
    return result;
  }

  String loader(String id) {
    var frame = frames.get(id);
    return frame == null ? "" : frame.optString("loaderId");
  }

  String documentUrl(String id) {
    return stable(id) ? url(id) : "";
  }

  /**
   * An attached instance defers up the parent chain, but only once its attachment origin is known.
   */
  String topUrl() {
    if (parent == null) return documentUrl(root);
    return parent.attachmentOrigin(attachedRoot).isEmpty() ? "" : parent.topUrl();
  }

  /**
   * Called on the parent instance: the document URL of the frame that holds the attached frame.
   */
  private String attachmentOrigin(String id) {
    var frame = frames.get(id);
    return frame == null ? "" : documentUrl(frame.optString("parentId"));
  }

  /**
   * Reads request, frameId, resourceType and networkId from the event.
   */
  JSONObject request(JSONObject event) throws Exception {
    var request = event.getJSONObject("request");
    var frameId = event.optString("frameId");
    var cdpType = event.optString("resourceType");
    var originUrl = url(frameId);
    var topUrl = topUrl();
    var rootDocument = parent != null && frameId.equals(attachedRoot) && "Document".equals(cdpType);
    var frame = frames.get(frameId);
    var network = this.network.get(event.optString("networkId"));
    // The attached root's own document is a sub_frame of the parent page, the top-level root's is
    // main_frame, other known frames give sub_frame, and unknown frames give unsupported.
    String type =
        switch (cdpType) {
          case "Script" -> "script";
          case "Image" -> "image";
          case "Stylesheet" -> "stylesheet";
          case "Font" -> "font";
          case "Fetch", "XHR" -> "xmlhttprequest";
          case "Ping" -> "ping";
          case "WebSocket" -> "websocket";
          case "Media" -> "media";
          case "Object" -> "object";
          case "Document" ->
              rootDocument
                  ? "sub_frame"
                  : frameId.equals(root)
                      ? "main_frame"
                      : frame != null ? "sub_frame" : "unsupported";
          default -> "unsupported";
        };
    // A main-frame navigation uses its target URL as both origin and top URL.
    if ("main_frame".equals(type)) originUrl = topUrl = request.getString("url");
    else if ("sub_frame".equals(type)) {
      // A subframe's origin is its parent's document, or the attachment origin for an attached root.
      originUrl =
          rootDocument ? parent.attachmentOrigin(attachedRoot) : url(frame.optString("parentId"));
    }

    // Any Document request marks its frame as navigating.
    if ("Document".equals(cdpType)) navigating.add(frameId);

    // Without a stable ancestry or a top URL the origin is withheld.
    var ancestry =
        ("sub_frame".equals(type) && !rootDocument) ? frame.optString("parentId") : frameId;
    // A subframe document is judged by its parent's chain and anything else by its own frame, so a
    // subresource of a navigating frame gets no origin. The attached root's document skips the
    // stability check but still needs a top URL.
    if (!"main_frame".equals(type)
        && ((!rootDocument && (!stable(root) || !stable(ancestry))) || topUrl.isEmpty()))
      originUrl = "";

    // A subresource sent by an earlier loader of this frame gets no origin.
    var senderLoader = network == null ? "" : network.optString("loaderId");
    // Example: sender loader L1 against frame loader L2 means the request came from the replaced
    // document, so originURL is cleared. An empty or unknown sender loader keeps the origin.
    if (network != null && frame != null && !"Document".equals(cdpType) && !senderLoader.isEmpty()
        && !senderLoader.equals(frame.optString("loaderId"))) originUrl = "";
    // method falls back to GET when the request has none.
    return new JSONObject()
        .put("url", request.getString("url"))
        .put("method", request.optString("method", "GET"))
        .put("originURL", originUrl)
        .put("topURL", topUrl)
        .put("type", type);
  }
}

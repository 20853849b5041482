/*
 * Models a page's frame tree and the script contexts created in it, so callers can ask whether a
 * context still belongs to the current top document. Navigation, attach, detach and context
 * events, each under the instance lock, update two maps: a documents map, where each document
 * links to its parent and caches its root, and a contexts map keyed by session and id. When the
 * root's loader changes, the old root is archived together with its subtree and contexts.
 * Navigating back to the same id and loader restores them. Contexts may arrive before their frame,
 * so unknown documents start as unattached placeholders.
 */
package io.github.torvetia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class ScriptFrames {
    /**
     * Cap on unattached documents; once it is reached, created stores no context for an unknown
     * document.
     */
    private static final int MAX_UNATTACHED_PLACEHOLDERS = 64;

    /**
     * parentDocument is the linked parent object. top is the root reached through such links, and
     * stays null while the chain does not reach a main document. An empty loader marks a
     * placeholder that has not yet been navigated.
     */
    static final class Document {
        final String id;
        volatile String parent;
        volatile String loader;
        volatile String url;
        Document parentDocument;
        volatile String session;
        volatile boolean attached;
        volatile Document top;
        volatile Double timeOrigin;

        Document(String id, String parent, String loader, String url, Document parentDocument, boolean main, String session, boolean attached) {
            this.id = id;
            this.parent = parent;
            this.loader = loader;
            this.url = url;
            this.parentDocument = parentDocument;
            this.session = session == null ? "" : session;
            this.attached = attached;
            // A child made before its parent is rooted starts with a null top until linkOrphans
            // fills it in.
            this.top = main ? this : (parentDocument == null ? null : parentDocument.top);
        }
    }

    static final class Context {
        final String session;
        final int id;
        final String uniqueId;
        final Document document;
        Context(String session, int id, String uniqueId, Document document) {
            this.session = session; this.id = id; this.uniqueId = uniqueId; this.document = document;
        }
    }

    private static final class ArchivedRoot {
        final Document document;
        final Map<String, Document> documents;
        final Map<String, Context> contexts;
        ArchivedRoot(Document document, Map<String, Document> documents, Map<String, Context> contexts) {
            this.document = document; this.documents = documents; this.contexts = contexts;
        }
    }

    private Document top;
    private final Map<String, Document> documents = new HashMap<>();
    private final Map<String, Context> contexts = new HashMap<>();
    // Access-ordered; keeps at most four archived roots, dropping the least recently used.
    private final Map<String, ArchivedRoot> bfcache = new LinkedHashMap<String, ArchivedRoot>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, ArchivedRoot> eldest) { return size() > 4; }
    };

    private static String key(String session, int id) { return session + ':' + id; }
    /**
     * For example id "A" and loader "L1" give "A:L1", so one frame id keeps a separate archive per
     * loader.
     */
    private static String archiveKey(String id, String loader) { return id + ':' + loader; }

    private int unattachedCount() {
        int count = 0;
        for (Document document : documents.values()) if (!document.attached) count++;
        return count;
    }

    /**
     * Copies the root and everything whose top is that root into bfcache, unless there is no root
     * or it is a placeholder. An archive holding this same root object is merged into. A different
     * archive under the key is replaced only when the new snapshot has contexts.
     */
    private void archiveTop() {
        Document exiting = top; if (exiting == null || exiting.loader.isEmpty()) return;
        Map<String, Document> retainedDocuments = new HashMap<>();
        for (Map.Entry<String, Document> entry : documents.entrySet()) if (entry.getValue().top == top) retainedDocuments.put(entry.getKey(), entry.getValue());
        Map<String, Context> retainedContexts = new HashMap<>();
        for (Map.Entry<String, Context> entry : contexts.entrySet()) if (entry.getValue().document.top == top) retainedContexts.put(entry.getKey(), entry.getValue());
        String archiveKey = archiveKey(exiting.id, exiting.loader);
        ArchivedRoot existing = bfcache.get(archiveKey);
        if (existing != null && existing.document == exiting) { existing.documents.putAll(retainedDocuments); existing.contexts.putAll(retainedContexts); return; }
        if (!retainedContexts.isEmpty() || existing == null) bfcache.put(archiveKey, new ArchivedRoot(exiting, retainedDocuments, retainedContexts));
    }

    /**
     * Repeats passes until one links nothing, since linking a document can give its children a
     * rooted parent. It links only attached, unrooted documents whose named parent exists and is
     * rooted, and only when no cycle results and no other parent object is already set.
     */
    private void linkOrphans() {
        boolean changed;
        do {
            changed = false;
            for (Document document : documents.values()) {
                if (!document.attached || document.top != null || document.parent.isEmpty()) continue;
                Document parentDocument = documents.get(document.parent);
                if (parentDocument == null || parentDocument.top == null || descendant(parentDocument, document.id)) continue;
                if (document.parentDocument != null && document.parentDocument != parentDocument) continue;
                document.parentDocument = parentDocument; document.top = parentDocument.top; changed = true;
            }
        } while (changed);
    }

    /**
     * Fills only an empty parent id or session, and links the parent object if none is set and no
     * cycle results; an unrooted parent leaves top null.
     */
    private void attachPlaceholder(Document document, String parentId, String session) {
        document.attached = true;
        if (document.parent.isEmpty() && !parentId.isEmpty()) document.parent = parentId;
        if (document.session.isEmpty() && !session.isEmpty()) document.session = session;
        Document parentDocument = documents.get(document.parent);
        if (document.parentDocument == null && parentDocument != null && !descendant(parentDocument, document.id)) {
            document.parentDocument = parentDocument;
            document.top = parentDocument.top;
        }
    }

    boolean navigate(String id, String parentId, String loader, String url, boolean main) {
        synchronized (this) { return navigate("", id, parentId, loader, url, main); }
    }
    /**
     * Returns true only when a main navigation restored an archived root. It tries, in order: an
     * in-place update of a matching document, completion of a placeholder, and a restore.
     * Otherwise it creates a fresh document.
     */
    boolean navigate(String contextSession, String id, String parentId, String loader, String url, boolean main) { synchronized (this) {
        contextSession = contextSession == null ? "" : contextSession;
        Document existing = documents.get(id);
        // A subframe navigation with an empty parent id keeps the earlier parent, e.g. existing
        // "P" and "" give "P".
        String actualParent = main || !parentId.isEmpty() || existing == null ? parentId : existing.parent;
        // With the same loader and the same place in the tree, only url and a non-empty session
        // change, and nothing is archived or pruned.
        if (existing != null && existing.attached && existing.loader.equals(loader)
                && (main ? existing == top : existing.parentDocument == documents.get(actualParent) && (existing.top == null || existing.top == top))) {
            existing.url = url; if (!contextSession.isEmpty()) existing.session = contextSession; if (existing.top != null) linkOrphans(); return false;
        }
        // A placeholder is completed in place only if, once attached, it is under the same parent
        // object and is either unrooted or under the current root; otherwise it is replaced below.
        if (!main && existing != null && existing.loader.isEmpty()) {
            attachPlaceholder(existing, actualParent, contextSession);
            Document parentDocument = documents.get(existing.parent);
            if (existing.parentDocument == parentDocument && (existing.top == null || existing.top == top)) {
                existing.loader = loader; existing.url = url; if (!contextSession.isEmpty()) existing.session = contextSession;
                if (existing.top != null) linkOrphans();
                return false;
            }
        }
        // Must run before top changes, because archiveTop reads the old root and the documents
        // still under it.
        if (main && existing == top && existing != null && !existing.loader.isEmpty() && !existing.loader.equals(loader)) archiveTop();
        ArchivedRoot restored;
        // Because remove takes the entry out, each archive is restored at most once. Its maps
        // replace the current ones wholesale, and contexts that fail live are dropped.
        if (main && !loader.isEmpty() && (restored = bfcache.remove(archiveKey(id, loader))) != null) {
            restored.document.url = url; top = restored.document;
            documents.clear(); documents.putAll(restored.documents); documents.put(id, restored.document);
            contexts.clear(); contexts.putAll(restored.contexts); contexts.values().removeIf(context -> !live(context));
            return true;
        }
        Document created = new Document(id, actualParent, loader, url, main ? null : documents.get(actualParent), main, contextSession, true);
        // Orphans with a null top are dropped too, as null never equals the new root.
        if (main) { top = created; documents.values().removeIf(document -> document != top && document.top != top); }
        documents.put(id, created);
        if ((existing == null || !existing.attached) && created.top != null) linkOrphans();
        // Subframe navigations keep unrooted contexts because tracked accepts them; main ones keep
        // only live contexts.
        if (main) contexts.values().removeIf(context -> !live(context)); else contexts.values().removeIf(context -> !tracked(context));
        return false;
    }}
    synchronized void attached(String id, String parentId) { attached("", id, parentId); }
    /**
     * Creates an attached placeholder under the named parent, or attaches one made by created; an
     * already attached document is left unchanged.
     */
    synchronized void attached(String session, String id, String parentId) {
        if (session == null) session = "";
        Document existing = documents.get(id);
        if (existing == null) {
            Document created = new Document(id, parentId, "", "", documents.get(parentId), false, session, true); documents.put(id, created); if (created.top != null) linkOrphans();
        } else if (!existing.attached) {
            attachPlaceholder(existing, parentId, session);
            if (existing.top != null) linkOrphans();
        }
    }
    synchronized void withinDocument(String id, String url) { Document document = documents.get(id); if (document != null && document.attached) document.url = url; }
    synchronized void detached(String id, boolean main) { detached(null, id, main); }
    /**
     * Without main, only contexts in the subtree of id are removed. With no owner session, all of
     * them go. Otherwise the owner session's contexts go, plus, if the frame is active under that
     * session with a non-empty loader, other sessions' contexts outside the frame's own document.
     * With main, the subtree's documents are removed as well.
     */
    void detached(String ownerSession, String id, boolean main) { synchronized (this) {
        if (!main && ownerSession == null) { contexts.values().removeIf(context -> descendant(context.document, id)); return; }
        if (!main) {
            Document owner = documents.get(id); if (owner == null) return; boolean ownerActive = owner.session.equals(ownerSession) && !owner.loader.isEmpty();
            contexts.values().removeIf(context -> descendant(context.document, id) && (context.session.equals(ownerSession) || (ownerActive && context.document != owner))); return;
        }
        contexts.values().removeIf(context -> descendant(context.document, id));
        Set<String> ids = new HashSet<>();
        // Ids are gathered first, since removing from documents while iterating its values would
        // throw.
        for (Document document : documents.values()) if (descendant(document, id)) ids.add(document.id); ids.add(id);
        for (String value : ids) documents.remove(value);
    }}
    /**
     * Includes the document itself; the visited set ends the walk on a cycle.
     */
    private boolean descendant(Document document, String ancestorId) {
        Set<String> visited = new HashSet<>();
        for (Document value = document; value != null && visited.add(value.id); value = value.parentDocument) if (value.id.equals(ancestorId)) return true;
        return false;
    }

    synchronized void created(String sessionId, int id, String documentId) { created(sessionId, id, documentId, ""); }
    /**
     * Replaces any context with the same session and id; empty document ids are ignored.
     */
    synchronized void created(String sessionId, int id, String documentId, String uniqueId) {
        if (documentId == null || documentId.isEmpty()) return;
        Document document = documents.get(documentId);
        if (document == null) {
            if (unattachedCount() >= MAX_UNATTACHED_PLACEHOLDERS) return;
            document = new Document(documentId, "", "", "", null, false, sessionId, false); documents.put(documentId, document);
        }
        contexts.put(key(sessionId, id), new Context(sessionId, id, uniqueId, document));
    }
    synchronized Context context(String sessionId, int id) { Context context = contexts.get(key(sessionId, id)); return context == null || !context.document.attached ? null : context; }
    synchronized Context observedContext(String sessionId, int id) { return contexts.get(key(sessionId, id)); }
    synchronized void destroyed(String sessionId, int id) { destroyed(sessionId, id, ""); }
    /**
     * An empty uniqueId removes by session and id; otherwise every context with that session and
     * uniqueId goes, whatever its id. Archives are purged too, so a restore cannot bring the
     * context back.
     */
    void destroyed(String sessionId, int id, String uniqueId) { synchronized (this) {
        if (uniqueId.isEmpty()) { contexts.remove(key(sessionId, id)); for (ArchivedRoot archive : bfcache.values()) archive.contexts.remove(key(sessionId, id)); }
        else { contexts.values().removeIf(context -> context.session.equals(sessionId) && context.uniqueId.equals(uniqueId)); for (ArchivedRoot archive : bfcache.values()) archive.contexts.values().removeIf(context -> context.session.equals(sessionId) && context.uniqueId.equals(uniqueId)); }
    }}
    /**
     * Only for the empty session id is the root archived first, keeping its contexts in bfcache
     * while the live ones are dropped.
     */
    synchronized void clearSession(String sessionId) { if (sessionId.isEmpty()) archiveTop(); contexts.values().removeIf(context -> context.session.equals(sessionId)); }
    synchronized void clear() { contexts.clear(); documents.clear(); bfcache.clear(); top = null; }
    boolean archived(Context context) { synchronized (this) {
        if (context == null) return false;
        for (ArchivedRoot archive : bfcache.values()) if (archive.contexts.get(key(context.session, context.id)) == context) return true;
        return false;
    }}
    /**
     * Looser than live. The context must be the registered one, and each document up its chain
     * must be the one registered for its id. The chain must reach the current root, or may end
     * without it when the document's top is null; a cycle fails.
     */
    synchronized boolean tracked(Context context) {
        if (context == null || contexts.get(key(context.session, context.id)) != context) return false;
        Document value = context.document; if (value.top != null && value.top != top) return false;
        Set<String> visited = new HashSet<>();
        while (value != null) {
            if (!visited.add(value.id) || documents.get(value.id) != value) return false;
            if (value == top) return true;
            value = value.parentDocument;
        }
        return context.document.top == null;
    }
    /**
     * Also requires every document on the chain to be attached and the chain to reach a non-null
     * current root.
     */
    boolean live(Context context) { synchronized (this) {
        if (context == null || contexts.get(key(context.session, context.id)) != context) return false;
        Document value = context.document;
        if (!value.attached || top == null || value.top != top) return false;
        while (value != null) { if (!value.attached || documents.get(value.id) != value) return false; if (value == top) return true; value = value.parentDocument; }
        return false;
    }}
    synchronized Document mainDocument() { return top; }
    /**
     * The first call per root stores the value and returns true; later calls report a match, e.g.
     * with 12.5 stored, 12.5 gives true and 13.0 gives false.
     */
    boolean assignTopTimeOrigin(double value) { synchronized (this) {
        if (top == null) return false; if (top.timeOrigin == null) { top.timeOrigin = value; return true; } return top.timeOrigin == value;
    }}
    /**
     * live ensures document.top is the current root; this returns false until that root's origin
     * is assigned.
     */
    synchronized boolean belongs(Context context, double value) { return live(context) && context.document.top.timeOrigin != null && context.document.top.timeOrigin == value; }
}

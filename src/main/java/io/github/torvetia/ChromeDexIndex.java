/*
 * Locates host methods and fields inside a set of Dex classes mostly by structural evidence
 * (signatures, string constants, call targets and field accesses), with only a few lookups
 * matching member names. scan or scanClasses fills a type-to-ClassDef index, then discover and
 * discoverExtended run a fixed sequence of keyed lookups; each lookup records either a Member or
 * the thrown message under its key. Later lookups read earlier results through require, so the
 * order of calls inside discover is the dependency order, and a failed dependency turns each
 * dependent key into a failure. Lazily built caches (activity hierarchy methods, anchor string
 * index, row text fields) are shared by all lookups of one index.
 */
package io.github.torvetia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.StringReference;

/** Finds host methods and fields from structural Dex evidence. */
final class ChromeDexIndex {
    /**
     * Type descriptors in Dex form (L, slash-separated package and class, semicolon) for the host
     * classes this index works around; discover writes each of them out again as a literal.
     */
    static final String BROWSER_CONTEXT = "Lorg/chromium/content_public/browser/BrowserContextHandle;";
    static final String CONTENTS = "Lorg/chromium/content_public/browser/WebContents;";
    static final String DO_NOT_TRACK_SETTINGS = "Lorg/chromium/chrome/browser/privacy/settings/DoNotTrackSettings;";
    static final String EMPTY = "Lorg/chromium/chrome/browser/settings/search/EmptyFragment;";
    static final String FRAME = "Lorg/chromium/content/browser/framehost/RenderFrameHostImpl;";
    static final String MODEL = "Lorg/chromium/chrome/browser/tabmodel/TabModel;";
    static final String PAGE_INFO = "Lorg/chromium/components/page_info/PageInfoController;";
    static final String PAGE_INFO_ROW = "Lorg/chromium/components/page_info/PageInfoRowView;";
    static final String PREF_SERVICE = "Lorg/chromium/components/prefs/PrefService;";
    static final String PROFILE = "Lorg/chromium/chrome/browser/profiles/Profile;";
    static final String PROFILE_MANAGER = "Lorg/chromium/chrome/browser/profiles/ProfileManager;";
    static final String TAB = "Lorg/chromium/chrome/browser/tab/Tab;";
    static final int SCHEMA = 10;
    /**
     * Each name here is a key that discover or discoverExtended tries to resolve, so each one ends
     * up in either Result.members or Result.failures.
     */
    static final String[] KEYS = {"activity_tab", "activity_from_contents", "tab_selector",
            "selector_model", "tab_creator", "create_tab",
            "frame_id", "frame_url", "settings_title", "settings_title_factory",
            "settings_view", "settings_created", "settings_save", "settings_main",
            "settings_navigation", "settings_open", "settings_close", "fragment_activity",
            "nav_url", "nav_renderer", "url_spec", "url_valid", "download_tab",
            "observer_list", "observer_contents", "observer_proxy", "main_frame",
            "frame_lifecycle", "frame_evaluate", "install_intercept", "install_result",
            "fragment_context", "settings_screen", "lifecycle_fragment",
            "settings_back_activity", "settings_back_host", "preference_find",
            "preference_add", "preference_key", "preference_summary", "preference_title",
            "preference_order_value", "preference_order", "preference_children",
            "preference_extras", "preference_fragment",
            "menu_build", "menu_group", "menu_context", "menu_items", "menu_template",
            "menu_builder", "menu_model", "menu_handler", "menu_model_values",
            "menu_row_model", "menu_set", "menu_click",
            "nav_primary", "nav_same_document", "nav_transition", "nav_gesture",
            "nav_contents", "nav_error", "nav_committed", "nav_page",
            "lifecycle_resume", "lifecycle_pause", "lifecycle_destroy",
            "menu_key_id", "menu_key_title", "menu_key_description", "menu_key_icon",
            "download_home", "page_info_update", "page_info_view", "page_info_row",
            "page_info_contents", "page_info_dismiss", "page_info_launch",
            "page_info_subpage_removed", "page_info_row_icon",
            "page_info_row_title", "page_info_row_subtitle",
            "profile_manager_regular", "profile_manager_initialized", "user_prefs_get",
            "pref_service_get_string", "pref_service_set_string",
            "pref_service_get_boolean", "pref_service_set_boolean",
            "pref_service_clear"};

    /**
     * Every class seen by scan or scanClasses, keyed by type descriptor; definition, methods and
     * fields read only from here, so a type outside the scanned input counts as missing.
     */
    private final Map<String, ClassDef> classes = new HashMap<>();
    /**
     * Successful lookups in the order they were made; require reads from it, which is why a lookup
     * must run after the lookups it depends on.
     */
    private final Map<String, Member> resolved = new LinkedHashMap<>();
    /**
     * Error text for each lookup that threw; a key lands in exactly one of resolved or failures.
     */
    private final Map<String, String> failures = new LinkedHashMap<>();
    /**
     * Methods of ChromeTabbedActivity and its indexed superclasses, built on first use by
     * activityMethods and reused by every lookup that searches the activity.
     */
    private List<Method> cachedActivityMethods;
    /**
     * Both TextView fields read by the PageInfoRowView bind method, in first-read order; filled
     * once by pageInfoRowTextField so the title and subtitle lookups share one search.
     */
    private List<FieldReference> cachedPageInfoRowTextFields;

    /**
     * Loads every Dex entry of every container file through dexlib2 and indexes all their classes
     * before any lookup runs; a null entry or a type defined twice, even across files, aborts the
     * whole scan with IOException instead of becoming a per-key failure.
     */
    static Result scan(List<File> files) throws IOException {
        final var index = new ChromeDexIndex();
        for (var file : files) {
            var container = DexFileFactory.loadDexContainer(file, Opcodes.getDefault());
            for (var entryName : container.getDexEntryNames()) {
                var entry = container.getEntry(entryName);
                if (entry == null) throw new IOException("Missing dex entry");
                for (var def : entry.getDexFile().getClasses()) {
                    // putIfAbsent keeps the first definition and reports the clash, so a type
                    // repeated in another entry or file stops the scan rather than shadowing the
                    // first copy.
                    if (index.classes.putIfAbsent(def.getType(), def) != null) {
                        throw new IOException("Duplicate host class definition");
                    }
                }
            }
        }
        return index.discover();
    }

    /**
     * Builds an index from classes already in memory and runs the same discovery; unlike scan, a
     * repeated type does not fail, the later ClassDef replaces the earlier one.
     */
    static Result scanClasses(Collection<? extends ClassDef> classes) {
        final var index = new ChromeDexIndex();
        for (var def : classes) index.classes.put(def.getType(), def);
        return index.discover();
    }

    /**
     * Runs the core lookups in dependency order, then the extended ones, and freezes both maps;
     * Map.copyOf gives unmodifiable maps that need not keep the insertion order of the working
     * maps.
     */
    private Result discover() {
        // Tab getter on the activity: an instance method taking nothing and returning Tab whose
        // body calls something returning TabModel. Searching the hierarchy lets the method sit in
        // an indexed superclass of ChromeTabbedActivity.
        resolve("activity_tab", () -> unique(activityMethods(), method -> instance(method)
                && signature(method, "Lorg/chromium/chrome/browser/tab/Tab;")
                && references(method).stream().anyMatch(reference -> reference.getReturnType()
                .equals("Lorg/chromium/chrome/browser/tabmodel/TabModel;"))));
        // Static lookup from WebContents to an activity class: the method must return its own
        // defining class and call a (WebContents)Activity helper, so a match declared in a
        // superclass returns that superclass.
        resolve("activity_from_contents", () -> unique(activityMethods(), method -> !instance(method)
                && signature(method, method.getDefiningClass(), "Lorg/chromium/content_public/browser/WebContents;")
                && references(method).stream().anyMatch(reference -> signature(reference,
                "Landroid/app/Activity;", "Lorg/chromium/content_public/browser/WebContents;"))));
        // The selector getter is recognised by its initialization error string; its return type
        // becomes the class searched by selector_model.
        resolve("tab_selector", () -> unique(activityMethods(), method -> instance(method)
                && method.getParameterTypes().isEmpty()
                && method.getReturnType().startsWith("L")
                && strings(method).contains("Attempting to access TabModelSelector before initialization")));
        // require throws if tab_selector failed, and resolve turns that into a Dependency
        // unavailable failure for this key. The selector type must declare the (Z)TabModel method
        // itself, because methods lists only declared methods.
        resolve("selector_model", () -> unique(methods(require("tab_selector").result()), method ->
                instance(method)
                && signature(method, "Lorg/chromium/chrome/browser/tabmodel/TabModel;", "Z")));
        // Same pattern as tab_selector but with exactly one boolean parameter; the returned type
        // is the class searched by create_tab.
        resolve("tab_creator", () -> unique(activityMethods(), method -> instance(method)
                && method.getParameterTypes().equals(List.of("Z"))
                && method.getReturnType().startsWith("L")
                && strings(method).contains("Attempting to access TabCreator before initialization")));
        // Picks the creator's five-argument Tab factory by exact signature, so an added or
        // reordered parameter makes this key fail rather than match another method.
        resolve("create_tab", () -> unique(methods(require("tab_creator").result()), method ->
                instance(method)
                && signature(method, "Lorg/chromium/chrome/browser/tab/Tab;", "Lorg/chromium/content_public/browser/LoadUrlParams;",
                "I", "Lorg/chromium/chrome/browser/tab/Tab;", "I")));
        // Frame ID getter, found in checked steps: the static create factory of
        // RenderFrameHostImpl, the single (II)V constructor call inside it, proof that the
        // constructed class holds exactly two int instance fields and declares equals(Object), and
        // finally the no-argument RenderFrameHostImpl method returning that class.
        resolve("frame_id", () -> {
            final var constructors = references(unique(methods("Lorg/chromium/content/browser/framehost/RenderFrameHostImpl;"), method ->
                    !instance(method) && method.getName().equals("create") && signature(method,
                    "Lorg/chromium/content/browser/framehost/RenderFrameHostImpl;", "J",
                    "Lorg/chromium/content/browser/framehost/RenderFrameHostDelegate;", "Z", "I", "I"))).stream()
                    .filter(reference -> reference.getName().equals("<init>") && signature(reference, "V", "I", "I"))
                    .collect(Collectors.toList());
            // Call sites are counted, not distinct constructors: two calls to the same (II)V
            // constructor inside create also fail here.
            if (constructors.size() != 1) throw new IllegalStateException("Frame ID constructor is not unique");
            final var owner = constructors.get(0).getDefiningClass();
            long instanceFields = 0;
            // Any non-int instance field rejects the class at once; static fields are not
            // examined.
            for (var field : definition(owner).getInstanceFields()) {
                if (!field.getType().equals("I")) throw new IllegalStateException("Frame ID has an unexpected field");
                instanceFields++;
            }
            if (instanceFields != 2) throw new IllegalStateException("Frame ID must contain two integers");
            // The returned method is not kept; unique throws unless exactly one equals(Object)Z is
            // declared, so this line acts only as a guard.
            unique(methods(owner), method -> method.getName().equals("equals")
                    && signature(method, "Z", "Ljava/lang/Object;"));
            return unique(methods("Lorg/chromium/content/browser/framehost/RenderFrameHostImpl;"), method ->
                    instance(method) && signature(method, owner));
        });
        // The only instance method of RenderFrameHostImpl that takes nothing and returns GURL.
        resolve("frame_url", () -> unique(methods("Lorg/chromium/content/browser/framehost/RenderFrameHostImpl;"), method ->
                instance(method) && signature(method, "Lorg/chromium/url/GURL;")));
        // Title getter of EmptyFragment: the only declared instance method with no parameters and
        // an object return type other than toString. Its name and return type drive
        // settings_title_factory.
        resolve("settings_title", () -> unique(methods("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;"),
                method -> instance(method) && method.getParameterTypes().isEmpty()
                        && method.getReturnType().startsWith("L") && !method.getName().equals("toString")));
        // Finds the static factory that builds the title type. Inside the title getter, calls to
        // another class's no-argument method returning the same type are collected; exactly one
        // such call site must exist, and its target must be declared as a static method on the
        // class the call names.
        resolve("settings_title_factory", () -> {
            final var title = require("settings_title");
            final var callers = references(unique(methods("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;"), method ->
                            method.getName().equals(title.name()) && signature(method, title.result()))).stream()
                    .filter(reference -> signature(reference, title.result())
                            && !reference.getDefiningClass().equals("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;"))
                    .collect(Collectors.toList());
            // Call sites are counted here, so a getter that calls the same factory twice fails.
            if (callers.size() != 1) throw new IllegalStateException("Title factory is not unique");
            final var reference = callers.get(0);
            return unique(methods(reference.getDefiningClass()), method -> !instance(method)
                    && method.getName().equals(reference.getName()) && signature(method, title.result()));
        });
        // View-creating callback of EmptyFragment, picked by its exact (LayoutInflater, ViewGroup,
        // Bundle)View signature.
        resolve("settings_view", () -> unique(methods("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;"),
                method -> instance(method) && signature(method, "Landroid/view/View;",
                "Landroid/view/LayoutInflater;", "Landroid/view/ViewGroup;", "Landroid/os/Bundle;")));
        resolve("settings_created", () -> unique(methods("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;"),
                method -> instance(method) && signature(method, "V", "Landroid/view/View;", "Landroid/os/Bundle;")));
        // Among the (Bundle)V instance methods, exactly one must load the string constant
        // ImageSrc.
        resolve("settings_save", () -> unique(methods("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;"),
                method -> instance(method) && signature(method, "V", "Landroid/os/Bundle;")
                        && strings(method).contains("ImageSrc")));
        // MainSettings must declare exactly one instance (String, Bundle)V method; inherited ones
        // are not considered.
        resolve("settings_main", () -> unique(methods("Lorg/chromium/chrome/browser/settings/MainSettings;"),
                method -> instance(method) && signature(method, "V", "Ljava/lang/String;", "Landroid/os/Bundle;")));
        // Static method taking only a Context and returning an object; its return type is the
        // class searched by settings_open and settings_close.
        resolve("settings_navigation", () -> unique(methods("Lorg/chromium/chrome/browser/settings/SettingsNavigationFactory;"),
                method -> !instance(method) && method.getParameterTypes().equals(List.of("Landroid/content/Context;"))
                        && method.getReturnType().startsWith("L")));
        resolve("settings_open", () -> unique(methods(require("settings_navigation").result()), method ->
                instance(method) && signature(method, "V", "Landroid/content/Context;",
                "Ljava/lang/Class;", "Landroid/os/Bundle;", "Z")));
        // The close method takes the superclass of EmptyFragment, so EmptyFragment must be
        // indexed; definition throws otherwise and this key fails.
        resolve("settings_close", () -> unique(methods(require("settings_navigation").result()), method ->
                instance(method) && signature(method, "V", definition(
                "Lorg/chromium/chrome/browser/settings/search/EmptyFragment;").getSuperclass())));
        // Nullable activity getter on the fragment base class: the throwing getter is found by its
        // not attached to an activity message, then the distinct no-argument FragmentActivity
        // calls it makes back into the same class must collapse to one member, which is looked up
        // as a declared method.
        resolve("fragment_activity", () -> {
            final var fragment = definition("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;").getSuperclass();
            final var attached = unique(methods(fragment), method -> instance(method)
                    && signature(method, "Landroidx/fragment/app/FragmentActivity;")
                    && strings(method).stream().anyMatch(value -> value.contains("not attached to an activity")));
            // A set of Members, so repeated calls to the same getter count once; record equality
            // covers owner, name, types and the fixed false flag.
            final var activityNames = new HashSet<Member>();
            for (var reference : references(attached)) {
                if (reference.getDefiningClass().equals(fragment)
                        && signature(reference, "Landroidx/fragment/app/FragmentActivity;")) {
                    activityNames.add(Member.of(reference, false));
                }
            }
            if (activityNames.size() != 1) throw new IllegalStateException("Nullable activity getter is not unique");
            final var name = activityNames.iterator().next();
            return unique(methods(fragment), method -> method.getName().equals(name.name())
                    && signature(method, name.result()));
        });
        // Extended lookups require keys resolved above, so this call must stay after them.
        discoverExtended();
        return new Result(Map.copyOf(resolved), Map.copyOf(failures));
    }

    private void discoverExtended() {
        final var navigation = "Lorg/chromium/content_public/browser/NavigationHandle;";
        final var gurl = "Lorg/chromium/url/GURL;";
        // Full parameter lists of NavigationHandle didStart and didFinish; named matches them
        // exactly, so any change to either host signature fails every key that uses the list.
        final String[] didStartParameters = {
                gurl, "I", gurl, "Z", "Z", "Lorg/chromium/url/Origin;", "I",
                "Z", "Z", "Z", "Z", "J", "Z", "Z", "Ljava/lang/String;", "J",
                "Lorg/chromium/content_public/browser/WebContents;"};
        final String[] didFinishParameters = {
                gurl, "Z", "Z", "Z", "Z", "Z", "I", "I", "Ljava/lang/String;",
                "I", "Z", "Z", "Ljava/lang/String;", "Lorg/chromium/content_public/browser/Page;",
                "Z", "Ljava/util/Map;", "I"};
        // Field keys paired with the didStart parameter each is stored from. For example
        // nav_contents uses index 16, the WebContents parameter, so parameterStore looks for a
        // store of that parameter into a NavigationHandle field of type WebContents. Map.of
        // iteration order is unspecified, which does not matter because these lookups are
        // independent.
        for (var assignment : Map.of("nav_primary", 3, "nav_same_document", 4,
                "nav_transition", 6, "nav_gesture", 8, "nav_contents", 16)
                .entrySet()) {
            resolveField(assignment.getKey(), () -> parameterStore(named(navigation, "didStart", "V",
                    didStartParameters), assignment.getValue()));
        }
        resolveField("nav_url", () -> parameterStore(named(navigation, "didFinish", "V", didFinishParameters), 0));
        // NavigationHandle constructor; index 2 is the first boolean after the long and the GURL,
        // so the stored field must be boolean.
        resolveField("nav_renderer", () -> parameterStore(named(navigation, "<init>", "V", "J",
                gurl, "Z", "Z", "Z", "Z", "Z", "Z"), 2));
        // didFinish indices: 1 and 2 are booleans and 13 is the Page parameter, each matched
        // against a field of the same type.
        for (var assignment : Map.of("nav_error", 1, "nav_committed", 2, "nav_page", 13)
                .entrySet()) {
            resolveField(assignment.getKey(), () -> parameterStore(named(navigation, "didFinish", "V",
                    didFinishParameters), assignment.getValue()));
        }
        // GURL must declare exactly one instance String field and one instance boolean field; a
        // second of either makes the key fail.
        resolveField("url_spec", () -> uniqueField(fields(gurl), field ->
                !staticField(field) && field.getType().equals("Ljava/lang/String;")));
        resolveField("url_valid", () -> uniqueField(fields(gurl), field ->
                !staticField(field) && field.getType().equals("Z")));
        // implementsType accepts Tab itself or any indexed type that reaches Tab through its
        // interfaces or superclasses.
        resolveField("download_tab", () -> uniqueField(fields("Lorg/chromium/chrome/browser/tab/TabWebContentsDelegateAndroidImpl;"),
                field -> !staticField(field) && implementsType(field.getType(),
                        "Lorg/chromium/chrome/browser/tab/Tab;")));
        resolveField("observer_list", () -> uniqueField(fields("Lorg/chromium/content/browser/webcontents/WebContentsObserverProxy;"),
                field -> !staticField(field) && implementsType(field.getType(), "Ljava/lang/Iterable;")));
        // Searched in the proxy's superclass rather than the proxy, so the WebContents field must
        // be declared one level up.
        resolveField("observer_contents", () -> uniqueField(fields(definition(
                "Lorg/chromium/content/browser/webcontents/WebContentsObserverProxy;").getSuperclass()),
                field -> !staticField(field) && field.getType().equals("Lorg/chromium/content_public/browser/WebContents;")));
        // Matched by its name and exact signature rather than by evidence.
        resolve("observer_proxy", () -> named("Lorg/chromium/content/browser/webcontents/WebContentsObserverProxy;",
                "getFromWebContents", "Lorg/chromium/content/browser/webcontents/WebContentsObserverProxy;",
                "Lorg/chromium/content_public/browser/WebContents;"));
        // The method carrying the anchor string must call exactly one distinct WebContents method
        // that takes nothing and returns RenderFrameHost; that target must be declared on
        // WebContents itself.
        resolve("main_frame", () -> referenced(anchor("PageContentProviderImpl.queryGetVisibleUrl"), reference ->
                reference.getDefiningClass().equals("Lorg/chromium/content_public/browser/WebContents;")
                        && signature(reference, "Lorg/chromium/content_public/browser/RenderFrameHost;")));
        resolve("frame_lifecycle", () -> unique(methods("Lorg/chromium/content/browser/framehost/RenderFrameHostImpl;"),
                method -> instance(method) && signature(method, "I") && references(method).stream()
                        .anyMatch(reference -> signature(reference, "I", "I", "J"))));
        // isolatedWorldCall adds a data-flow check on top of the (String, JavaScriptCallback)V
        // signature to single out one method.
        resolve("frame_evaluate", () -> unique(methods("Lorg/chromium/content/browser/framehost/RenderFrameHostImpl;"),
                method -> instance(method) && signature(method, "V", "Ljava/lang/String;",
                "Lorg/chromium/content_public/browser/JavaScriptCallback;") && isolatedWorldCall(method)));
        // Scans every indexed class for direct subclasses of InterceptNavigationDelegate with a
        // method loading the string Android.TabNavigationInterceptResult.; all methods of such
        // classes become candidates. The winner takes six parameters, the first five fixed, and
        // must call onResult(Object)V on the class named by its sixth parameter type.
        resolve("install_intercept", () -> {
            final var delegate = "Lorg/chromium/components/navigation_interception/InterceptNavigationDelegate;";
            final var candidates = new ArrayList<Method>();
            for (var clazz : classes.values()) {
                final var outer = clazz.getSuperclass();
                if (delegate.equals(outer) && methods(clazz.getType()).stream().anyMatch(method ->
                        strings(method).contains("Android.TabNavigationInterceptResult."))) {
                    candidates.addAll(methods(clazz.getType()));
                }
            }
            return unique(candidates, method -> instance(method)
                    && method.getReturnType().equals("V")
                    && method.getParameterTypes().size() == 6
                    && method.getParameterTypes().subList(0, 5).equals(List.of(navigation, gurl, "Z", "Z", "Z"))
                    && references(method).stream().anyMatch(reference ->
                    reference.getDefiningClass().equals(method.getParameterTypes().get(5).toString())
                            && reference.getName().equals("onResult")
                            && signature(reference, "V", "Ljava/lang/Object;")));
        });
        // The sixth parameter type of install_intercept must itself declare onResult(Object)V.
        resolve("install_result", () -> named(require("install_intercept").parameters().get(5),
                "onResult", "V", "Ljava/lang/Object;"));
        // Context getter on the fragment base, found like fragment_activity but through
        // referenced, which needs one distinct no-argument Context call back into the same class;
        // here the outer getter is not required to be an instance method.
        resolve("fragment_context", () -> {
            final var fragment = definition("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;").getSuperclass();
            final var getter = unique(methods(fragment), method ->
                    signature(method, "Landroid/content/Context;")
                            && strings(method).stream().anyMatch(value -> value.contains("not attached to a context")));
            return referenced(getter, reference ->
                    reference.getDefiningClass().equals(fragment)
                            && signature(reference, "Landroid/content/Context;"));
        });
        // hierarchyMethods lets the method sit in MainSettings or any indexed superclass; an
        // override and the method it overrides would both be candidates and make unique fail.
        resolve("settings_screen", () -> unique(hierarchyMethods("Lorg/chromium/chrome/browser/settings/MainSettings;"),
                method -> instance(method) && signature(method, "Landroidx/preference/PreferenceScreen;")));
        // Each fragment callback is located through the anchor string naming it and confirmed by
        // the Fragment# plus name constant; for onPause the anchor is the did not call through to
        // super.onPause() message and the method must also load Fragment#onPause. Every anchor
        // built here must be listed in ANCHORS.
        for (var assignment : Map.of("lifecycle_resume", "onResume", "lifecycle_pause", "onPause",
                "lifecycle_destroy", "onDestroyView").entrySet()) {
            resolve(assignment.getKey(), () -> unique(anchored(" did not call through to super."
                    + assignment.getValue() + "()"), method -> instance(method)
                    && signature(method, "V")
                    && strings(method).contains("Fragment#" + assignment.getValue())));
        }
        // The three lifecycle methods must share one owner class; its single instance field typed
        // as the fragment base class is the result.
        resolveField("lifecycle_fragment", () -> {
            final var owner = require("lifecycle_resume").owner();
            if (!owner.equals(require("lifecycle_pause").owner())
                    || !owner.equals(require("lifecycle_destroy").owner())) {
                throw new IllegalStateException("Fragment lifecycle owners disagree");
            }
            return uniqueField(fields(owner), field -> !staticField(field)
                    && field.getType().equals(definition(
                    "Lorg/chromium/chrome/browser/settings/search/EmptyFragment;").getSuperclass()));
        });
        // Both back handlers take the fragment base type and differ only in the class searched.
        resolve("settings_back_activity", () -> unique(methods(
                "Lorg/chromium/chrome/browser/settings/SettingsActivity;"),
                method -> instance(method) && signature(method, "V",
                definition("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;").getSuperclass())));
        resolve("settings_back_host", () -> unique(methods(
                "Lorg/chromium/chrome/browser/settings/SettingsHostFragment;"),
                method -> instance(method) && signature(method, "V",
                definition("Lorg/chromium/chrome/browser/settings/search/EmptyFragment;").getSuperclass())));
        // The only instance method of the PreferenceScreen superclass that takes a CharSequence
        // and returns Preference.
        resolve("preference_find", () -> unique(methods(definition("Landroidx/preference/PreferenceScreen;")
                .getSuperclass()), method -> instance(method)
                && signature(method, "Landroidx/preference/Preference;", "Ljava/lang/CharSequence;")));
        // Picked by the Found duplicated key: message prefix among (Preference)V instance methods.
        resolve("preference_add", () -> unique(methods(definition("Landroidx/preference/PreferenceScreen;")
                .getSuperclass()), method ->
                instance(method) && signature(method, "V", "Landroidx/preference/Preference;")
                        && strings(method).stream().anyMatch(value -> value.startsWith("Found duplicated key:"))));
        // Unlike most Preference lookups, static methods are not excluded here, nor in
        // preference_summary and preference_title.
        resolve("preference_key", () -> unique(methods("Landroidx/preference/Preference;"), method ->
                signature(method, "V", "Ljava/lang/String;")
                        && strings(method).contains("Preference does not have a key assigned.")));
        resolve("preference_summary", () -> unique(methods("Landroidx/preference/Preference;"), method ->
                signature(method, "V", "Ljava/lang/CharSequence;")
                        && strings(method).contains("Preference already has a SummaryProvider set.")));
        // require runs inside the filter, so a missing preference_summary throws during the stream
        // and fails this key; the summary setter is excluded by name so only the other
        // (CharSequence)V method calling TextUtils.equals remains.
        resolve("preference_title", () -> unique(methods("Landroidx/preference/Preference;"), method ->
                signature(method, "V", "Ljava/lang/CharSequence;")
                        && !method.getName().equals(require("preference_summary").name())
                        && references(method).stream().anyMatch(reference ->
                        reference.getDefiningClass().equals("Landroid/text/TextUtils;")
                                && reference.getName().equals("equals"))));
        // The sort-order field: compareTo(Object) is resolved by name, the one distinct
        // (Preference)I Preference method it calls is followed, and that method must read exactly
        // one distinct int field of Preference.
        resolveField("preference_order_value", () -> {
            final var comparison = referenced(named("Landroidx/preference/Preference;",
                    "compareTo", "I", "Ljava/lang/Object;"), reference ->
                    reference.getDefiningClass().equals("Landroidx/preference/Preference;")
                            && signature(reference, "I", "Landroidx/preference/Preference;"));
            return uniqueField(fieldReferences(comparison, "iget"),
                    field -> field.getDefiningClass().equals("Landroidx/preference/Preference;")
                            && field.getType().equals("I"));
        });
        // The setter is the (I)V method that writes the field found above; fieldMatches compares
        // owner, name and type against that Member.
        resolve("preference_order", () -> unique(methods("Landroidx/preference/Preference;"),
                method -> signature(method, "V", "I") && fieldReferences(method, "iput").stream()
                        .anyMatch(field -> fieldMatches(field, require("preference_order_value")))));
        // The only instance ArrayList field of the PreferenceScreen superclass.
        resolveField("preference_children", () -> uniqueField(fields(definition(
                "Landroidx/preference/PreferenceScreen;").getSuperclass()), field ->
                !staticField(field) && field.getType().equals("Ljava/util/ArrayList;")));
        resolve("preference_extras", () -> unique(methods("Landroidx/preference/Preference;"), method ->
                instance(method) && signature(method, "Landroid/os/Bundle;")));
        // Returns the field behind the only ()String instance getter other than toString, not the
        // getter itself.
        resolveField("preference_fragment", () -> {
            final var getter = unique(methods("Landroidx/preference/Preference;"), method ->
                    instance(method) && signature(method, "Ljava/lang/String;")
                            && !method.getName().equals("toString"));
            return uniqueField(fieldReferences(getter, "iget"), field ->
                    field.getDefiningClass().equals("Landroidx/preference/Preference;")
                            && field.getType().equals("Ljava/lang/String;"));
        });
        // Menu builder anchored by a string constant; its owner, owner's superclass and return
        // type seed the menu lookups below.
        resolve("menu_build", () -> unique(anchored("MobileMenuDefaultBrowserPromoShown"), method ->
                instance(method) && method.getParameterTypes().isEmpty()
                        && method.getReturnType().startsWith("L")));
        resolve("menu_group", () -> referenced(implementation(require("menu_build")),
                reference -> reference.getDefiningClass().equals(
                        definition(require("menu_build").owner()).getSuperclass())
                        && signature(reference, "I")));
        // hierarchyFields covers the owner and its indexed superclasses, and uniqueField ignores
        // repeats of the same field.
        resolveField("menu_context", () -> uniqueField(hierarchyFields(require("menu_build").owner()),
                field -> !staticField(field) && field.getType().equals("Landroid/content/Context;")));
        // Searched in the class returned by menu_build and its superclasses, not in its owner.
        resolveField("menu_items", () -> uniqueField(hierarchyFields(require("menu_build").result()),
                field -> !staticField(field) && field.getType().equals("Ljava/util/ArrayList;")));
        // The one distinct (Context, I, I, I, I)PropertyModel method called by the builder.
        resolve("menu_template", () -> referenced(implementation(require("menu_build")),
                reference -> signature(reference, "Lorg/chromium/ui/modelutil/PropertyModel;",
                        "Landroid/content/Context;", "I", "I", "I", "I")));
        // A static method in the template's class taking (object, int, boolean) and returning an
        // object; its return type feeds menu_model and its first parameter type feeds
        // menu_handler.
        resolve("menu_builder", () -> unique(methods(require("menu_template").owner()), method ->
                !instance(method) && method.getParameterTypes().size() == 3
                        && method.getParameterTypes().get(0).toString().startsWith("L")
                        && method.getParameterTypes().subList(1, 3).equals(List.of("I", "Z"))
                        && method.getReturnType().startsWith("L")));
        resolve("menu_model", () -> unique(methods(require("menu_builder").result()),
                method -> instance(method) && signature(method, "Lorg/chromium/ui/modelutil/PropertyModel;")));
        // The field whose type equals the builder's first parameter type.
        resolveField("menu_handler", () -> uniqueField(hierarchyFields(require("menu_build").owner()),
                field -> !staticField(field) && field.getType().equals(require("menu_builder").parameters().get(0))));
        resolveField("menu_model_values", () -> uniqueField(fields("Lorg/chromium/ui/modelutil/PropertyModel;"),
                field -> !staticField(field) && field.getType().equals("Ljava/util/Map;")));
        // Every (PropertyModel, I)V constructor call in the menu builder must target one class,
        // repeats collapsing in the set; that class's only PropertyModel instance field is the
        // result.
        resolveField("menu_row_model", () -> {
            final var rowOwners = new HashSet<String>();
            for (var reference : references(implementation(require("menu_build")))) {
                if (reference.getName().equals("<init>") && signature(reference, "V",
                        "Lorg/chromium/ui/modelutil/PropertyModel;", "I")) {
                    rowOwners.add(reference.getDefiningClass());
                }
            }
            if (rowOwners.size() != 1) throw new IllegalStateException("Menu row constructor is not unique");
            return uniqueField(fields(rowOwners.iterator().next()), field ->
                    !staticField(field) && field.getType().equals("Lorg/chromium/ui/modelutil/PropertyModel;"));
        });
        // menuKey scans the template body for keyed writes whose third argument the flow visitor
        // reports as the order number, 1 for menu_key_id through 4 for menu_key_icon.
        for (var assignment : Map.of("menu_key_id", 1, "menu_key_title", 2,
                "menu_key_description", 3, "menu_key_icon", 4).entrySet()) {
            resolveField(assignment.getKey(), () -> menuKey(implementation(require("menu_template")),
                    assignment.getValue()));
        }
        // Depends on menu_key_title, whose result holds the key field's type; the setter takes
        // that key type and an Object.
        resolve("menu_set", () -> unique(methods("Lorg/chromium/ui/modelutil/PropertyModel;"),
                method -> instance(method) && signature(method, "V",
                require("menu_key_title").result(), "Ljava/lang/Object;")));
        // The menu dispatcher is found anywhere in the activity hierarchy by its
        // MobileMenuSettings constant, then matched by name and parameters among methods declared
        // on ChromeTabbedActivity itself, so the result is that class's own version.
        resolve("menu_click", () -> {
            final var dispatcher = unique(activityMethods(), method -> strings(method).contains(
                    "MobileMenuSettings") && method.getReturnType().equals("Z")
                    && method.getParameterTypes().size() == 4
                    && method.getParameterTypes().subList(0, 3).equals(List.of("I", "Z", "Landroid/os/Bundle;")));
            return unique(methods("Lorg/chromium/chrome/browser/ChromeTabbedActivity;"),
                    method -> method.getName().equals(dispatcher.getName())
                            && method.getParameterTypes().equals(dispatcher.getParameterTypes())
                            && method.getReturnType().equals("Z"));
        });
        // Reuses the menu_click result, first checking for the MobileMenuDownloadManager constant,
        // then picks the single distinct DownloadUtils call with the expected signature.
        resolve("download_home", () -> {
            final var dispatcher = implementation(require("menu_click"));
            if (!strings(dispatcher).contains("MobileMenuDownloadManager")) {
                throw new IllegalStateException("Download menu evidence missing");
            }
            final var showDownloads = referenced(dispatcher, reference ->
                    reference.getDefiningClass().equals("Lorg/chromium/chrome/browser/download/DownloadUtils;")
                            && signature(reference, "Z", "Landroid/app/Activity;",
                            "Lorg/chromium/chrome/browser/tab/Tab;",
                            "Lorg/chromium/chrome/browser/profiles/OtrProfileId;", "I"));
            // The call target found above must be static.
            if (instance(showDownloads)) {
                throw new IllegalStateException("Download manager must be static");
            }
            return showDownloads;
        });
        final var pageInfo = "Lorg/chromium/components/page_info/PageInfoController;";
        // Matched by name and signature.
        resolve("page_info_update", () -> unique(methods(pageInfo), method -> instance(method)
                && method.getName().equals("updatePermissionDisplay") && signature(method, "V")));
        // The view field's type must be indexed, directly extend FrameLayout and have a method
        // loading the click-callback error message; the containsKey check rejects unindexed types
        // before definition could throw.
        resolveField("page_info_view", () -> uniqueField(fields(pageInfo), field -> {
            if (staticField(field) || !classes.containsKey(field.getType())) return false;
            return "Landroid/widget/FrameLayout;".equals(
                    definition(field.getType()).getSuperclass())
                    && methods(field.getType()).stream().anyMatch(method ->
                    strings(method).contains("Unable to find click callback for view: "));
        }));
        // The only instance PageInfoRowView field of that view type.
        resolveField("page_info_row", () -> uniqueField(fields(require("page_info_view").result()),
                field -> !staticField(field) && field.getType().equals(
                        "Lorg/chromium/components/page_info/PageInfoRowView;")));
        resolveField("page_info_contents", () -> uniqueField(fields(pageInfo), field ->
                !staticField(field) && field.getType().equals(
                        "Lorg/chromium/content_public/browser/WebContents;")));
        // The dismiss method is the ()V instance method whose body makes exactly one method call,
        // a (Z)V call on the class of the controller field that itself holds a Dialog; a second
        // call, even a repeat, breaks the size check.
        resolve("page_info_dismiss", () -> {
            final var dialog = uniqueField(fields(pageInfo), field -> {
                return !staticField(field) && classes.containsKey(field.getType())
                        && fields(field.getType()).stream().anyMatch(nested ->
                        !staticField(nested) && nested.getType().equals("Landroid/app/Dialog;"));
            });
            return unique(methods(pageInfo), method -> instance(method) && signature(method, "V")
                    && references(method).size() == 1 && references(method).stream()
                    .anyMatch(reference -> reference.getDefiningClass().equals(dialog.getType())
                            && signature(reference, "V", "Z")));
        });
        // The launch parameter must be an interface type.
        resolve("page_info_launch", () -> unique(methods(pageInfo), method -> instance(method)
                && method.getReturnType().equals("V") && method.getParameterTypes().size() == 1
                && classes.containsKey(method.getParameterTypes().get(0).toString())
                && (definition(method.getParameterTypes().get(0).toString()).getAccessFlags() & 0x0200) != 0
                && references(method).stream().anyMatch(reference ->
                reference.getDefiningClass().equals("Ljava/util/ArrayDeque;")
                        && reference.getName().equals("addFirst"))));
        // The subpage type comes from page_info_launch. The updater takes (PropertyModel, I),
        // calls ArrayDeque.removeFirst and a no-argument void method of the subpage type; that
        // call, which must be the only distinct one of that shape, is the result.
        resolve("page_info_subpage_removed", () -> {
            final var subpageType = require("page_info_launch").parameters().get(0);
            final var updater = unique(methods(pageInfo), method -> instance(method)
                    && signature(method, "V", "Lorg/chromium/ui/modelutil/PropertyModel;", "I")
                    && references(method).stream().anyMatch(reference ->
                    reference.getDefiningClass().equals("Ljava/util/ArrayDeque;")
                            && reference.getName().equals("removeFirst"))
                    && references(method).stream().anyMatch(reference ->
                    reference.getDefiningClass().equals(subpageType)
                            && signature(reference, "V")));
            return referenced(updater, reference ->
                    reference.getDefiningClass().equals(subpageType)
                            && signature(reference, "V"));
        });
        // The only instance ImageView field of the row view.
        resolveField("page_info_row_icon", () -> uniqueField(fields(
                "Lorg/chromium/components/page_info/PageInfoRowView;"),
                field -> !staticField(field) && field.getType().equals("Landroid/widget/ImageView;")));
        // Both text fields come from one cached search; title is the first distinct TextView field
        // read in the bind method, subtitle the second.
        resolveField("page_info_row_title", () -> pageInfoRowTextField(true));
        resolveField("page_info_row_subtitle", () -> pageInfoRowTextField(false));
        final var profileManager = "Lorg/chromium/chrome/browser/profiles/ProfileManager;";
        // Static ()Profile method loading the initialization error message.
        resolve("profile_manager_regular", () -> unique(methods(profileManager), method ->
                !instance(method) && signature(method, "Lorg/chromium/chrome/browser/profiles/Profile;")
                        && strings(method).contains("Browser hasn't finished initialization yet!")));
        // The boolean static field of ProfileManager read by that method; fieldReferences keeps
        // every sget variant because it matches on the opcode name prefix.
        resolveField("profile_manager_initialized", () ->
                uniqueField(fieldReferences(implementation(require("profile_manager_regular")), "sget"),
                        field -> field.getDefiningClass().equals(profileManager)
                                && field.getType().equals("Z")));
        // Whole-index search: exactly one static (BrowserContextHandle)PrefService method may
        // exist across all classes.
        resolve("user_prefs_get", () -> {
            final var candidates = new ArrayList<Method>();
            for (var clazz : classes.values()) {
                for (var method : clazz.getMethods()) {
                    if (!instance(method) && signature(method, "Lorg/chromium/components/prefs/PrefService;",
                            "Lorg/chromium/content_public/browser/BrowserContextHandle;")) {
                        candidates.add(method);
                    }
                }
            }
            // unique with an always-true filter only enforces the count.
            return unique(candidates, method -> true);
        });
        resolve("pref_service_get_string", () -> unique(methods("Lorg/chromium/components/prefs/PrefService;"),
                method -> instance(method) && signature(method, "Ljava/lang/String;", "Ljava/lang/String;")));
        resolve("pref_service_set_string", () -> unique(methods("Lorg/chromium/components/prefs/PrefService;"),
                method -> instance(method) && signature(method, "V", "Ljava/lang/String;", "Ljava/lang/String;")));
        // Taken from a call site: the DoNotTrackSettings method loading enable_do_not_track must
        // call exactly one distinct PrefService (String)Z method.
        resolve("pref_service_get_boolean", () -> referenced(unique(methods(
                "Lorg/chromium/chrome/browser/privacy/settings/DoNotTrackSettings;"),
                method -> strings(method).contains("enable_do_not_track")),
                reference -> reference.getDefiningClass().equals("Lorg/chromium/components/prefs/PrefService;")
                        && signature(reference, "Z", "Ljava/lang/String;")));
        resolve("pref_service_set_boolean", () -> unique(methods("Lorg/chromium/components/prefs/PrefService;"),
                method -> instance(method) && signature(method, "V", "Ljava/lang/String;", "Z")));
        // The only instance (String)V method of PrefService.
        resolve("pref_service_clear", () -> unique(methods("Lorg/chromium/components/prefs/PrefService;"),
                method -> instance(method) && signature(method, "V", "Ljava/lang/String;")));
    }

    /**
     * Finds the bind method of PageInfoRowView, the one non-constructor instance void method with
     * one parameter that calls TextView.setSingleLine, and records its distinct TextView field
     * reads in order. Exactly two are required; the cache is set only on success, so after a
     * failure the subtitle call repeats the search and fails with the same message.
     */
    private FieldReference pageInfoRowTextField(boolean title) {
        if (cachedPageInfoRowTextFields == null) {
            final var owner = "Lorg/chromium/components/page_info/PageInfoRowView;";
            final var bind = unique(methods(owner), method -> instance(method)
                    && !method.getName().equals("<init>") && method.getReturnType().equals("V")
                    && method.getParameterTypes().size() == 1
                    && references(method).stream().anyMatch(reference ->
                    reference.getDefiningClass().equals("Landroid/widget/TextView;")
                            && reference.getName().equals("setSingleLine")));
            final var fields = new ArrayList<FieldReference>();
            // Deduplicates by name so a field read several times keeps its first position.
            final var names = new HashSet<String>();
            for (var field : fieldReferences(bind, "iget")) {
                if (field.getDefiningClass().equals(owner)
                        && field.getType().equals("Landroid/widget/TextView;")
                        && names.add(field.getName())) {
                    fields.add(field);
                }
            }
            if (fields.size() != 2) {
                throw new IllegalStateException(
                        "Expected two PageInfoRowView TextView fields, found " + fields.size());
            }
            cachedPageInfoRowTextFields = fields;
        }
        // Index 0 is the title and index 1 the subtitle, by order of first read.
        return cachedPageInfoRowTextFields.get(title ? 0 : 1);
    }

    /**
     * The only strings anchored can find; the index skips every other constant, so a new anchor
     * string must be added here or its lookup sees zero methods.
     */
    private static final java.util.Set<String> ANCHORS = java.util.Set.of(
            "PageContentProviderImpl.queryGetVisibleUrl",
            " did not call through to super.onResume()",
            " did not call through to super.onPause()",
            " did not call through to super.onDestroyView()",
            "MobileMenuDefaultBrowserPromoShown");

    /**
     * Lazily built map from anchor string to the methods that load it, shared by all anchored
     * calls.
     */
    private Map<String, List<Method>> stringIndex;

    /**
     * Scans every method body once on first call. A method loading the same anchor several times
     * is listed once for it, and a string outside ANCHORS returns an empty list, which makes
     * unique report zero candidates.
     */
    private List<Method> anchored(String value) {
        if (stringIndex == null) {
            stringIndex = new HashMap<>();
            for (var clazz : classes.values()) {
                for (var method : clazz.getMethods()) {
                    // Abstract and native methods have no body to scan.
                    if (method.getImplementation() == null) continue;
                    java.util.Set<String> added = null;
                    for (var instruction : method.getImplementation().getInstructions()) {
                        if (!(instruction instanceof ReferenceInstruction refInstruction)) continue;
                        if (!(refInstruction.getReference() instanceof StringReference ref)) continue;
                        final var found = ref.getString();
                        if (!ANCHORS.contains(found)) continue;
                        // Per-method set of anchors already recorded, created only when the first
                        // anchor is seen.
                        if (added == null) added = new java.util.HashSet<>(2);
                        if (added.add(found)) {
                            stringIndex.computeIfAbsent(found, k -> new ArrayList<>()).add(method);
                        }
                    }
                }
            }
        }
        return stringIndex.getOrDefault(value, java.util.Collections.emptyList());
    }

    /**
     * The single method loading the string; fails on none or several.
     */
    private Method anchor(String value) {
        return unique(anchored(value), method -> true);
    }

    /**
     * Matches declared methods only, by name and exact signature; inherited methods are not seen.
     */
    private Method named(String owner, String name, String result, String... parameters) {
        return unique(methods(owner), method -> method.getName().equals(name)
                && signature(method, result, parameters));
    }

    /**
     * Turns a resolved Member back into the declared Method so its body can be inspected; the
     * owner must be indexed.
     */
    private Method implementation(Member member) {
        return named(member.owner(), member.name(), member.result(), member.parameters().toArray(new String[0]));
    }

    /**
     * Follows one call out of caller. Matching references are keyed by encoded Member, so the same
     * target called twice counts once but two different targets fail. The target is then looked up
     * as declared on the class the reference names, so a call naming a subclass for an inherited
     * method is not found.
     */
    private Method referenced(Method caller, Predicate<MethodReference> predicate) {
        final var references = new HashMap<String, MethodReference>();
        for (var reference : references(caller)) {
            if (predicate.test(reference)) references.put(Member.of(reference, false).encode(), reference);
        }
        if (references.size() != 1) {
            throw new IllegalStateException("Expected one referenced method, found " + references.size());
        }
        final var target = references.values().iterator().next();
        return named(target.getDefiningClass(), target.getName(), target.getReturnType(),
                target.getParameterTypes().stream().map(Object::toString).toArray(String[]::new));
    }

    /**
     * Collects declared methods from type upward, subclass first, stopping at the first unindexed
     * class or a repeat; a type missing from the index yields an empty list rather than an error.
     */
    private List<Method> hierarchyMethods(String type) {
        final var methods = new ArrayList<Method>();
        final var seen = new HashSet<String>();
        while (type != null && classes.containsKey(type) && seen.add(type)) {
            methods.addAll(methods(type));
            type = definition(type).getSuperclass();
        }
        return methods;
    }

    /**
     * Same upward walk as hierarchyMethods, collecting declared fields.
     */
    private List<FieldReference> hierarchyFields(String type) {
        final var fields = new ArrayList<FieldReference>();
        final var seen = new HashSet<String>();
        while (type != null && classes.containsKey(type) && seen.add(type)) {
            fields.addAll(fields(type));
            type = definition(type).getSuperclass();
        }
        return fields;
    }

    /**
     * Declared fields of the type, static and instance alike; definition throws for an unindexed
     * type.
     */
    private List<FieldReference> fields(String type) {
        final var fields = new ArrayList<FieldReference>();
        for (var field : definition(type).getFields()) fields.add(field);
        return fields;
    }

    /**
     * Only a Field definition carries access flags; a bare FieldReference taken from an
     * instruction always counts as non-static, which is why resolveField swaps references for
     * definitions.
     */
    private static boolean staticField(FieldReference field) {
        return field instanceof Field defined && (defined.getAccessFlags() & AccessFlags.STATIC.getValue()) != 0;
    }

    /**
     * Member stores a field's type in result, so this compares type against it.
     */
    private static boolean fieldMatches(FieldReference field, Member target) {
        return field.getDefiningClass().equals(target.owner())
                && field.getName().equals(target.name())
                && field.getType().equals(target.result());
    }

    /**
     * Keyed by encoded Member with a fixed false flag, so one field seen through several
     * instructions counts once. Two iget reads of one field give one match, while reads of two
     * different int fields give two and the call throws.
     */
    private static FieldReference uniqueField(Collection<? extends FieldReference> fields,
                                              Predicate<FieldReference> predicate) {
        final var matches = new LinkedHashMap<String, FieldReference>();
        for (var field : fields) {
            if (predicate.test(field)) matches.put(Member.of(field, false).encode(), field);
        }
        if (matches.size() != 1) throw new IllegalStateException("Expected one field, found " + matches.size());
        return matches.values().iterator().next();
    }

    /**
     * Runs a field lookup, then replaces the reference with the field declared in the named class
     * so the static flag can be read; a reference naming a class that does not declare the field
     * fails here. Any RuntimeException, from the lookup or from require, becomes the failure text.
     */
    private void resolveField(String key, FieldDiscovery discovery) {
        try {
            final var reference = discovery.find();
            final var field = uniqueField(fields(reference.getDefiningClass()), candidate ->
                    candidate.getName().equals(reference.getName())
                            && candidate.getType().equals(reference.getType()));
            resolved.put(key, Member.of(field, staticField(field)));
        } catch (RuntimeException error) {
            // Exceptions without a message are recorded by their simple class name.
            failures.put(key, error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
    }

    /**
     * True when type equals expected or reaches it through interfaces or superclasses of indexed
     * classes.
     */
    private boolean implementsType(String type, String expected) {
        return implementsType(type, expected, new HashSet<>());
    }

    private boolean implementsType(String type, String expected, Set<String> visited) {
        if (expected.equals(type)) return true;
        // visited stops cycles and repeated interfaces; an unindexed type can only match by
        // equality, which is already checked above.
        if (type == null || !visited.add(type) || !classes.containsKey(type)) return false;
        final var definition = definition(type);
        for (var interfaceName : definition.getInterfaces()) {
            if (implementsType(interfaceName, expected, visited)) return true;
        }
        return implementsType(definition.getSuperclass(), expected, visited);
    }

    /**
     * Field references from instructions whose opcode name starts with prefix, in instruction
     * order with repeats; iget also matches typed variants such as iget-object.
     */
    private static List<FieldReference> fieldReferences(Method method, String prefix) {
        final var fields = new ArrayList<FieldReference>();
        if (method.getImplementation() == null) return fields;
        for (var instruction : method.getImplementation().getInstructions()) {
            if (!instruction.getOpcode().name.startsWith(prefix)) continue;
            if (instruction instanceof ReferenceInstruction reference
                    && reference.getReference() instanceof FieldReference field) fields.add(field);
        }
        return fields;
    }

    /**
     * Finds the field a method stores one of its parameters into, using the register values
     * ChromeDexFlow passes to the visitor. A store counts when its value register carries
     * parameterIndex, its object register carries -1, and the field belongs to the method's class
     * with the parameter's type. Exactly one distinct field must qualify.
     */
    static FieldReference parameterStore(Method method, int parameterIndex) {
        final var stores = new ArrayList<FieldReference>();
        ChromeDexFlow.visit(method, (instruction, values, arguments) -> {
            if (!instruction.getOpcode().name.startsWith("iput")
                    || !(instruction instanceof TwoRegisterInstruction store)) return;
            if (!Integer.valueOf(parameterIndex).equals(values.get(store.getRegisterA()))) return;
            if (!Integer.valueOf(-1).equals(values.get(store.getRegisterB()))) return;
            if (instruction instanceof ReferenceInstruction reference
                    && reference.getReference() instanceof FieldReference field
                    && field.getDefiningClass().equals(method.getDefiningClass())
                    && field.getType().equals(method.getParameterTypes().get(parameterIndex).toString())) {
                stores.add(field);
            }
        });
        return uniqueField(stores, field -> true);
    }

    /**
     * Collects key fields from three-argument calls that are Map.put or any void PropertyModel
     * method, where the second argument holds a field value and the third equals order; one
     * distinct field must result. With order 2, a put whose second argument the visitor reports as
     * field F and third as 2 yields F for menu_key_title.
     */
    private static FieldReference menuKey(Method builder, int order) {
        final var fields = new ArrayList<FieldReference>();
        ChromeDexFlow.visit(builder, (instruction, values, arguments) -> {
            if (!(instruction instanceof ReferenceInstruction reference)
                    || !(reference.getReference() instanceof MethodReference call)
                    || arguments.length != 3) return;
            final var write = call.getDefiningClass().equals("Ljava/util/Map;")
                    && call.getName().equals("put")
                    || call.getDefiningClass().equals("Lorg/chromium/ui/modelutil/PropertyModel;")
                    && call.getReturnType().equals("V");
            if (!write) return;
            final var key = values.get(arguments[1]);
            if (key instanceof FieldReference field
                    && Integer.valueOf(order).equals(values.get(arguments[2]))) fields.add(field);
        });
        return uniqueField(fields, field -> true);
    }

    /**
     * Counts calls with signature (I, I, J, Object, Object)V whose arguments the flow visitor
     * reports as the long 4 at index 1, the int 0 at index 4 and the int 1 at index 5, and whose
     * declared target is native; exactly one is required. named throws inside the visitor if a
     * candidate target is not declared where the call names it, failing the whole key.
     */
    private boolean isolatedWorldCall(Method method) {
        final var count = new int[1];
        ChromeDexFlow.visit(method, (instruction, values, arguments) -> {
            if (!(instruction instanceof ReferenceInstruction reference)
                    || !(reference.getReference() instanceof MethodReference target)
                    || !signature(target, "V", "I", "I", "J", "Ljava/lang/Object;", "Ljava/lang/Object;")
                    || arguments.length != 6
                    || !Long.valueOf(4).equals(values.get(arguments[1]))
                    || !Integer.valueOf(0).equals(values.get(arguments[4]))
                    || !Integer.valueOf(1).equals(values.get(arguments[5])))
                return;
            final var implementation = named(target.getDefiningClass(), target.getName(),
                    target.getReturnType(), target.getParameterTypes().stream()
                            .map(Object::toString).toArray(String[]::new));
            if ((implementation.getAccessFlags() & AccessFlags.NATIVE.getValue()) != 0) count[0]++;
        });
        return count[0] == 1;
    }

    /**
     * Records the found method with its static flag, or the exception text under the same key.
     * Only RuntimeException is caught, which covers the IllegalStateException thrown by unique,
     * require and definition.
     */
    private void resolve(String key, Discovery discovery) {
        try {
            final var method = discovery.find();
            resolved.put(key, Member.of(method, !instance(method)));
        } catch (RuntimeException error) {
            failures.put(key, error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
    }

    /**
     * Throws while the key is absent, whether it failed or has not been resolved yet.
     */
    private Member require(String key) {
        final var value = resolved.get(key);
        if (value == null) throw new IllegalStateException("Dependency unavailable: " + key);
        return value;
    }

    /**
     * All class access goes through here; a missing type throws IllegalStateException, which the
     * lookup wrappers record as a failure.
     */
    private ClassDef definition(String type) {
        final var value = classes.get(type);
        if (value == null) throw new IllegalStateException("Missing definition: " + type);
        return value;
    }

    private List<Method> methods(String type) {
        final var methods = new ArrayList<Method>();
        for (var method : definition(type).getMethods()) methods.add(method);
        return methods;
    }

    /**
     * Computed once per index; hierarchyMethods returns an empty list when ChromeTabbedActivity is
     * not indexed, so activity lookups then fail with zero candidates.
     */
    private List<Method> activityMethods() {
        if (cachedActivityMethods == null) {
            cachedActivityMethods = hierarchyMethods("Lorg/chromium/chrome/browser/ChromeTabbedActivity;");
        }
        return cachedActivityMethods;
    }

    /**
     * Unlike uniqueField this counts every element, so a method present twice in the input counts
     * twice.
     */
    static Method unique(Collection<? extends Method> methods, Predicate<Method> predicate) {
        final var matches = methods.stream().filter(predicate).map(method -> method).toList();
        if (matches.size() != 1) throw new IllegalStateException("Expected one candidate, found " + matches.size());
        return matches.get(0);
    }

    /**
     * Instance means the STATIC access flag is clear, so constructors count as instance methods.
     */
    private static boolean instance(Method method) {
        return (method.getAccessFlags() & AccessFlags.STATIC.getValue()) == 0;
    }

    /**
     * Exact match of the return type and the full parameter list, in order.
     */
    private static boolean signature(MethodReference reference, String result, String... parameters) {
        return reference.getReturnType().equals(result)
                && reference.getParameterTypes().equals(List.of(parameters));
    }

    /**
     * Every method reference in the body in instruction order, repeats kept; empty for methods
     * without code.
     */
    private static List<MethodReference> references(Method method) {
        final var references = new ArrayList<MethodReference>();
        if (method.getImplementation() == null) return references;
        for (var instruction : method.getImplementation().getInstructions()) {
            if (instruction instanceof ReferenceInstruction reference
                    && reference.getReference() instanceof MethodReference target) references.add(target);
        }
        return references;
    }

    /**
     * Distinct string constants loaded by the body; empty for methods without code.
     */
    private static Set<String> strings(Method method) {
        final var strings = new HashSet<String>();
        if (method.getImplementation() == null) return strings;
        for (var instruction : method.getImplementation().getInstructions()) {
            if (instruction instanceof ReferenceInstruction reference
                    && reference.getReference() instanceof StringReference string) {
                strings.add(string.getString());
            }
        }
        return strings;
    }

    /**
     * Lets lookups be written as lambdas; resolve and resolveField catch what they throw.
     */
    private interface Discovery {
        Method find();
    }

    private interface FieldDiscovery {
        FieldReference find();
    }

    /**
     * Frozen output: resolved members and failure messages, each keyed by lookup key.
     */
    record Result(Map<String, Member> members, Map<String, String> failures) {}

    record Member(String owner, String name, String result, List<String> parameters,
                  boolean isStatic) {
        static Member of(MethodReference method, boolean isStatic) {
            return new Member(method.getDefiningClass(), method.getName(), method.getReturnType(),
                    method.getParameterTypes().stream().map(Object::toString).toList(), isStatic);
        }

        static Member of(FieldReference field, boolean isStatic) {
            return new Member(field.getDefiningClass(), field.getName(), field.getType(),
                    List.of("@field"), isStatic);
        }

        boolean isField() {
            return parameters.equals(List.of("@field"));
        }

        /**
         * Pipe-separated owner, name, result, comma-joined parameters and flag; a static
         * no-argument method bar of LFoo; returning V encodes as LFoo;|bar|V||true.
         */
        String encode() {
            return owner + '|' + name + '|' + result + '|'
                    + String.join(",", parameters) + '|' + isStatic;
        }

        /**
         * Inverse of encode. The -1 split limit keeps the empty parameter segment, so
         * LFoo;|bar|V||true has five parts and gives an empty parameter list; anything but five
         * parts or a flag other than true or false is rejected.
         */
        static Member decode(String value) {
            final var parts = value.split("\\|", -1);
            if (parts.length != 5 || (!parts[4].equals("true") && !parts[4].equals("false"))) {
                throw new IllegalArgumentException("Invalid host member cache");
            }
            return new Member(parts[0], parts[1], parts[2],
                    parts[3].isEmpty() ? List.of() : List.of(parts[3].split(",")),
                    Boolean.parseBoolean(parts[4]));
        }
    }
}

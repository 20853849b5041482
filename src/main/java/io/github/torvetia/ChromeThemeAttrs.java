/*
 * Reads compiled Android resource tables (resources.arsc) and works out which app-package theme
 * attributes resolve to framework system colors, returning a map from color role name to attribute
 * id. `scan` and `scanTable` feed bytes to `parseTable`, which descends through `parsePackage`
 * into `parseType`. `parseType` fills two shared collections: `refs`, mapping each resource id to
 * the ids it references, and `bags`, holding candidate style bags of attribute-to-reference items.
 * `matchOverlays` then runs `bestMatch` once with the dark targets and once with the light
 * targets. Both passes share one resolution cache, and the two results are merged by role. Any
 * malformed input ends in an empty or partial map rather than an exception.
 */
package io.github.torvetia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds no instance state; every method is static and works only on the collections passed to it
 * during one call.
 */
final class ChromeThemeAttrs {
    /**
     * The order of this array fixes the iteration order of the merged result when both dark and
     * light matches are found.
     */
    static final String[] ROLES = {
            "colorOnSurface", "colorOnSurfaceVariant", "colorPrimary",
            "colorOnPrimary", "colorPrimaryContainer", "colorSurface",
            "colorSurfaceBright", "colorSurfaceContainerHigh",
            "colorSurfaceContainerHighest", "colorOutline",
            "colorOutlineVariant", "colorSecondaryContainer",
            "colorOnSecondaryContainer", "colorInverseSurface",
            "colorInverseOnSurface", "colorInversePrimary",
            "colorError", "colorOnError", "colorErrorContainer",
            "colorOnErrorContainer"};

    private static final int VAL_TYPE_REFERENCE = 0x01;
    private static final int ENTRY_FLAG_COMPACT = 0x0008;
    private static final int ENTRY_FLAG_COMPLEX = 0x0001;
    private static final int TYPE_FLAG_OFFSET16 = 0x02;
    private static final int TYPE_FLAG_SPARSE = 0x01;
    private static final int RES_TABLE_TYPE = 0x0002;
    private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;
    private static final int RES_TABLE_TYPE_TYPE = 0x0201;
    /**
     * A bag has to map at least this many distinct roles to be accepted as a match.
     */
    private static final int MIN_MATCHED_ROLES = 10;
    /**
     * Complex entries declaring fewer items than this are still walked, so the item cursor stays
     * valid, but they never become candidate bags.
     */
    private static final int MIN_BAG_ITEMS = 15;

    /**
     * Each key is a framework color resource id and each value is a role name; the inverse roles
     * deliberately take the opposite-theme colors.
     */
    private static final Map<Integer, String> DARK_TARGETS = createDarkTargets();
    private static final Map<Integer, String> LIGHT_TARGETS = createLightTargets();

    private ChromeThemeAttrs() {
    }

    /**
     * Builds the dark-theme lookup, where the three inverse roles point at the light framework
     * colors.
     */
    private static Map<Integer, String> createDarkTargets() {
        Map<Integer, String> map = new HashMap<>();
        map.put(android.R.color.system_on_surface_dark, "colorOnSurface");
        map.put(android.R.color.system_on_surface_variant_dark, "colorOnSurfaceVariant");
        map.put(android.R.color.system_primary_dark, "colorPrimary");
        map.put(android.R.color.system_on_primary_dark, "colorOnPrimary");
        map.put(android.R.color.system_primary_container_dark, "colorPrimaryContainer");
        map.put(android.R.color.system_surface_dark, "colorSurface");
        map.put(android.R.color.system_surface_bright_dark, "colorSurfaceBright");
        map.put(android.R.color.system_surface_container_high_dark, "colorSurfaceContainerHigh");
        map.put(android.R.color.system_surface_container_highest_dark, "colorSurfaceContainerHighest");
        map.put(android.R.color.system_outline_dark, "colorOutline");
        map.put(android.R.color.system_outline_variant_dark, "colorOutlineVariant");
        map.put(android.R.color.system_secondary_container_dark, "colorSecondaryContainer");
        map.put(android.R.color.system_on_secondary_container_dark, "colorOnSecondaryContainer");
        map.put(android.R.color.system_surface_light, "colorInverseSurface");
        map.put(android.R.color.system_on_surface_light, "colorInverseOnSurface");
        map.put(android.R.color.system_primary_light, "colorInversePrimary");
        map.put(android.R.color.system_error_dark, "colorError");
        map.put(android.R.color.system_on_error_dark, "colorOnError");
        map.put(android.R.color.system_error_container_dark, "colorErrorContainer");
        map.put(android.R.color.system_on_error_container_dark, "colorOnErrorContainer");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Mirror of the dark table: normal roles use light colors and the three inverse roles use dark
     * ones.
     */
    private static Map<Integer, String> createLightTargets() {
        Map<Integer, String> map = new HashMap<>();
        map.put(android.R.color.system_on_surface_light, "colorOnSurface");
        map.put(android.R.color.system_on_surface_variant_light, "colorOnSurfaceVariant");
        map.put(android.R.color.system_primary_light, "colorPrimary");
        map.put(android.R.color.system_on_primary_light, "colorOnPrimary");
        map.put(android.R.color.system_primary_container_light, "colorPrimaryContainer");
        map.put(android.R.color.system_surface_light, "colorSurface");
        map.put(android.R.color.system_surface_bright_light, "colorSurfaceBright");
        map.put(android.R.color.system_surface_container_high_light, "colorSurfaceContainerHigh");
        map.put(android.R.color.system_surface_container_highest_light, "colorSurfaceContainerHighest");
        map.put(android.R.color.system_outline_light, "colorOutline");
        map.put(android.R.color.system_outline_variant_light, "colorOutlineVariant");
        map.put(android.R.color.system_secondary_container_light, "colorSecondaryContainer");
        map.put(android.R.color.system_on_secondary_container_light, "colorOnSecondaryContainer");
        map.put(android.R.color.system_surface_dark, "colorInverseSurface");
        map.put(android.R.color.system_on_surface_dark, "colorInverseOnSurface");
        map.put(android.R.color.system_primary_dark, "colorInversePrimary");
        map.put(android.R.color.system_error_light, "colorError");
        map.put(android.R.color.system_on_error_light, "colorOnError");
        map.put(android.R.color.system_error_container_light, "colorErrorContainer");
        map.put(android.R.color.system_on_error_container_light, "colorOnErrorContainer");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Every APK is parsed into the same `refs` and `bags`, so a reference in one APK can resolve
     * through entries found in another. A failure inside one APK skips the rest of that APK only,
     * and anything it had already added stays in the shared collections.
     */
    static Map<String, Integer> scan(List<File> apks) {
        if (apks == null || apks.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Integer, Set<Integer>> refs = new HashMap<>();
        List<List<BagItem>> bags = new ArrayList<>();
        for (File apk : apks) {
            // Null entries and paths that are not regular files are skipped silently.
            if (apk == null || !apk.isFile()) {
                continue;
            }
            try (ZipFile zip = new ZipFile(apk)) {
                ZipEntry entry = zip.getEntry("resources.arsc");
                if (entry == null) {
                    continue;
                }
                byte[] bytes;
                try (InputStream input = zip.getInputStream(entry)) {
                    bytes = readAll(input);
                }
                // `parseTable` mutates `refs` and `bags` in place, so whatever it added before a
                // `RuntimeException` is kept.
                parseTable(bytes, refs, bags);
            } catch (IOException | RuntimeException error) {
                // skip unreadable or malformed apk
            }
        }
        return matchOverlays(refs, bags);
    }

    /**
     * Parses a single in-memory table. Unlike `scan`, any parse exception discards everything and
     * returns an empty map.
     */
    static Map<String, Integer> scanTable(byte[] bytes) {
        if (bytes == null || bytes.length < 12) {
            return Collections.emptyMap();
        }
        Map<Integer, Set<Integer>> refs = new HashMap<>();
        List<List<BagItem>> bags = new ArrayList<>();
        try {
            parseTable(bytes, refs, bags);
        } catch (RuntimeException error) {
            return Collections.emptyMap();
        }
        return matchOverlays(refs, bags);
    }

    /**
     * Copies the stream into a byte array using 16 KiB reads until end of stream. The 64 KiB value
     * is only the initial capacity and grows as needed.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(65536);
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * The outer table header is 12 bytes: a u16 type, a u16 header size and a u32 total size. Each
     * child chunk begins with the same 8-byte type, header-size and size prefix.
     */
    private static void parseTable(
            byte[] bytes,
            Map<Integer, Set<Integer>> refs,
            List<List<BagItem>> bags
    ) {
        if (bytes.length < 12) {
            return;
        }
        int headerType = u16(bytes, 0);
        int headerLength = u16(bytes, 2);
        long totalLength = u32(bytes, 4);
        if (headerType != RES_TABLE_TYPE || headerLength < 12 || headerLength > bytes.length) {
            return;
        }
        // The declared total size is clipped to the array length, so an overstated size cannot
        // send reads past the buffer.
        int end = (int) Math.min(bytes.length, totalLength);
        int pos = headerLength;
        // walk top-level chunks, descending into package chunks
        while (pos + 8 <= end) {
            int type = u16(bytes, pos);
            int headerSize = u16(bytes, pos + 2);
            long size = u32(bytes, pos + 4);
            // A bad chunk header stops the whole walk instead of skipping ahead, because the
            // position of the following chunk can no longer be trusted.
            if (size < 8 || headerSize < 8 || pos + size > end) {
                return;
            }
            // For example, a chunk at position 12 with size 100 sets `next` to 112, where the
            // following sibling chunk must start.
            int next = pos + (int) size;
            if (type == RES_TABLE_PACKAGE_TYPE && headerSize >= 12 && pos + headerSize <= next) {
                // The package id is the signed 32-bit field right after the 8-byte chunk prefix,
                // and parsing starts at the package's first child chunk.
                parsePackage(bytes, pos + headerSize, next, i32(bytes, pos + 8), refs, bags);
            }
            pos = next;
        }
    }

    private static void parsePackage(
            byte[] bytes,
            int pos,
            int end,
            int packageId,
            Map<Integer, Set<Integer>> refs,
            List<List<BagItem>> bags
    ) {
        // Walks the package's child chunks; only type chunks are decoded and every other kind is
        // stepped over using its size.
        while (pos + 8 <= end) {
            int type = u16(bytes, pos);
            int headerSize = u16(bytes, pos + 2);
            long size = u32(bytes, pos + 4);
            if (size < 8 || headerSize < 8 || pos + size > end) {
                return;
            }
            int next = pos + (int) size;
            // Requiring 20 bytes makes sure the type id, flags, entry count and entries-start
            // fields that `parseType` reads all lie inside the chunk.
            if (type == RES_TABLE_TYPE_TYPE && pos + 20 <= next && pos + headerSize <= next) {
                parseType(bytes, pos, headerSize, next, packageId, refs, bags);
            }
            pos = next;
        }
    }

    /**
     * A type chunk holds an offset array right after its header, followed by the entry data at
     * `entriesStart`. Each resolved entry is recorded either as a reference in `refs` or as a
     * candidate bag in `bags`.
     */
    private static void parseType(
            byte[] bytes,
            int pos,
            int headerSize,
            int end,
            int packageId,
            Map<Integer, Set<Integer>> refs,
            List<List<BagItem>> bags
    ) {
        int typeId = bytes[pos + 8] & 0xff;
        int flags = bytes[pos + 9] & 0xff;
        long entryCount = u32(bytes, pos + 12);
        long entriesStart = u32(bytes, pos + 16);
        // The entry data has to begin after the header and inside the chunk, otherwise the whole
        // chunk is ignored.
        if (entriesStart < headerSize || pos + entriesStart > end) {
            return;
        }

        int offsets = pos + headerSize;
        int entries = pos + (int) entriesStart;
        boolean sparse = (flags & TYPE_FLAG_SPARSE) != 0;
        boolean offset16 = !sparse && (flags & TYPE_FLAG_OFFSET16) != 0;
        // sparse slots hold (index, offset/4) pairs; 16-bit slots hold offset/4
        int slotSize = sparse || !offset16 ? 4 : 2;
        // The slot count is clipped to what fits between header and entries. For example, a
        // declared count of 50 with 120 bytes of 4-byte slots processes only 30 slots.
        int slots = (int) Math.min(entryCount, (entries - offsets) / slotSize);

        for (int slot = 0; slot < slots; slot++) {
            int entry;
            long offset;
            if (sparse) {
                // In sparse mode the slot position is not the entry index; the real index is read
                // from the first u16 of the pair.
                int index = offsets + (slot * 4);
                entry = u16(bytes, index);
                offset = u16(bytes, index + 2) * 4L;
            } else {
                entry = slot;
                if (offset16) {
                    int value = u16(bytes, offsets + (slot * 2));
                    // 0xffff in 16-bit mode, like 0xffffffff in 32-bit mode, marks a slot with no
                    // entry.
                    if (value == 0xffff) {
                        continue;
                    }
                    offset = value * 4L;
                } else {
                    offset = u32(bytes, offsets + (slot * 4));
                    if (offset == 0xffffffffL) {
                        continue;
                    }
                }
            }
            // The 8-byte entry header (size, flags, key) must fit inside the chunk before any
            // field is read.
            if (offset < 0 || entries + offset + 8 > end) {
                continue;
            }

            int entryPos = entries + (int) offset;
            int size = u16(bytes, entryPos);
            int entryFlags = u16(bytes, entryPos + 2);
            // For example, package 0x7f, type 0x02 and entry 5 give id 0x7f020005.
            int resId = (packageId << 24) | (typeId << 16) | entry;

            if ((entryFlags & ENTRY_FLAG_COMPACT) != 0) {
                // compact entries keep the value type in the high byte of the flags
                int value = i32(bytes, entryPos + 4);
                // The value is kept only when it is a non-zero reference; a compact entry carries
                // no separate value record.
                if (((entryFlags >> 8) & 0xff) == VAL_TYPE_REFERENCE && value != 0) {
                    refs.computeIfAbsent(resId, ignored -> new LinkedHashSet<>()).add(value);
                }
                continue;
            }

            if ((entryFlags & ENTRY_FLAG_COMPLEX) != 0) {
                // A map entry header is at least 16 bytes because the parent id sits at offset 8
                // and the item count at offset 12.
                if (size < 16 || entryPos + size > end) {
                    continue;
                }
                // The declared item count is clipped to the 12-byte items that can still fit. For
                // example, 40 declared items with 300 bytes left gives 25.
                int bagCount = (int) Math.min(u32(bytes, entryPos + 12), (end - (entryPos + size)) / 12);
                int item = entryPos + size;
                List<BagItem> bag = bagCount >= MIN_BAG_ITEMS ? new ArrayList<>() : null;
                for (int i = 0; i < bagCount && item + 12 <= end; i++) {
                    // Each item is a 4-byte attribute id followed by a value record: u16 size, a
                    // reserved byte, a type byte and 4 bytes of data.
                    int attrId = i32(bytes, item);
                    int valueSize = u16(bytes, item + 4);
                    int valueType = bytes[item + 7] & 0xff;
                    int value = i32(bytes, item + 8);
                    // The cursor advances by the declared value size, but never by less than the
                    // standard 8 bytes, so a too-small size cannot stall the loop.
                    item += 4 + Math.max(8, valueSize);
                    if (item > end) {
                        break;
                    }
                    // keep app-package attributes that point at another resource
                    if (bag != null && attrId >>> 24 == 0x7f && valueType == VAL_TYPE_REFERENCE && value != 0) {
                        bag.add(new BagItem(attrId, value));
                    }
                }
                if (bag != null && !bag.isEmpty()) {
                    bags.add(bag);
                }
                continue;
            }

            // A simple entry's value record follows its header, with the type at byte 3 and the
            // data at bytes 4 to 7 of that record.
            if (size < 8 || entryPos + size + 8 > end) {
                continue;
            }
            int valueType = bytes[entryPos + size + 3] & 0xff;
            int value = i32(bytes, entryPos + size + 4);
            if (valueType == VAL_TYPE_REFERENCE && value != 0) {
                refs.computeIfAbsent(resId, ignored -> new LinkedHashSet<>()).add(value);
            }
        }
    }

    /**
     * Returns empty when either collection is empty, since a match needs both bags to search and
     * references to resolve.
     */
    private static Map<String, Integer> matchOverlays(
            Map<Integer, Set<Integer>> refs,
            List<List<BagItem>> bags
    ) {
        if (bags.isEmpty() || refs.isEmpty()) {
            return Collections.emptyMap();
        }
        // This cache is shared by both passes, so a target resolved during the dark pass is reused
        // by the light pass.
        Map<Integer, Set<Integer>> resolved = new HashMap<>();
        Map<String, Integer> dark = bestMatch(DARK_TARGETS, refs, bags, resolved);
        Map<String, Integer> light = bestMatch(LIGHT_TARGETS, refs, bags, resolved);
        if (dark.isEmpty() && light.isEmpty()) {
            return Collections.emptyMap();
        }
        if (dark.isEmpty()) {
            return Collections.unmodifiableMap(light);
        }
        if (light.isEmpty()) {
            return Collections.unmodifiableMap(dark);
        }
        // merge both; roles mapped to different attrs are dropped
        Map<String, Integer> primary = dark.size() >= light.size() ? dark : light;
        Map<String, Integer> secondary = primary == dark ? light : dark;
        Map<String, Integer> merged = new LinkedHashMap<>();
        for (String role : ROLES) {
            Integer first = primary.get(role);
            Integer second = secondary.get(role);
            if (first != null && second != null) {
                if (first.equals(second)) {
                    merged.put(role, first);
                }
            } else if (first != null) {
                merged.put(role, first);
            } else if (second != null) {
                merged.put(role, second);
            }
        }
        return Collections.unmodifiableMap(merged);
    }

    /**
     * Each bag is scored on its own, and the result is the bag that maps the most roles, provided
     * it maps at least `MIN_MATCHED_ROLES`. On a tie the earlier bag wins, and when no bag
     * qualifies the result is an empty immutable map.
     */
    private static Map<String, Integer> bestMatch(
            Map<Integer, String> targets,
            Map<Integer, Set<Integer>> refs,
            List<List<BagItem>> bags,
            Map<Integer, Set<Integer>> resolved
    ) {
        Map<String, Integer> best = Collections.emptyMap();
        for (List<BagItem> bag : bags) {
            Map<String, Integer> map = new LinkedHashMap<>();
            Set<String> conflicts = new HashSet<>();
            for (BagItem item : bag) {
                for (Integer color : resolveAndroidColors(item.targetResId(), refs, resolved)) {
                    String role = targets.get(color);
                    if (role == null || conflicts.contains(role)) {
                        continue;
                    }
                    Integer old = map.get(role);
                    if (old == null) {
                        map.put(role, item.attrId());
                    } else if (!old.equals(item.attrId())) {
                        map.remove(role);
                        conflicts.add(role);
                    }
                }
            }
            if (map.size() >= MIN_MATCHED_ROLES && map.size() > best.size()) {
                best = map;
            }
        }
        return best;
    }

    /**
     * Memoized per resource id; later calls return the same set instance that was stored in
     * `resolved`.
     */
    private static Set<Integer> resolveAndroidColors(
            int resId,
            Map<Integer, Set<Integer>> refs,
            Map<Integer, Set<Integer>> resolved
    ) {
        Set<Integer> cached = resolved.get(resId);
        if (cached != null) {
            return cached;
        }
        Set<Integer> colors = new LinkedHashSet<>();
        // A fresh visited set is created for each root id, so cycle protection never leaks between
        // separate lookups.
        collectAndroidColors(resId, 0, refs, new HashSet<>(), colors);
        resolved.put(resId, colors);
        return colors;
    }

    private static void collectAndroidColors(
            int resId,
            int depth,
            Map<Integer, Set<Integer>> refs,
            Set<Integer> visited,
            Set<Integer> colors
    ) {
        // package 0x01 is the android framework
        if (resId >>> 24 == 0x01) {
            colors.add(resId);
            return;
        }
        // The framework check runs before this limit, so a framework id reached at depth 4 is
        // still collected, but app resources at depth 4 or deeper are not expanded. The visited
        // set also stops cycles and expands a resource reached by two paths only once.
        if (depth >= 4 || !visited.add(resId)) {
            return;
        }
        Set<Integer> next = refs.get(resId);
        if (next == null) {
            return;
        }
        for (Integer value : next) {
            collectAndroidColors(value, depth + 1, refs, visited, colors);
        }
    }

    /**
     * Reads a little-endian unsigned 16-bit value as an int in the range 0 to 65535.
     */
    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Reads a little-endian 32-bit value; the top byte can make the result negative.
     */
    private static int i32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff)
                | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16)
                | ((bytes[offset + 3] & 0xff) << 24);
    }

    /**
     * Masks the signed result so sizes and offsets of 0x80000000 or more stay positive.
     */
    private static long u32(byte[] bytes, int offset) {
        return i32(bytes, offset) & 0xffffffffL;
    }

    /**
     * Pairs an app-package style attribute id with the resource id its value references.
     */
    private record BagItem(int attrId, int targetResId) {
    }
}

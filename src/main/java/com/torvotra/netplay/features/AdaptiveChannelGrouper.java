/*
 * Collapses live channels whose names differ only by a country prefix or by quality or codec tags
 * into one representative per normalized name, in order of first appearance. Each group's variants
 * are sorted best-first by score and kept in a static map, which next() reads to step from one
 * variant to the following one. next() therefore finds a group only after group() has seen that
 * name. A later group() call replaces lists under the same keys but leaves other keys in place.
 */
package com.torvotra.netplay.features;

import com.torvotra.netplay.models.LiveChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class AdaptiveChannelGrouper {

    /**
     * Shared across threads and across group() calls; entries are overwritten per key and never
     * removed here.
     */
    private static final Map<String, List<LiveChannel>> GROUPS = new ConcurrentHashMap<>();

    /**
     * Sorts in descending score order. Scores stay between 0 and 565, so the subtraction cannot
     * overflow. Collections.sort is stable, so equal scores keep their input order.
     */
    private static final Comparator<LiveChannel> COMPARATOR = new Comparator<LiveChannel>() {
        @Override
        public int compare(LiveChannel a, LiveChannel b) {
            int sa = score(a.getName());
            int sb = score(b.getName());
            return sb - sa;
        }
    };

    private AdaptiveChannelGrouper() {
    }

    public static List<LiveChannel> group(List<LiveChannel> channels) {
        List<LiveChannel> representatives = new ArrayList<LiveChannel>();
        if (channels == null) {
            return representatives;
        }

        Map<String, List<LiveChannel>> byKey = new LinkedHashMap<String, List<LiveChannel>>();
        // The instanceof test also skips null elements.
        for (Object o : channels) {
            if (!(o instanceof LiveChannel)) {
                continue;
            }
            LiveChannel c = (LiveChannel) o;
            String raw = c.getName();
            String key = normalize(raw);
            // A name made only of tags, such as "HD", normalizes to "" and is grouped under its
            // trimmed raw text "HD". A null name is dropped.
            if (key.length() == 0) {
                if (raw == null) {
                    continue;
                }
                key = raw.trim();
            }
            List<LiveChannel> bucket = byKey.get(key);
            if (bucket == null) {
                bucket = new ArrayList<LiveChannel>();
                byKey.put(key, bucket);
            }
            bucket.add(c);
        }

        for (Map.Entry<String, List<LiveChannel>> e : byKey.entrySet()) {
            String key = e.getKey();
            List<LiveChannel> variants = e.getValue();
            Collections.sort(variants, COMPARATOR);
            GROUPS.put(key, variants);
            // The representative copies the best-scored variant but carries the group key as its
            // name.
            representatives.add(copyWithName(variants.get(0), key));
        }
        return representatives;
    }

    /**
     * Returns the variant after current, matched by stream_id. For [A FHD, A HD, A SD] with
     * current A HD, the result is A SD, and for A SD it is null. It also returns null for an
     * unknown or single-variant group. If no id matches, it returns the first variant.
     */
    public static LiveChannel next(LiveChannel current) {
        if (current == null) {
            return null;
        }
        // The same key as group(): a name that normalizes to "" is looked up by its trimmed self.
        String key = normalize(current.getName());
        List<LiveChannel> variants = GROUPS.get(key.length() == 0 && current.getName() != null ? current.getName().trim() : key);
        if (variants == null || variants.size() < 2) {
            return null;
        }
        int size = variants.size();
        String id = current.getStream_id();
        for (int i = 0; i < size; i++) {
            if (Objects.equals(id, variants.get(i).getStream_id())) {
                return (i + 1) < size ? variants.get(i + 1) : null;
            }
        }
        return variants.get(0);
    }

    /**
     * Only these six fields are set on the new object.
     */
    private static LiveChannel copyWithName(LiveChannel c, String displayName) {
        LiveChannel n = new LiveChannel();
        n.setCategory_id(c.getCategory_id());
        n.setEpg_channel_id(c.getEpg_channel_id());
        n.setName(displayName);
        n.setStream_icon(c.getStream_icon());
        n.setStream_id(c.getStream_id());
        n.setStream_url(c.getStream_url());
        return n;
    }

    /**
     * "BR: Globo FHD²" loses its prefix, then " FHD²" in the loop, giving "Globo". The loop runs
     * up to six passes to peel stacked tags: "Globo HD H264" becomes "Globo HD", then "Globo", and
     * the loop stops once a pass changes nothing. Matching is case-insensitive.
     */
    public static String normalize(String name) {
        if (name == null) {
            return "";
        }
        String s = name.trim();
        s = s.replaceAll("(?i)^\\s*(BRASIL|BRA|BR)\\s*[|:\\-]\\s*", "");
        for (int i = 0; i < 6; i++) {
            String before = s;
            s = s.replaceAll("(?i)[\\s\\-_|\\[\\]\\(\\)]*((4K|UHD|FHDR|FHD|FULL\\s*HD|HD|SD|H\\.?265|HEVC|H\\.?264|AVC))\\s*[\\]\\)]*\\s*(1|2|3|¹|²|³|\\+)?[\\]\\)]*\\s*$", "");
            s = s.replaceAll("\\s{2,}", " ").trim();
            if (s.equals(before)) {
                break;
            }
        }
        // Clears trailing separators the loop leaves, such as the colon in "Globo:".
        s = s.replaceAll("[\\s\\-_|:]+$", "");
        return s.trim();
    }

    /**
     * Ranks quality first, then codec, then a trailing 1, 2 or 3 in that order. "FHD" also
     * contains "HD", so the FHD test must come first. For "Globo HD²", HD gives 400, no codec tag
     * gives 40 and the ² gives 10, for a total of 450. "Globo FHD" scores 540, so it sorts ahead.
     */
    public static int score(String name) {
        if (name == null) {
            return 0;
        }
        String n = name.toUpperCase();
        int s = 0;

        if (n.contains("FHD") || n.contains("FULL HD")) {
            s += 500;
        } else if (n.contains("4K") || n.contains("UHD")) {
            s += 450;
        } else if (n.contains("HD")) {
            s += 400;
        } else if (n.contains("SD")) {
            s += 200;
        } else {
            s += 300;
        }

        // Plain H264 or AVC outranks an unmarked name, which outranks H265 or HEVC. Dotted forms
        // such as "H.264" fall to the unmarked 40.
        if (n.contains("H265") || n.contains("HEVC")) {
            s += 20;
        } else if (n.contains("H264") || n.contains("AVC")) {
            s += 50;
        } else {
            s += 40;
        }

        if (n.endsWith("¹") || n.endsWith("1")) {
            s += 15;
        } else if (n.endsWith("²") || n.endsWith("2")) {
            s += 10;
        } else if (n.endsWith("³") || n.endsWith("3")) {
            s += 5;
        }

        return s;
    }
}

/*
 * Unit tests for AdaptiveChannelGrouper, checking how it strips channel names, scores quality
 * variants, merges channels that share a stripped name and steps from one variant to the next; the
 * helper builds channels with only an id and a name.
 */
package com.torvotra.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvotra.netplay.features.AdaptiveChannelGrouper;
import com.torvotra.netplay.models.LiveChannel;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class AdaptiveChannelGrouperTest {
    private static LiveChannel channel(String id, String name) {
        LiveChannel channel = new LiveChannel();
        channel.setStream_id(id);
        channel.setName(name);
        return channel;
    }

    /**
     * Expects a leading prefix before a colon or a bar to go, trailing quality, codec, bracket,
     * superscript and dash tags to go together with the spaces around them, and null to give an
     * empty string.
     */
    @Test
    public void normalizeDropsPrefixAndTrailingTags() {
        assertEquals("Globo", AdaptiveChannelGrouper.normalize("BR: Globo FHD H265"));
        assertEquals("SporTV", AdaptiveChannelGrouper.normalize("BRASIL | SporTV [HD]²"));
        assertEquals("Band", AdaptiveChannelGrouper.normalize("  Band -"));
        assertEquals("", AdaptiveChannelGrouper.normalize(null));
    }

    /**
     * Pins exact scores: FHD with H265 at 520 ranks above 4K at 490 and HD at 440, a name ending
     * in superscript one gets 355, SD with H264 and a trailing 2 gets 260, and null gets 0.
     */
    @Test
    public void scoreRanksQualityCodecAndSuffix() {
        assertEquals(520, AdaptiveChannelGrouper.score("Globo FHD H265"));
        assertEquals(440, AdaptiveChannelGrouper.score("Globo HD"));
        assertEquals(490, AdaptiveChannelGrouper.score("Globo 4K"));
        assertEquals(260, AdaptiveChannelGrouper.score("Globo SD H264 2"));
        assertEquals(355, AdaptiveChannelGrouper.score("Globo¹"));
        assertEquals(0, AdaptiveChannelGrouper.score(null));
    }

    @Test
    public void groupKeepsTheBestVariantAndNextStepsThroughTheOthers() {
        LiveChannel sd = channel("3", "BR: Globo SD");
        LiveChannel hd = channel("2", "BR: Globo HD");
        LiveChannel fhd = channel("1", "BR: Globo FHD H265");
        // The null entry and the channel with a null name form no group, so only the Globo group
        // and the HD group remain.
        List<LiveChannel> groups = AdaptiveChannelGrouper.group(Arrays.asList(sd, null, channel("9", null), hd, fhd, channel("7", "HD")));
        assertEquals(2, groups.size());
        assertEquals("Globo", groups.get(0).getName());
        // The Globo group takes the stripped name and the id of its best-scoring variant, the FHD
        // one.
        assertEquals("1", groups.get(0).getStream_id());
        assertEquals("HD", groups.get(1).getName());
        // next goes from best to worst, 1 to 2 to 3, then null; an ungrouped channel with a
        // matching name gets the best variant, and a one-channel group or null has no next.
        assertEquals("2", AdaptiveChannelGrouper.next(groups.get(0)).getStream_id());
        assertEquals("3", AdaptiveChannelGrouper.next(hd).getStream_id());
        assertNull(AdaptiveChannelGrouper.next(sd));
        assertEquals("1", AdaptiveChannelGrouper.next(channel("5", "Globo 4K")).getStream_id());
        assertNull(AdaptiveChannelGrouper.next(groups.get(1)));
        assertNull(AdaptiveChannelGrouper.next(null));
        assertTrue(AdaptiveChannelGrouper.group(null).isEmpty());
    }
}

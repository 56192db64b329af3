/*
 * Static helpers that run a SubtitleParser in one of two ways: straight into a caller's consumer
 * over a whole byte array, or into a list that is then wrapped as a CuesWithTimingSubtitle.
 */
package androidx.media3.extractor.text;

import adapters.IndexedConsumer;

import androidx.media3.common.util.Consumer;

import collections.ListBuilder;
import collections.ListFactory;

public abstract class SubtitleParsers {
    public static void parseToConsumer(SubtitleParser subtitleParser, byte[] data, SubtitleParser.OutputOptions outputOptions, Consumer<CuesWithTiming> consumer) {
        // Always parses the whole array from offset 0; a null array throws at data.length.
        subtitleParser.parse(data, 0, data.length, outputOptions, consumer);
    }

    public static Subtitle parseToSubtitle(SubtitleParser subtitleParser, byte[] data, int offset, int length) {
        ListBuilder builder = ListFactory.newBuilder();
        // Asks for every cue with OutputOptions.ALL and collects output through an IndexedConsumer
        // holding the builder, which is only built after parsing returns.
        subtitleParser.parse(data, offset, length, SubtitleParser.OutputOptions.ALL, new IndexedConsumer(builder, 11));
        return new CuesWithTimingSubtitle(builder.build());
    }

    public static void releaseParser(SubtitleParser subtitleParser) {
    }
}

/*
 * Static helpers that run a SubtitleParser in one of two ways: straight into a caller's consumer
 * over a whole byte array, or into a list that is then wrapped as a CuesWithTimingSubtitle.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.util.Consumer;

import com.google.common.collect.ImmutableList;

public abstract class SubtitleParsers {
    public static void parseToConsumer(SubtitleParser subtitleParser, byte[] data, SubtitleParser.OutputOptions outputOptions, Consumer<CuesWithTiming> consumer) {
        // Always parses the whole array from offset 0; a null array throws at data.length.
        subtitleParser.parse(data, 0, data.length, outputOptions, consumer);
    }

    public static Subtitle parseToSubtitle(SubtitleParser subtitleParser, byte[] data, int offset, int length) {
        ImmutableList.Builder<CuesWithTiming> builder = ImmutableList.builder();
        // Asks for every cue with OutputOptions.allCues() and collects output through the
        // builder's add, which is only built after parsing returns.
        subtitleParser.parse(data, offset, length, SubtitleParser.OutputOptions.allCues(), builder::add);
        return new CuesWithTimingSubtitle(builder.build());
    }

    public static void releaseParser(SubtitleParser subtitleParser) {
    }
}

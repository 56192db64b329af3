/*
 * Builds the extractor array for one container family, chosen by an integer fixed at construction:
 * 0 gives Matroska extractors, 1 gives fragmented MP4 and any other value gives plain MP4. Each
 * receives the stored subtitle parser factory. The other interface methods defer to the
 * ExtractorsFactory defaults, so configuration calls never change the stored fields.
 */
package androidx.media3.extractor.mkv;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.Map;

/** Extractors factory whose container format is chosen by {@link #type}. */
public final class ContainerExtractorsFactory implements ExtractorsFactory {
    /**
     * Final and set once in the constructor, so every call to createExtractors yields the same
     * family.
     */
    public final int type;
    public final SubtitleParser.Factory subtitleParserFactory;

    public ContainerExtractorsFactory(SubtitleParser.Factory factory, int type) {
        this.type = type;
        this.subtitleParserFactory = factory;
    }

    @Override
    public final Extractor[] createExtractors() {
        // Any value other than 0 or 1, negatives included, falls through to the plain MP4 branch.
        switch (this.type) {
            case 0:
                return new Extractor[] {new MatroskaExtractor(this.subtitleParserFactory)};
            case 1:
                return new Extractor[] {new FragmentedMp4Extractor(this.subtitleParserFactory)};
            default:
                return new Extractor[] {new Mp4Extractor(this.subtitleParserFactory)};
        }
    }

    @Override
    public final ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecsToParse) {
        return ExtractorsFactory.super.experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParse);
    }

    @Override
    public final ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean textTrackTranscodingEnabled) {
        return ExtractorsFactory.super.experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled);
    }

    @Override
    public final ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        return ExtractorsFactory.super.setSubtitleParserFactory(factory);
    }

    @Override
    public final Extractor[] createExtractors(Uri uri, Map map) {
        return ExtractorsFactory.super.createExtractors(uri, map);
    }
}

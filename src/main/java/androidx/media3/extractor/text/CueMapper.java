/*
 * Maps one object in a way picked at construction: mode 0 wraps a CuesWithTiming through
 * CuesWithTimingSubtitle.a, and any other mode turns a Cue into its serializable bundle.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.text.Cue;

import functions.Mapper;

public final class CueMapper implements Mapper {
    public final int kind;

    public CueMapper(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object obj) {
        // The cast follows kind, so callers must pass CuesWithTiming for 0 and Cue otherwise.
        switch (this.kind) {
            case 0:
                return CuesWithTimingSubtitle.a((CuesWithTiming) obj);
            default:
                return ((Cue) obj).toSerializableBundle();
        }
    }
}

/*
 * Maps one object in a way picked at construction: mode 0 gives a CuesWithTiming's start time (an
 * unset start time reads as 0), and any other mode turns a Cue into its serializable bundle.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;

import com.google.common.base.Function;

public final class CueMapper implements Function {
    public final int kind;

    public CueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        // The cast follows kind, so callers must pass CuesWithTiming for 0 and Cue otherwise.
        switch (this.kind) {
            case 0:
                long startTimeUs = ((CuesWithTiming) obj).startTimeUs;
                return startTimeUs == C.TIME_UNSET ? 0L : startTimeUs;
            default:
                return ((Cue) obj).toSerializableBundle();
        }
    }
}

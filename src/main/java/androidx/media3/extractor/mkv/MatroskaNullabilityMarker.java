/*
 * Empty interface whose only role is to carry the NonNullApi annotation.
 */
package androidx.media3.extractor.mkv;

import androidx.media3.common.util.NonNullApi;

@NonNullApi
interface MatroskaNullabilityMarker {
}

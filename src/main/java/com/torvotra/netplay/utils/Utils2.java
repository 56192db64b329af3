package com.torvotra.netplay.utils;

import android.content.Context;

import com.torvotra.netplay.interfaces.CategoryListener;
import com.torvotra.netplay.models.LiveCategory;
import com.torvotra.netplay.models.SeriesCategory;
import com.torvotra.netplay.models.VodCategory;

/**
 * Parental check of the TV category lists.
 */
public class Utils2 {
    /** The parental PIN dialog for a locked category; the right PIN reports the movie category. */
    public static void authenticateCategoryParental(Context context, int position, LiveCategory liveCategory, VodCategory vodCategory, SeriesCategory seriesCategory, CategoryListener listener) {
        Utils.showPinDialog(context, () -> listener.CategoryClickListener(vodCategory, position, false));
    }
}

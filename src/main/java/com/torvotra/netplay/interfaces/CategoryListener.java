package com.torvotra.netplay.interfaces;

import com.torvotra.netplay.models.LiveCategory;
import com.torvotra.netplay.models.VodCategory;

/**
 * Category clicks; each implementer overrides the one for its kind of category.
 */
public interface CategoryListener {
    default void CategoryClickListener(LiveCategory category, int position) {
    }

    default void CategoryClickListener(VodCategory category, int position, boolean isFromGroup) {
    }
}

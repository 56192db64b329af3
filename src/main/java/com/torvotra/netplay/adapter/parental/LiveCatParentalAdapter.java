package com.torvotra.netplay.adapter.parental;

public class LiveCatParentalAdapter {
    /** Receives, on the main thread, whether a category is locked by the parental control. */
    public interface OnCheckCompleteListener {
        void onComplete(boolean isParental);
    }
}

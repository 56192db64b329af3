package com.torvotra.netplay.adapter.parental;

public class VodCatParentalAdapter {
    /** Receives, on the main thread, whether a category is locked by the parental control. */
    public interface OnCheckCompleteListener {
        void onComplete(boolean isParental);
    }
}

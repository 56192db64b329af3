/*
 * Carries a message to the UI thread, where run shows it as a short toast through the activity;
 * nothing happens when the activity is null.
 */
package com.torvotra.netplay.activities;

public class SportsActivity$ToastRunnable implements Runnable {
    private final SportsActivity activity;
    private final String message;

    public SportsActivity$ToastRunnable(SportsActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        SportsActivity owner = activity;
        String text = message;
        if (owner != null) {
            owner.showToast(text);
        }
    }
}

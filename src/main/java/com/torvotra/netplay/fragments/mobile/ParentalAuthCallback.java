package com.torvotra.netplay.fragments.mobile;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.models.Series;
import com.torvotra.netplay.models.Vod;

/**
 * Biometric result for a locked item of the home: success opens it, an error (the "Digitar PIN"
 * button among them) falls back to the PIN dialog. After a failed attempt the prompt stays open.
 */
public class ParentalAuthCallback extends BiometricPrompt.AuthenticationCallback {
    private final HomeFragment fragment;
    private final LiveChannel canal;
    private final Vod vod;
    private final Series serie;

    public ParentalAuthCallback(HomeFragment fragment, LiveChannel canal, Vod vod, Series serie) {
        this.fragment = fragment;
        this.canal = canal;
        this.vod = vod;
        this.serie = serie;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        fragment.showPinDialog(canal, vod, serie);
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        fragment.loadAction(canal, vod, serie);
    }
}

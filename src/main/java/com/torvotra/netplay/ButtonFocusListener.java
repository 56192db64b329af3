/*
 * Forwards a login-screen button's focus change to one of LoginActivity's static focus handlers.
 * The handler is picked by the code given at construction, and any code other than 0 or 1 is
 * ignored.
 */
package com.torvotra.netplay;

import android.view.View;

/**
 * Focus changes of the login screen's buttons: 0 is the login button, 1 the playlists button.
 */
class ButtonFocusListener implements View.OnFocusChangeListener {
    private final LoginActivity loginActivity;
    private final int button;

    ButtonFocusListener(LoginActivity loginActivity, int button) {
        this.loginActivity = loginActivity;
        this.button = button;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The code is fixed for each instance, so one listener serves exactly one button.
        switch (this.button) {
            case 0:
                LoginActivity.onLoginFocusChanged(this.loginActivity, view, hasFocus);
                break;
            case 1:
                LoginActivity.onPlaylistsFocusChanged(this.loginActivity, view, hasFocus);
                break;
        }
    }
}

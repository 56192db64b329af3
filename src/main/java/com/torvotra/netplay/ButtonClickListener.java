/*
 * Routes a button click into a static LoginActivity handler chosen by the integer given to the
 * constructor; only code 2 is handled, and any other code makes the click do nothing.
 */
package com.torvotra.netplay;

import android.view.View;

/**
 * Clicks of the login screen's buttons: 2 is the back (playlists) button.
 */
class ButtonClickListener implements View.OnClickListener {
    private final LoginActivity loginActivity;
    private final int button;

    ButtonClickListener(LoginActivity loginActivity, int button) {
        this.loginActivity = loginActivity;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        switch (this.button) {
            case 2:
                LoginActivity.onBackButtonClick(this.loginActivity, view);
                break;
        }
    }
}

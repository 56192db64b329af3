/*
 * Fills the mobile home screen's content view with HomeFragment.
 */
package com.torvotra.netplay.activities.mobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torvotra.netplay.fragments.mobile.HomeFragment;

/** The mobile home: hosts HomeFragment. */
public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new HomeFragment()).commit();
        }
    }
}

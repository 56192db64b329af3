/*
 * Opens the sports screen from the home fragment's activity when a tagged view is tapped, and does
 * nothing once the fragment has no activity.
 */
package com.torvotra.netplay.fragments.mobile;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torvotra.netplay.activities.SportsActivity;

public class SportsClick implements View.OnClickListener {

    private final HomeFragment fragment;

    public SportsClick(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Context ctx = fragment.getActivity();
        if (ctx != null) {
            Intent it = new Intent(ctx, SportsActivity.class);
            ctx.startActivity(it);
        }
    }
}

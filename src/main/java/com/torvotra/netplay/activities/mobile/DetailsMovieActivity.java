/*
 * Shows the name of the Vod from the "vod" extra as one 22sp text view. The extra must be present,
 * since its name is read without a null check.
 */
package com.torvotra.netplay.activities.mobile;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvotra.netplay.models.Vod;

/** The movie passed in the "vod" extra. */
public class DetailsMovieActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setTextSize(22);
        name.setText(((Vod) getIntent().getSerializableExtra("vod")).getName());
        setContentView(name);
    }
}

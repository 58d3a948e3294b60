package com.evviro.minimalistwallpapers.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evviro.minimalistwallpapers.R;
import com.google.android.material.appbar.MaterialToolbar;

/** Says what premium gives. There is no billing in the app, and nothing here stores premium. */
public class PremiumActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
    }
}

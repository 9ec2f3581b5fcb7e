package com.renriro.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities. It adds nothing to AppCompatActivity: each activity reports its
 * own resume and pause to ZmApplication where it needs to.
 */
public class ZmActivity extends AppCompatActivity {
}

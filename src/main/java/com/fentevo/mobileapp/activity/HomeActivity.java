package com.fentevo.mobileapp.activity;

import android.app.Activity;

/**
 * The app's launcher activity, opened by a tap on the notification of an "open" push.
 */
public class HomeActivity extends Activity {
}

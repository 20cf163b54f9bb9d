/*
 * Shows the test_theme layout on its own screen.
 */
package com.bradatix.showup.test;

import android.app.Activity;
import android.os.Bundle;

import com.bradatix.showup.R;

public class ThemeTestAct extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_theme);
    }
}

/*
 * Starts ThemeTestAct under Robolectric and checks that its label shows the app name string, which
 * proves the activity inflated its layout from the app's own resources.
 */
package com.bradatix.showup;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.bradatix.showup.test.ThemeTestAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeTestActTest {

    @Test
    public void showsItsLayoutFromTheAppsResources() {
        ThemeTestAct act = Robolectric.buildActivity(ThemeTestAct.class).setup().get();
        TextView text = (TextView) act.findViewById(R.id.themeTestLabel);
        assertEquals(act.getString(R.string.app_name), text.getText().toString());
    }
}

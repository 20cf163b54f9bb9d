package com.bradatix.showup.sections.event.createevent;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's own TabActivity shadow hands out a TabHost outside the window, whose getTabWidget() is
 * null; with this shadow TabActivity runs its real code. Tab content activities are still not launched
 * by Robolectric: tests start them with shadowOf(child).setParent(tabActivity).
 */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}

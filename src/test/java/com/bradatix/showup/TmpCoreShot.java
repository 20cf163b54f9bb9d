package com.bradatix.showup;

import static org.robolectric.Shadows.shadowOf;
import android.graphics.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpCoreShot {
	@Test public void shot() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isFriend", true).commit();
		TutorialFragAct a = Robolectric.buildActivity(TutorialFragAct.class).setup().get();
		save(a.getWindow().getDecorView(), "/tmp/core-p0.png");
		((ViewPager) a.findViewById(R.id.tutorialViewPager)).setCurrentItem(5, false);
		shadowOf(Looper.getMainLooper()).idle();
		save(a.getWindow().getDecorView(), "/tmp/core-p5.png");
		OldVersionDialogAct o = Robolectric.buildActivity(OldVersionDialogAct.class).setup().get();
		save(o.getWindow().getDecorView(), "/tmp/core-old.png");
	}
	static void save(View v, String f) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream o = new FileOutputStream(f); b.compress(Bitmap.CompressFormat.PNG, 100, o); o.close();
	}
}

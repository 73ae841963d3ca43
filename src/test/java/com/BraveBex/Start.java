/*
 * Boots the app the way the launcher would, prints the rows of every page of the ViewPager, and
 * draws the window into target/main.png. Its static rows and list helpers are also how
 * MainActivityTest reads page contents. list switches the pager to a page and idles the main
 * looper, so the page's fragment is created before its ListView is looked up; rows then renders
 * each adapter row and flattens its text. The configured screen is 720 by 1280 pixels, since xhdpi
 * gives two pixels per dp. Native graphics mode makes the drawn bitmap hold real pixels.
 */
package com.BraveBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synotix.BraveBex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric as Android would,
 * prints the rows of each page and saves a screenshot of the window to target/main.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// The intent targets the manifest's launcher activity; a manifest without one gives null,
		// which fails on the next line.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// The cast is needed because rows and list use the support fragment manager.
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			System.out.println("== " + pager.getAdapter().getPageTitle(page));
			for (String row : rows(activity, page)) {
				System.out.println("   " + row);
			}
		}

		// Reading the rows left the pager on the last page, so it returns to page 0 and idles
		// before drawing.
		pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		// A decor view that has not been laid out has a width or height of 0, and createBitmap
		// then throws.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		File png = new File("target/main.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * The text of each row that a page's list shows, its text views joined.
	 */
	static String[] rows(FragmentActivity activity, int page) {
		ListView list = list(activity, page);
		ListAdapter adapter = list.getAdapter();
		String[] rows = new String[adapter.getCount()];
		for (int i = 0; i < rows.length; i++) {
			// A null convertView makes the adapter build a fresh row every time, so no recycled
			// row can carry stale text.
			rows[i] = text(adapter.getView(i, null, list)).trim();
		}
		return rows;
	}

	/**
	 * The list of a page, shown first so that its fragment exists.
	 */
	static ListView list(FragmentActivity activity, int page) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
		// Idling lets the pager add the fragment for the page before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag is the one FragmentPagerAdapter gives its fragments; a page not yet created
		// gives null and a NullPointerException. Every page's list uses the id configured_routers.
		return (ListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView()
				.findViewById(R.id.configured_routers);
	}

	private static String text(View view) {
		// Any TextView, including subclasses such as Button, contributes its text plus one space.
		// For example, a row holding Home and Quiet yields "Home Quiet " before rows trims it.
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		// Children are visited depth-first in layout order; a view that is neither a TextView nor
		// a ViewGroup adds nothing, because the loop condition fails at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}
}

/*
 * Finds the app's launcher activity through the package manager, starts it under Robolectric and
 * drives it as a user would, and the other tests reuse these steps. pickCountry, ask and await run
 * in that order on one activity. pickCountry idles the main looper so the choice is in place, ask
 * returns the intent the button started, and await pumps the main looper until the results
 * screen's progress dialog closes. picture renders a window's decor view into a PNG file.
 */
package com.telsaVex.postalcodesearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the launcher activity that the manifest names, under Robolectric, and writes a
 * picture of its window to target/search.png. With -Dsearch=TEXT (and -Dtab=0, 1 or 2 for address,
 * place name or postal code, -Dcountry=NAME) it types the text, presses that tab's Search button,
 * opens the screen asked for and writes target/results.png; a dialog shown is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	/**
	 * Both arrays are indexed by tab number, so entry i is the text field and Search button of tab
	 * i: 0 address, 1 place name, 2 postal code, the same numbering as the tests' ADDRESS,
	 * PLACE_NAME and POSTAL_CODE.
	 */
	static final int[] FIELDS = { R.id.streetText, R.id.placeNameText, R.id.postalCodeText };
	static final int[] BUTTONS = { R.id.searchButton1, R.id.searchButton2, R.id.searchButton3 };

	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Restricting the intent to the app's own package keeps other launcher activities known to
		// the package manager out of the match.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible, so its window is
		// attached before anything is drawn.
		Activity search = Robolectric.buildActivity(activity, main).setup().get();
		String country = System.getProperty("country");
		if (country != null)
			pickCountry(search, Arrays.asList(app.getResources().getStringArray(R.array.countries)).indexOf(country));
		picture(search, "target/search.png");
		if (System.getProperty("search") != null)
		{
			// Integer.getInteger falls back to 1, the place-name tab, when the tab property is
			// absent or not a number.
			ActivityController<results> found = search(search, Integer.getInteger("tab", 1), System.getProperty("search"));
			// found is null when the press started no screen, as with an empty field, where a
			// prompt shows instead.
			if (found != null)
				picture(found.get(), "target/results.png");
			// The latest alert dialog may belong to either screen, and it is printed only if it is
			// still showing.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		}
	}

	static void pickCountry(Activity search, int index)
	{
		((Spinner) search.findViewById(R.id.spinner1)).setSelection(index);
		// Idling the main looper delivers the spinner's selection callback before any search reads
		// the choice.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text into the tab's field, presses its button and opens the screen it asks for, if any. */
	static ActivityController<results> search(Activity search, int tab, String text) throws InterruptedException
	{
		Intent asked = ask(search, tab, text);
		// The controller is returned rather than the activity so that callers can recreate the
		// screen.
		return asked == null ? null : await(Robolectric.buildActivity(results.class, asked).setup());
	}

	/** Types the text into the tab's field, presses its button and returns the intent it starts, if any. */
	static Intent ask(Activity search, int tab, String text)
	{
		((TabActivity) search).getTabHost().setCurrentTab(tab);
		((EditText) search.findViewById(FIELDS[tab])).setText(text);
		// performClick runs the button's listener at once. Robolectric records a started activity
		// instead of launching it, and getNextStartedActivity takes that intent off the queue, or
		// gives null if none was started.
		search.findViewById(BUTTONS[tab]).performClick();
		return shadowOf(search).getNextStartedActivity();
	}

	/** Waits until the search of the screen given has answered. */
	static ActivityController<results> await(ActivityController<results> found) throws InterruptedException
	{
		// results searches on a thread of its own and answers through a Handler on the main looper.
		for (int i = 0; i < 500 && progressShowing(); i++)
		{
			// The loop polls at most 500 times at 20 ms, about 10 seconds, and then returns even
			// if the dialog still shows. Sleeping gives the search thread time to post its answer.
			Thread.sleep(20);
			// Idling runs the messages the search thread posted, which is where the screen answers
			// and its progress dialog is expected to close.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return found;
	}

	/**
	 * This is true only while the newest dialog is a ProgressDialog that is still showing, so an
	 * alert shown after it also ends the wait.
	 */
	private static boolean progressShowing()
	{
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest instanceof ProgressDialog && latest.isShowing();
	}

	static void picture(Activity activity, String file) throws Exception
	{
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. A width or height of 0 makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// The class's NATIVE graphics mode is what lets this draw fill the bitmap with real
		// pixels.
		window.draw(new Canvas(bitmap));
		// The file is overwritten on each run. The target folder must already exist, or
		// FileOutputStream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

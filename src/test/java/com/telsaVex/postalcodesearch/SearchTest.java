/*
 * Tests the Search screen on its own: its tabs, the two country spinners, the prompt on an empty
 * search and the options menu. Each test builds its own activity with start().
 * countryChoiceIsMirroredAndKept builds a second one in the same test to read what the first
 * stored.
 */
package com.telsaVex.postalcodesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	private static Search start()
	{
		return Robolectric.buildActivity(Search.class).setup().get();
	}

	@Test
	public void startsOnPlaceNameTabWithCountriesAndAdAtBottom()
	{
		Search search = start();
		TabHost tabs = search.getTabHost();
		assertEquals(3, tabs.getTabWidget().getTabCount());
		// Tab 1, place name, is the one shown first.
		assertEquals(1, tabs.getCurrentTab());
		String[] countries = search.getResources().getStringArray(R.array.countries);
		// Both spinners must list R.array.countries entry for entry, in the same order.
		for (int spinner : new int[] { R.id.spinner1, R.id.spinner2 })
		{
			Adapter adapter = ((Spinner) search.findViewById(spinner)).getAdapter();
			String[] shown = new String[adapter.getCount()];
			for (int i = 0; i < shown.length; i++)
				shown[i] = adapter.getItem(i).toString();
			assertArrayEquals(countries, shown);
		}
		View ad = search.findViewById(R.id.ad);
		View content = search.findViewById(android.R.id.content);
		int[] adAt = new int[2], contentAt = new int[2];
		ad.getLocationInWindow(adAt);
		content.getLocationInWindow(contentAt);
		// The ad's bottom edge must meet the content area's bottom edge in window coordinates,
		// each taken as its top plus its height.
		assertEquals(contentAt[1] + content.getHeight(), adAt[1] + ad.getHeight());
	}

	@Test
	public void countryChoiceIsMirroredAndKept()
	{
		Search search = start();
		// Choosing 5 on spinner1 must move spinner2 to 5 as well, once pickCountry has idled the
		// looper.
		Launch.pickCountry(search, 5);
		assertEquals(5, ((Spinner) search.findViewById(R.id.spinner2)).getSelectedItemPosition());

		// A new Search started in the same test shows 5 on both spinners, so the choice outlives
		// the activity.
		Search next = start();
		assertEquals(5, ((Spinner) next.findViewById(R.id.spinner1)).getSelectedItemPosition());
		assertEquals(5, ((Spinner) next.findViewById(R.id.spinner2)).getSelectedItemPosition());
	}

	@Test
	public void emptySearchPromptsAndStartsNoScreen() throws Exception
	{
		Search search = start();
		for (int tab = 0; tab < 3; tab++)
		{
			// An empty text starts no screen, so Launch.search returns null and the enter_terms
			// prompt shows instead.
			assertNull(Launch.search(search, tab, ""));
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(prompt.isShowing());
			assertEquals(search.getString(R.string.enter_terms), shadowOf(prompt).getMessage().toString());
			// The prompt is dismissed so that the next tab's isShowing check can pass only on a
			// newly shown prompt.
			prompt.dismiss();
		}
	}

	@Test
	public void optionsMenuShowsInfoAndHelp()
	{
		Search search = start();
		search.openOptionsMenu();
		Menu menu = shadowOf((Activity) search).getOptionsMenu();
		// Menu items are found by id: 0 opens info and 1 opens help, as the assertions below
		// expect.
		menu.performIdentifierAction(0, 0);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.menu_info), shadowOf(info).getTitle().toString());
		// Only the end of the info message is checked, so any text before info_dialog is allowed.
		assertTrue(shadowOf(info).getMessage().toString().endsWith(search.getString(R.string.info_dialog)));
		menu.performIdentifierAction(1, 0);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.menu_help), shadowOf(help).getTitle().toString());
		assertEquals(search.getString(R.string.help_dialog), shadowOf(help).getMessage().toString());
	}
}

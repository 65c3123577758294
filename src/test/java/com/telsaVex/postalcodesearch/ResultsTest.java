/*
 * Tests the results screen end to end. Most tests type a search through Launch on a real Search
 * activity, and the screen's HTTP requests reach a local PostalCodeService that is started before
 * each test and stopped after it. Tests that need no network build results from a saved-state
 * bundle holding savedXmlString. Dialogs are read through Robolectric's latest-dialog records, so
 * each check sees only the newest dialog.
 */
package com.telsaVex.postalcodesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.PostalCodeService;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest
{
	/**
	 * FRANCE is a position in R.array.countries, given to pickCountry as a spinner index.
	 */
	private static final int ADDRESS = 0, PLACE_NAME = 1, POSTAL_CODE = 2, FRANCE = 4;
	private PostalCodeService service;
	/**
	 * JUnit creates a fresh instance for each test, so every test gets its own Search screen,
	 * built before pointProxyAtStandIn runs.
	 */
	private final Search search = Robolectric.buildActivity(Search.class).setup().get();

	@Before
	public void pointProxyAtStandIn() throws Exception
	{
		// Port 0 lets the system choose a free port, and port() then reports it.
		service = new PostalCodeService(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
	}

	@After
	public void stopStandIn()
	{
		service.stop();
		// Clearing the properties keeps later tests in the same JVM from using a proxy that no
		// longer listens.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static List<String> rows(results screen)
	{
		ListView list = screen.getListView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Rows are built from the adapter rather than from the ListView's children, so rows
			// that are not laid out are counted too.
			View row = list.getAdapter().getView(i, null, list);
			// Each row reads as postcode, city and country, for example "3011 Bern Switzerland".
			// The screen shows a country name where the document holds a code such as LU.
			rows.add(text(row, R.id.postCode) + " " + text(row, R.id.CityName) + " " + text(row, R.id.CountryCode));
		}
		return rows;
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void assertClosesOnOk(results screen, int title)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(title), shadowOf(dialog).getTitle().toString());
		// Pressing OK must finish the screen. Idling delivers the messages the press posts before
		// isFinishing is checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	/** Long-presses a row and picks an item of the context menu that it opens. */
	private static void contextMenu(results screen, int row, int item)
	{
		ListView list = screen.getListView();
		// The long-press listener is called directly, with the row as both position and id. Its
		// menu is an alert dialog list, so clickOnItem picks an entry by index: 0 opens the map
		// and 1 the details, as the tests use them.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static Intent map(String position)
	{
		// filterEquals compares action, data, type, component and categories but not extras, so
		// only the geo URI and the action must match.
		return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:" + position + "?z=15"));
	}

	@Test
	public void placeNameSearchListsPlacesOfChosenCountry() throws Exception
	{
		// The country is picked before searching, so the place-name query is limited to that
		// country.
		Launch.pickCountry(search, FRANCE);
		results screen = Launch.search(search, PLACE_NAME, "Paris").get();
		assertEquals(Arrays.asList("75001 Paris France", "75008 Paris France"), rows(screen));
	}

	@Test
	public void postalCodeSearchListsPlacesAndOpensMaps() throws Exception
	{
		results screen = Launch.search(search, POSTAL_CODE, "3011").get();
		// With the country spinner left at its default, one code matches places in two countries.
		assertEquals(Arrays.asList("3011 Bern Switzerland", "3011 Rotterdam Netherlands"), rows(screen));

		ListView list = screen.getListView();
		// Clicking row 1, Rotterdam, starts a map at its coordinates with zoom 15.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(map("51.9225,4.4792").filterEquals(shadowOf(screen).getNextStartedActivity()));

		// Entry 0 of the long-press menu starts the same map intent as a plain click.
		contextMenu(screen, 1, 0);
		assertTrue(map("51.9225,4.4792").filterEquals(shadowOf(screen).getNextStartedActivity()));

		// Entry 1 opens a details dialog, whose State line comes from adminName1.
		contextMenu(screen, 0, 1);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.details), shadowOf(details).getTitle().toString());
		assertEquals("Postal code: 3011\nPlace name: Bern\nCountry: Switzerland\nState: Bern",
				shadowOf(details).getMessage().toString());
	}

	@Test
	public void nothingFoundShowsNoResults() throws Exception
	{
		assertClosesOnOk(Launch.search(search, PLACE_NAME, "Atlantis").get(), R.string.No_results);
	}

	@Test
	public void unreachableServiceShowsNoConnection() throws Exception
	{
		// With the server stopped, the proxy port is closed, so the connection fails and the
		// screen must report no connection rather than no results.
		service.stop();
		assertClosesOnOk(Launch.search(search, POSTAL_CODE, "3011").get(), R.string.No_connection);
	}

	@Test
	public void recreatedScreenRebuildsListFromSavedXml() throws Exception
	{
		Launch.pickCountry(search, FRANCE);
		ActivityController<results> found = Launch.search(search, PLACE_NAME, "Paris");
		// The service is stopped before recreate, so the rows can only come from the XML kept in
		// the saved instance state, and no error dialog may show.
		service.stop();
		found.recreate();
		assertEquals(Arrays.asList("75001 Paris France", "75008 Paris France"), rows(found.get()));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void screenRecreatedWhileSearchingSearchesAgain() throws Exception
	{
		String address = "Unter den Linden 5, Berlin";
		// create() alone leaves the screen before start and resume, with its first search still
		// running when recreate replaces it.
		ActivityController<results> found = Robolectric.buildActivity(results.class, Launch.ask(search, ADDRESS, address)).create();
		Dialog firstProgress = ShadowDialog.getLatestDialog();
		found.recreate();
		assertFalse(firstProgress.isShowing());
		// await waits for the new screen's search, and recreating once more checks that the
		// finished list survives a second rebuild.
		Launch.await(found).recreate();
		assertEquals(Arrays.asList("10115 Berlin Germany", "10117 Berlin Germany", "10119 Berlin Germany"),
				rows(found.get()));
	}

	@Test
	public void countInDocumentDecidesRowsUpToHundredAndRowsReadAndEmptyStateIsBlank()
	{
		Bundle saved = new Bundle();
		// A count of 250 with 101 entries gives 100 rows, so the list is capped at one hundred.
		// The next document, 250 with 2 entries, gives 2, so the rows actually read also bound the
		// count.
		StringBuilder rows = new StringBuilder("<geonames><totalResultsCount>250</totalResultsCount>");
		for (int i = 0; i < 101; i++)
			rows.append("<code><postalcode>").append(i).append("</postalcode></code>");
		saved.putString("savedXmlString", rows + "</geonames>");
		// setup(saved) passes the bundle to onCreate and onRestoreInstanceState, so the list comes
		// from savedXmlString without any search.
		assertEquals(100, Robolectric.buildActivity(results.class).setup(saved).get().getListAdapter().getCount());

		saved.putString("savedXmlString", "<geonames><totalResultsCount>250</totalResultsCount>"
				+ "<code><postalcode>1</postalcode><name>A</name><countryCode>LU</countryCode><adminName1>X</adminName1></code>"
				+ "<code><postalcode>2</postalcode><name>B</name><countryCode>LU</countryCode><adminName1></adminName1></code>"
				+ "</geonames>");
		results screen = Robolectric.buildActivity(results.class).setup(saved).get();
		assertEquals(2, screen.getListView().getAdapter().getCount());
		contextMenu(screen, 1, 1);
		// An empty adminName1 leaves nothing after the State label.
		assertEquals("Postal code: 2\nPlace name: B\nCountry: Luxembourg\nState: ",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void addressSearchListsPlacesWithPostalCodes() throws Exception
	{
		String address = "Unter den Linden 5, Berlin";
		ActivityController<results> found = Launch.search(search, ADDRESS, address);
		// The typed address travels unchanged in the urlString extra.
		assertEquals(address, found.getIntent().getStringExtra("urlString"));
		assertEquals(Arrays.asList("10115 Berlin Germany", "10117 Berlin Germany", "10119 Berlin Germany"),
				rows(found.get()));
	}

	@Test
	public void addressNamingNoPlaceShowsNoResults() throws Exception
	{
		// Neither text names a listed place: one matches nothing, and the other at most a state,
		// which GeocoderShadow returns without a postal code.
		for (String address : new String[] { "Atlantis Road 1", "Bayern" })
			assertClosesOnOk(Launch.search(search, ADDRESS, address).get(), R.string.No_results);
	}
}

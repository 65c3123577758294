/*
 * Builds the main search screen, which has three tabs for searching by address, place name or
 * postal code, plus two country spinners that are kept in step and saved in preferences. The
 * spinner listeners record the chosen country index in a shared field, and each search button
 * passes its own text field to handleClick. handleClick picks the search type from the first
 * non-empty argument, builds the query string, adds country and username parameters where they
 * apply, and starts the results activity. The fields urlString, isAddress and selected_country are
 * overwritten on each click or selection and read in handleClick.
 */
package com.telsaVex.postalcodesearch;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import java.net.URLEncoder;

public class Search extends TabActivity {
	/**
	 * Holds the last query built by handleClick, or the sentinel "no entry" when all three inputs
	 * were empty.
	 */
	String urlString = "";
	/**
	 * Position in the countries spinner, which doubles as an index into country_codes; 0 means no
	 * country filter is added.
	 */
	int selected_country = 0;
	/**
	 * True when the search came from the street field; the results activity receives it as the
	 * "isAddress" extra.
	 */
	boolean isAddress = false;
	/**
	 * Must line up with R.array.countries, because a spinner position is used directly as an index
	 * into this array.
	 */
	private String[] country_codes;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		TabHost tabhost = getTabHost();

		LayoutInflater.from(this).inflate(R.layout.tabbedmain,
				tabhost.getTabContentView(), true);

		tabhost.addTab(tabhost.newTabSpec("tab1")
				.setIndicator(
						getResources().getString(R.string.Address),
						getResources().getDrawable(R.drawable.land_icon))
				.setContent(R.id.tabContents1));
		tabhost.addTab(tabhost.newTabSpec("tab3")
				.setIndicator(
						getResources().getString(R.string.Placename),
						getResources().getDrawable(R.drawable.stadt_icon))
				.setContent(R.id.tabContents2));
		tabhost.addTab(tabhost.newTabSpec("tab3")
				.setIndicator(
						getResources().getString(R.string.Postalcode),
						getResources().getDrawable(R.drawable.plz_icon))
				.setContent(R.id.tabContents3));
		// Index 1 is the second tab added, so the screen opens on the place name tab.
		tabhost.setCurrentTab(1);

		// Ad
		LinearLayout adView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.ad, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The ad layout is added on top of the tab content and pinned to the bottom by the
		// ALIGN_PARENT_BOTTOM rule.
		addContentView(adView, lp);

		// country preference
		country_codes = getResources().getStringArray(R.array.countries_codes);
		final SharedPreferences countryPreference;
		countryPreference = getSharedPreferences("country", MODE_PRIVATE);
		// The last chosen country survives restarts; with no saved value it defaults to position
		// 0.
		int countryIndex = countryPreference.getInt("countryIndex", 0);
		final Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
		final Spinner spinner2 = (Spinner) findViewById(R.id.spinner2);

		// spinner 1
		ArrayAdapter<CharSequence> sadapter = ArrayAdapter
				.createFromResource(this, R.array.countries,
						android.R.layout.simple_spinner_item);
		sadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(sadapter);
		spinner1.setSelection(countryIndex);
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				// Each selection is saved with commit(), so the choice is written right away.
				selected_country = i;
				SharedPreferences.Editor editor = countryPreference.edit();
				editor.putInt("countryIndex", i);
				editor.commit();
				// Copies the choice to the other spinner so both tabs always show the same
				// country.
				spinner2.setSelection(i);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// spinner 2
		ArrayAdapter<CharSequence> sadapter2 = ArrayAdapter
				.createFromResource(this, R.array.countries,
						android.R.layout.simple_spinner_item);
		sadapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(sadapter2);
		spinner2.setSelection(countryIndex);
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				selected_country = i;
				SharedPreferences.Editor editor = countryPreference.edit();
				editor.putInt("countryIndex", i);
				editor.commit();
				spinner1.setSelection(i);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Edittexts
		final EditText streetText = (EditText) findViewById(R.id.streetText);
		final EditText placeNameText = (EditText) findViewById(R.id.placeNameText);
		final EditText postalCodeText = (EditText) findViewById(R.id.postalCodeText);

		// Buttons
		Button SearchButton1 = (Button) findViewById(R.id.searchButton1);
		Button SearchButton2 = (Button) findViewById(R.id.searchButton2);
		Button SearchButton3 = (Button) findViewById(R.id.searchButton3);

		SearchButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each button fills only its own argument and passes empty strings for the rest,
				// so handleClick's first non-empty check selects that search type.
				handleClick(streetText.getText().toString(), "", "");
			}
		});
		SearchButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleClick("", placeNameText.getText().toString(), "");
			}
		});
		SearchButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleClick("", "", postalCodeText.getText().toString());
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the values that onOptionsItemSelected switches on.
		menu.add(0, 0, 0, getString(R.string.menu_info)).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 0, getString(R.string.menu_help)).setIcon(
				android.R.drawable.ic_menu_help);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.menu_info);
			adb.setIcon(R.drawable.icon);
			adb.setMessage(getString(R.string.app_name_main) + "\n"
					+ getString(R.string.info_dialog));
			final AlertDialog ad = adb.create();
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ad.dismiss();
				}
			});
			ad.show();
			return true;

		case 1:
			AlertDialog.Builder adb_help = new AlertDialog.Builder(this);
			adb_help.setTitle(R.string.menu_help);
			adb_help.setIcon(R.drawable.icon);
			adb_help.setMessage(getString(R.string.help_dialog));
			final AlertDialog ad_help = adb_help.create();
			ad_help.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ad_help.dismiss();
				}
			});
			ad_help.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only one of the three arguments is expected to be non-empty; if several are, street wins,
	 * then place name, then postal code.
	 */
	private void handleClick(String streetName, String placeName, String postalCode) {
		final Intent i = new Intent(this, results.class);

		try {
			String baseURL = "http://api.geonames.org/postalCodeSearch?";

			// Street text is stored as-is, with no URL encoding and no base URL, and country is
			// never added to it.
			if (streetName.length() != 0) {
				urlString = streetName;
				isAddress = true;
			} else if (placeName.length() != 0) {
				isAddress = false;
				// Encoding turns spaces and special characters into URL form, so "New York"
				// becomes "New+York".
				placeName = URLEncoder.encode(placeName, "UTF-8");
				urlString = baseURL + "placename=" + placeName;
			} else if (postalCode.length() != 0) {
				isAddress = false;
				postalCode = URLEncoder.encode(postalCode, "UTF-8");
				urlString = baseURL + "postalcode=" + postalCode;
			} else {
				// The sentinel stops the intent from being sent at the check below, after the
				// prompt dialog is shown.
				urlString = "no entry";
				isAddress = false;
				final AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.app_name_main);
				adb.setIcon(R.drawable.icon);
				adb.setMessage(getString(R.string.enter_terms));
				final AlertDialog ad = adb.create();
				ad.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ad.dismiss();
					}
				});
				ad.show();
			}
			i.putExtra("isAddress", isAddress);
			if (!urlString.equalsIgnoreCase("no entry")) {
				if ((selected_country != 0) && (!isAddress))
					urlString = urlString + "&country="
							+ country_codes[selected_country];
				i.putExtra("urlString", isAddress ? urlString : urlString + "&username=YOUR_GEONAMES_USERNAME");
				startActivity(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

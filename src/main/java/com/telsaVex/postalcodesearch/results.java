package com.telsaVex.postalcodesearch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class results extends ListActivity
{

	/**
	 * These are static because the static EfficientAdapter reads them. They start empty so the
	 * list shows no rows until fillData runs.
	 */
	private static String[] postCodes = new String[0];
	private static String[] countryCodes = new String[0];
	private static String[] cityNames = new String[0];
	private static String[] latitudes = new String[0];
	private static String[] longitudes = new String[0];
	private static String[] adminName1s = new String[0];
	/**
	 * Country codes, index-aligned with R.array.countries in countryDecode.
	 */
	private String[] country_codes;
	private ProgressDialog pd;
	String xmlString = "";
	String sState = "";
	/**
	 * Set by the worker threads and read by handler only after their message arrives.
	 */
	Exception conE = null;
	SocketTimeoutException sE = null;
	IOException IOe = null;
	List<Address> foundAddresses = null;
	/**
	 * Row last long-pressed; the context menu actions index the result arrays with it.
	 */
	private int current_longpress_item = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		country_codes = getResources().getStringArray(R.array.countries_codes);
		setContentView(R.layout.search_results);
		// On recreation the saved XML is parsed again instead of repeating the search; a search
		// that had not finished, and so saved no XML, is started again.
		if (savedInstanceState != null && savedInstanceState.getString("savedXmlString", "").length() > 0)
		{
			fillData(savedInstanceState.getString("savedXmlString"));
			setListAdapter(new EfficientAdapter(this));
		}
		else
		{
			final Bundle b = getIntent().getExtras();

			// When isAddress is false, urlString is a URL whose XML response is fetched; when
			// true, it is free text handed to the Geocoder.
			if (b.getBoolean("isAddress") == false)
			{

				final String s = b.getString("urlString");

				// Indeterminate and not cancelable; every handler branch, or onDestroy, dismisses it.
				pd = ProgressDialog.show(results.this, getResources().getText(R.string.Wait_prompt), getResources()
						.getText(R.string.Search_prompt), true, false);
				new Thread()
				{
					@Override
					public void run()
					{

						try
						{
							xmlString = getResults(s);

						}
						catch (SocketTimeoutException e)
						{
							sE = e;
						}
						catch (IOException e)
						{
							conE = e;
						}
						catch (Exception e)
						{
							conE = e;
						}

						// Sent whether or not the fetch worked; the handler tells the cases apart
						// by sE and conE.
						handler.sendEmptyMessage(0);
					}
				}.start();
			}
			else
			{

				pd = ProgressDialog.show(results.this, getResources().getText(R.string.Wait_prompt), getResources()
						.getText(R.string.Search_prompt), true, false);
				new Thread()
				{
					@Override
					public void run()
					{
						Geocoder gc = new Geocoder(results.this);

						try
						{

							// At most 50 addresses.
							foundAddresses = gc.getFromLocationName(b.getString("urlString"), 50);

						}
						catch (IOException e)
						{
							IOe = e;
						}
						catch (Exception e)
						{
							conE = e;
						}

						handler.sendEmptyMessage(1);
					}
				}.start();

			}
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> av, View v, int pos, long lo)
			{

				// geo: URI at zoom 15; pos indexes the static arrays filled by fillData.
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + latitudes[pos] + ","
						+ longitudes[pos] + "?z=15")));
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> av, View v, int i, long lo)
			{
				// Stored before the menu opens because onContextItemSelected reads it. Returning
				// true keeps the press from also firing the item click.
				current_longpress_item = i;
				av.showContextMenu();
				return true;
			}
		});

		lv.setSelector(R.drawable.listcolor); // select color when tapped
	}

	private String getResults(String s) throws Exception
	{
		URL url = new URL(s);// create a url object
		URLConnection conn = url.openConnection();

		// Set connect() to throw an IOException
		// if connection does not succeed in this many msecs.
		conn.setConnectTimeout(20000);

		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream())); // read the result from
																								// the server
		StringBuffer sb = new StringBuffer();
		String line = null;
		try
		{
			// readLine drops line breaks, so the lines are joined with nothing between them.
			while ((line = rd.readLine()) != null)
			{
				sb.append(line); // and save it in a StringBuffer
			}
		}
		finally
		{
			rd.close();
		}

		return sb.toString(); // return the xmlString
	}

	public void fillData(String xmlResponse)
	{

		int resultCount = 0; // how many results do we have?
		/* because the length of the arrays is unknown, create array for maximum size */
		String[] postCodes_temp = new String[100];
		String[] countryCodes_temp = new String[100];
		String[] cityNames_temp = new String[100];
		String[] latitudes_temp = new String[100];
		String[] longitudes_temp = new String[100];
		String[] adminName1s_temp = new String[100];
		// l is the row being filled. Past 100 rows the store throws, and the catch below ends
		// parsing while keeping the rows already read.
		int l = 0;

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xpp = factory.newPullParser();

			// we send the StringReader into the
			// XmlPullParser-Class setInput()-Method
			xpp.setInput(new StringReader(xmlResponse));

			// now start pulling this XML doc...
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// the different types we have to deal with.
				if (eventType == XmlPullParser.START_TAG)
				{
					String t = xpp.getName();
					if (t.equalsIgnoreCase("postalcode"))
					{
						// This consumes the text event, and the loop's own next() then skips the
						// closing tag. For an empty element, the skipped event is that element's
						// own end tag, never a </code>.
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT)
							postCodes_temp[l] = xpp.getText();
					}
					else if (t.equalsIgnoreCase("countryCode"))
					{
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT)
							countryCodes_temp[l] = countryDecode(xpp.getText());
					}
					else if (t.equalsIgnoreCase("name"))
					{
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT)
							cityNames_temp[l] = xpp.getText();
					}
					else if (t.equalsIgnoreCase("lat"))
					{
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT)
							latitudes_temp[l] = xpp.getText();
					}
					else if (t.equalsIgnoreCase("lng"))
					{
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT)
							longitudes_temp[l] = xpp.getText();
					}
					else if (t.equalsIgnoreCase("adminName1"))
					{
						// An empty adminName1 stores "" rather than null, unlike the other fields.
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT)
							adminName1s_temp[l] = xpp.getText();
						else
							adminName1s_temp[l] = "";
					}
					else if (t.equalsIgnoreCase("totalResultsCount"))
					{
						eventType = xpp.next();
						if (eventType == XmlPullParser.TEXT)
						{
							// The count in the document decides how many rows are copied, at most
							// 100 and at most the <code> rows read. For example, 250 becomes 100,
							// and a missing or unparsable count leaves 0 rows.
							resultCount = Integer.parseInt(xpp.getText());
							if (resultCount > 100)
								resultCount = 100;
							else if (resultCount == 0)
							{
								// The dialog is shown while parsing continues; pressing OK closes
								// the activity.
								AlertDialog.Builder adb = new AlertDialog.Builder(results.this);
								adb.setTitle(R.string.No_results);

								final AlertDialog ad = adb.create();
								ad.setButton("OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								});
								ad.show();
							}
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					String t = xpp.getName();
					if (t.equalsIgnoreCase("code"))
					{
						// Each <code> element is one result. Its closing tag moves every field to
						// the next row, so all fields read before it land at the same index.
						l++; // increase counter if a </code> is reached
					}
				}

				eventType = xpp.next();
			} // while
		} // try
		catch (Exception e1)
		{
			// do nothing
		}

		// A count above the rows read (the service counts every match) leaves no empty rows.
		if (resultCount > l)
			resultCount = l;

		/* split the arrays to only fill it with resultCount elements, not 100 */
		postCodes = new String[resultCount];
		countryCodes = new String[resultCount];
		cityNames = new String[resultCount];
		latitudes = new String[resultCount];
		longitudes = new String[resultCount];
		adminName1s = new String[resultCount];

		// All six arrays get the same length, so the adapter and the click handlers can index any
		// of them by list position.
		for (l = 0; l < resultCount; l++)
		{
			postCodes[l] = postCodes_temp[l];
			countryCodes[l] = countryCodes_temp[l];
			cityNames[l] = cityNames_temp[l];
			latitudes[l] = latitudes_temp[l];
			longitudes[l] = longitudes_temp[l];
			adminName1s[l] = adminName1s_temp[l];
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Key read back in onCreate. It holds the raw XML, so the list can be rebuilt without a
		// new search.
		outState.putString("savedXmlString", xmlString);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		// A search still running is started again by a recreated screen.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

	// Retrieve the fields saved in onSaveInstanceState()
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		if (state.containsKey("savedXmlString"))
		{
			xmlString = state.get("savedXmlString").toString();
		}

		super.onRestoreInstanceState(state);
	}

	/* method for the nice handling of the progressbar */
	private Handler handler = new Handler()
	{
		// The Handler was created on the UI thread, so the dialogs and the list can be touched
		// here. what 0 is the URL search; any other value is the Geocoder search.
		@Override
		public void handleMessage(Message msg) // if the Thread has finished
		{
			// A screen recreated meanwhile has started the search again.
			if (isDestroyed())
				return;
			if (msg.what == 0)
			{
				if (conE != null || sE != null)
				{

					// Timeouts, caught separately in the worker, get their own message; any other
					// failure shows No_connection.
					if (sE != null)
					{
						pd.dismiss();
						AlertDialog.Builder adb = new AlertDialog.Builder(results.this);
						adb.setIcon(android.R.drawable.ic_dialog_alert);
						adb.setTitle(R.string.connection_timeout);
						adb.setMessage(R.string.connection_timeout_dialog);
						AlertDialog ad = adb.create();
						ad.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
						ad.show();
					}
					else
					// no connection?
					{
						pd.dismiss();
						AlertDialog.Builder adb = new AlertDialog.Builder(results.this);
						adb.setIcon(android.R.drawable.ic_dialog_alert);
						adb.setTitle(R.string.No_connection);
						AlertDialog ad = adb.create();
						ad.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
						ad.show();

					}
				}
				else
				{
					// Parsed before the adapter is set because the adapter reads the arrays when
					// it binds rows.
					fillData(xmlString); // parse the xmlString

					setListAdapter(new EfficientAdapter(results.this));

					pd.dismiss();
				}

			}
			else
			// handler.sendEmptyMessage(1)
			{
				if (foundAddresses != null)
				{

					if (foundAddresses.size() > 0)
					{
						int numberOfResults = 0;

						for (int counter = 0; counter < foundAddresses.size(); counter++)
						{
							Address currentAddress = foundAddresses.get(counter);
							// Addresses without a postal code are dropped. The rest are written in
							// the web response's XML layout so fillData parses both. No adminName1
							// is written, so the details dialog shows a null state for these rows.
							if (currentAddress.getPostalCode() != null)
							{

								xmlString += "<code><postalcode>" + currentAddress.getPostalCode() + "</postalcode>"
										+ "<name>" + TextUtils.htmlEncode(String.valueOf(currentAddress.getLocality())) + "</name>"
										+ "<countryCode>" + currentAddress.getCountryCode() + "</countryCode>" + "<lat>"
										+ currentAddress.getLatitude() + "</lat>" + "<lng>"
										+ currentAddress.getLongitude() + "</lng></code>";
								numberOfResults++;
							}
						}

						if (numberOfResults > 0)
						{
							// The count is added after the loop because fillData copies only
							// totalResultsCount rows; for example, 3 kept addresses give
							// <totalResultsCount>3</totalResultsCount>. xmlString then holds the
							// whole document, which onSaveInstanceState stores.
							xmlString = "<geonames><totalResultsCount>" + numberOfResults + "</totalResultsCount>"
									+ xmlString + "</geonames>";

							fillData(xmlString); // parse the xmlString
							pd.dismiss();

							setListAdapter(new EfficientAdapter(results.this)); // refresh list
						}
						else
						{
							pd.dismiss();
							AlertDialog.Builder adb = new AlertDialog.Builder(results.this);
							adb.setIcon(android.R.drawable.ic_dialog_alert);
							adb.setTitle(getString(R.string.No_results));
							AlertDialog ad = adb.create();
							ad.setButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							});
							ad.show();
						}

					}
					else
					{
						pd.dismiss();
						AlertDialog.Builder adb = new AlertDialog.Builder(results.this);
						adb.setIcon(android.R.drawable.ic_dialog_alert);
						adb.setTitle(getString(R.string.No_results));
						AlertDialog ad = adb.create();
						ad.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
						ad.show();
					}
				}
				else if (IOe != null)
				{
					pd.dismiss();
					AlertDialog.Builder adb = new AlertDialog.Builder(results.this);
					adb.setIcon(android.R.drawable.ic_dialog_alert);
					adb.setTitle(getString(R.string.No_connection));
					AlertDialog ad = adb.create();
					ad.setButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
					ad.show();
				}
				else
				{
					// Any other exception from the Geocoder call.
					pd.dismiss();
					AlertDialog.Builder adb = new AlertDialog.Builder(results.this);
					adb.setIcon(android.R.drawable.ic_dialog_alert);
					adb.setTitle("Error");
					adb.setMessage(R.string.connection_timeout_dialog);
					AlertDialog ad = adb.create();
					ad.setButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
					ad.show();
				}
			}
		}
	};

	/* Class EfficientAdapter */
	private static class EfficientAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Bitmap mIcon1;
		private Bitmap mIcon2;
		private Bitmap mIcon3;

		/* constructor of the class */
		public EfficientAdapter(Context context)
		{
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

			// Icons bound to the rows.
			mIcon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.plz_icon);
			mIcon2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.land_icon);
			mIcon3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.stadt_icon);
		}

		/* The number of items in the list is determined by the number of postal codes in our array. */
		public int getCount()
		{
			// fillData keeps all arrays the same length, so postCodes alone gives the row count.
			return postCodes.length;
		}

		/* Since the data comes from an array, just returning the index is sufficent to get at the data. */
		public Object getItem(int position)
		{
			// Returns the boxed position, not the row data.
			return position;
		}

		// Use the array index as a unique id.
		public long getItemId(int position)
		{
			return position;
		}

		/* Make a view to hold each row. */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need to re-inflate it. We only
			// inflate a new View when the convertView supplied by ListView is null.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item, null);

				// Creates a ViewHolder and store references to the children views.
				holder = new ViewHolder();
				holder.postCode = (TextView) convertView.findViewById(R.id.postCode);
				holder.icon1 = (ImageView) convertView.findViewById(R.id.post_icon);
				holder.countryCode = (TextView) convertView.findViewById(R.id.CountryCode);
				holder.icon2 = (ImageView) convertView.findViewById(R.id.country_icon);
				holder.cityName = (TextView) convertView.findViewById(R.id.CityName);
				holder.icon3 = (ImageView) convertView.findViewById(R.id.city_icon);

				convertView.setTag(holder);
			}
			else
			{
				// Get the ViewHolder back to get fast access to the TextViews and the ImageViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.icon1.setImageBitmap(mIcon1);
			holder.postCode.setText(postCodes[position]);
			holder.icon2.setImageBitmap(mIcon2);
			holder.countryCode.setText(countryCodes[position]);
			holder.icon3.setImageBitmap(mIcon3);
			// Long place names stay on one line and end in an ellipsis.
			holder.cityName.setSingleLine();
			holder.cityName.setEllipsize(TextUtils.TruncateAt.END);
			holder.cityName.setText(cityNames[position]);

			return convertView;
		}

		static class ViewHolder
		{
			TextView postCode;
			TextView countryCode;
			TextView cityName;
			ImageView icon1;
			ImageView icon2;
			ImageView icon3;
		}
	}

	private String countryDecode(String cCode)
	{

		/* use the internal countries array to decode the country code */
		String[] countryNames = getResources().getStringArray(R.array.countries);
		// Relies on countries_codes and countries listing the same countries in the same order. A
		// code with no match, compared ignoring case, is returned unchanged.
		for (int i = 0; i < country_codes.length; i++)
		{
			if (country_codes[i].equalsIgnoreCase(cCode))
			{
				cCode = countryNames[i];
				break;
			}
		}
		return cCode;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderIcon(R.drawable.icon);
		menu.setHeaderTitle(R.string.context_menu_header);
		// Item ids 1 and 2 are matched in onContextItemSelected.
		menu.add(0, 1, 0, R.string.show_on_map);
		menu.add(0, 2, 0, R.string.show_details);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		switch (item.getItemId())
		{
		case 1:
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:"
					+ latitudes[current_longpress_item] + "," + longitudes[current_longpress_item] + "?z=15")));
			return true;
		case 2:
			AlertDialog.Builder adb = new AlertDialog.Builder(results.this);

			adb.setTitle(R.string.details);
			String detailsString = getString(R.string.Postalcode) + ": " + postCodes[current_longpress_item] + "\n"
					+ getString(R.string.Placename) + ": " + cityNames[current_longpress_item] + "\n"
					+ getString(R.string.Country) + ": " + countryCodes[current_longpress_item] + "\n"
					+ getString(R.string.State) + ": " + adminName1s[current_longpress_item];
			adb.setMessage(detailsString);
			final AlertDialog ad = adb.create();
			ad.setButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					ad.dismiss();
				}
			});
			ad.show();

			return true;

		}
		// Any other id is not from this menu and is left unhandled.
		return false;
	}

}

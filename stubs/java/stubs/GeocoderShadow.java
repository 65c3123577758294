/*
 * Answers Geocoder name lookups from stubs/postalcodes.tsv on this machine, where the real
 * Geocoder asks the platform's geocoding backend.
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's geocoding service, a Robolectric shadow of Geocoder named in
 * robolectric.properties. Its one method searches stubs/postalcodes.tsv: an Address for each row
 * whose place name or postal code occurs in the text, then, as a real geocoder does, one for each
 * state named in the text, without a postal code.
 */
@Implements(Geocoder.class)
public class GeocoderShadow
{
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException
	{
		// A null name throws NullPointerException here, unlike Geocoder, which throws
		// IllegalArgumentException.
		String text = locationName.toLowerCase(Locale.ROOT);
		List<Address> found = new ArrayList<>();
		Map<String, Address> states = new LinkedHashMap<>();
		for (String[] row : PostalCodes.read())
		{
			if (text.contains(row[PostalCodes.PLACE].toLowerCase(Locale.ROOT))
					|| text.contains(row[PostalCodes.POSTAL_CODE].toLowerCase(Locale.ROOT)))
			{
				Address address = address(row);
				address.setPostalCode(row[PostalCodes.POSTAL_CODE]);
				address.setLocality(row[PostalCodes.PLACE]);
				found.add(address);
			}
			String state = row[PostalCodes.COUNTRY] + "\t" + row[PostalCodes.STATE];
			if (!row[PostalCodes.STATE].isEmpty() && text.contains(row[PostalCodes.STATE].toLowerCase(Locale.ROOT))
					&& !states.containsKey(state))
			{
				Address address = address(row);
				address.setAdminArea(row[PostalCodes.STATE]);
				states.put(state, address);
			}
		}
		found.addAll(states.values());
		return found.subList(0, Math.min(maxResults, found.size()));
	}

	private static Address address(String[] row)
	{
		Address address = new Address(Locale.getDefault());
		address.setCountryCode(row[PostalCodes.COUNTRY]);
		address.setLatitude(Double.parseDouble(row[PostalCodes.LATITUDE]));
		address.setLongitude(Double.parseDouble(row[PostalCodes.LONGITUDE]));
		return address;
	}
}

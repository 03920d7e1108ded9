package launcher;

import android.location.Address;
import android.location.Geocoder;

import backend.Gazetteer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's geocoder: answers from the gazetteer stand-in in stubs/backend. */
@Implements(Geocoder.class)
public class GazetteerGeocoder {
	@Implementation
	protected static boolean isPresent() {
		// Reporting true makes app code that checks isPresent go on to geocode.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		ArrayList<Address> addresses = new ArrayList<Address>();
		// maxResults is passed on unchanged, so the gazetteer alone limits the count.
		for (Gazetteer.Place place : Gazetteer.lookup(locationName, maxResults)) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, place.name);
			address.setLocality(place.city);
			address.setLatitude(place.lat);
			address.setLongitude(place.lng);
			addresses.add(address);
		}
		return addresses;
	}
}

package com.normera.mutepro;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SmartMuteLocationView extends AppCompatActivity {
	private static final String TAG = "SmartMuteLocationView";
	private static final String LOCATION_KEY = "location_key";
	private static final String LOCATION_RADIUS = "location_radius";

	// variables for viewing location-based data requests
	static final String DATE_TIME_SEC_FORMAT = "MMM dd yyyy hh:mm:ssaa";

	static private List<HashMap<String, Object>> mMuteLocations;
	private GoogleMap mMap;
	private Context mContext;
	private LatLng mTargetLocation;

	static SmartMuteApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle;

		// prefer the bundle passed in the intent on a fresh start
		if (getIntent().hasExtra("bundle") && savedInstanceState == null) {
			bundle = getIntent().getExtras().getBundle("bundle");
		} else {
			bundle = savedInstanceState;
		}

		application = (SmartMuteApplication) getApplication();
		mContext = this;
		application.setApplicationTheme(mContext);

		// The theme is applied before super.onCreate so it takes effect before any views are
		// created.
		super.onCreate(bundle);

		setContentView(R.layout.mute_location_view);

		Bundle extras = getIntent().getExtras();

		// The map must be set up before the request markers are added, because
		// addLocationDataRequestMarkers draws on mMap.
		setUpMapIfNeeded();

		if (extras != null) {
			// caller has requested to view location-based data requests
			if (extras.containsKey("com.normera.mutepro.location_data_request_timestamp")) {
				setTitle(getString(R.string.viewLocationDataRequestsTitle));

				long requestTimeStamp = extras.getLong(
						"com.normera.mutepro.location_data_request_timestamp");

				addLocationDataRequestMarkers(requestTimeStamp);
			}
		}

		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		setUpMapIfNeeded();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				// Geofence markers and mMuteLocations are rebuilt together so the info-window
				// lookup matches what is drawn.
				mMap.clear();

				mMuteLocations = new ArrayList<HashMap<String, Object>>();

				// add markers for all geofence locations
				Cursor cursor = application.smartMuteData.queryMuteLocations();
				while (cursor.moveToNext()) {
					String locationName = cursor.getString(cursor.getColumnIndex(
							"name"));

					double latitude = cursor.getDouble(cursor.getColumnIndex(
							"latitute"));

					double longitude = cursor.getDouble(cursor.getColumnIndex(
							"longitute"));

					int geofence_radius = cursor.getInt(cursor.getColumnIndex(
							"geofence_radius"));

					boolean geofenceStatusActive = (cursor.getInt(cursor.getColumnIndex(
							"geofence_status")) == 1);

					SmartMuteApplication.addMarker(mMap, new LatLng(latitude, longitude),
							locationName, geofence_radius, geofenceStatusActive);

					HashMap<String, Object> muteLocation = new HashMap<String, Object>();

					muteLocation.put(LOCATION_KEY, locationName + String.format("Lat = %.4f%n Long = %.4f%n",
							latitude, longitude));

					muteLocation.put(LOCATION_RADIUS, geofence_radius);

					mMuteLocations.add(muteLocation);
				}
				cursor.close();
				SmartMuteData.closeMuteLocationsDB();

				mMap.setInfoWindowAdapter(new MuteLocationInfoWindowAdapter());

				// When the map only becomes available here, the camera move deferred from the
				// request markers is done now.
				if (mTargetLocation != null) {
					onViewAddressInMapView(null);
				}
			}
		}
	}

	/**
	 * Also used as an onClick handler, hence the unused View parameter; mTargetLocation and mMap
	 * must be non-null when called.
	 */
	public void onViewAddressInMapView(View view) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(mTargetLocation)      // Center Set
				.zoom(15.5f)                   // Zoom
				.bearing(0)                // Orientation of the camera to north
				.tilt(25)                   // Tilt of the camera to 25 degrees
				.build();                   // Creates a CameraPosition from the builder
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
				new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish() {
					}

					@Override
					public void onCancel() {
						Toast.makeText(getBaseContext(), "Destination canceled",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Plots the stored location request events that fall on the same day as requestTimeStamp,
	 * colouring them by time cluster and pointing the camera at the first one.
	 */
	private void addLocationDataRequestMarkers(long requestTimeStamp) {
		final float[] arrayOfHues = {
				BitmapDescriptorFactory.HUE_ORANGE,
				BitmapDescriptorFactory.HUE_CYAN,
				BitmapDescriptorFactory.HUE_MAGENTA,
				BitmapDescriptorFactory.HUE_ROSE,
				BitmapDescriptorFactory.HUE_VIOLET,
				BitmapDescriptorFactory.HUE_BLUE
		};

		final SimpleDateFormat mSdfDateTimeWithSecFULL = new SimpleDateFormat(DATE_TIME_SEC_FORMAT,
				Locale.getDefault());

		final Calendar requestDate = Calendar.getInstance();

		int markerColor = -1;
		Calendar locationEventDate;

		long lastLocationDataRequestTimeStamp = 0;
		long timeStamp;
		// Both the constructor and this call use DATE_TIME_SEC_FORMAT, e.g. "Mar 05 2015
		// 02:07:09PM" in an English locale.
		mSdfDateTimeWithSecFULL.applyLocalizedPattern(DATE_TIME_SEC_FORMAT);

		requestDate.setTimeInMillis(requestTimeStamp);

		boolean initialLocationFound = true;
		final Cursor requestsCursor = application.smartMuteData.getMuteEvents(SmartMuteData.LOCATION_REQUEST_TRACKING);

		while (requestsCursor.moveToNext()) {
			// check that this is a request on same day as requestDate.  If
			// so then add marker
			timeStamp = requestsCursor.getLong(requestsCursor.getColumnIndex(
					"trigger_time"));

			locationEventDate = Calendar.getInstance();
			locationEventDate.setTimeInMillis(timeStamp);

			// Only day-of-month and month are compared, not year, so requests from the same
			// calendar day in other years are also plotted.
			if (locationEventDate.get(Calendar.DATE) == requestDate.get(Calendar.DATE) &&
					locationEventDate.get(Calendar.MONTH) == requestDate.get(Calendar.MONTH)) {

				String locationName = requestsCursor.getString(requestsCursor.getColumnIndex(
						"event_name"));

				String event_description = requestsCursor.getString(requestsCursor.getColumnIndex(
						"description"));

				double latitude = requestsCursor.getDouble(requestsCursor.getColumnIndex(
						"latitute"));

				double longitude = requestsCursor.getDouble(requestsCursor.getColumnIndex(
						"longitute"));

				final LatLng locationDataRequest = new LatLng(latitude, longitude);

				// move view to first viewable location
				if (initialLocationFound) {
					mTargetLocation = locationDataRequest;
					initialLocationFound = false;
				}
				// separate clusters of points for browsing by changing color
				if (timeStamp > (lastLocationDataRequestTimeStamp + 4 * SmartMuteApplication.MILLISECONDS_4_HOUR)) {
					markerColor++;
					// After the six hues are used the colours wrap to orange again, so widely
					// separated clusters can share a colour.
					if (markerColor >= arrayOfHues.length) {
						markerColor = 0;
					}
				}
				lastLocationDataRequestTimeStamp = timeStamp;

				// Without a map yet only the camera target is kept; onResume moves there later.
				if (mMap != null) mMap.addMarker(new MarkerOptions()
						.position(locationDataRequest)
						.title(locationName)
						.snippet(String.format("%s (%s)",
								mSdfDateTimeWithSecFULL.format(new Date(timeStamp)),
								event_description))
						.icon(BitmapDescriptorFactory.defaultMarker(arrayOfHues[markerColor])));
			}
		}
		requestsCursor.close();
		SmartMuteData.closeMuteEventsHistoryDB();

		if (mTargetLocation != null && mMap != null) {
			onViewAddressInMapView(null);
		}
	}

	/**
	 * Fills the whole info window with title, snippet and, for geofence markers, the radius looked
	 * up from mMuteLocations.
	 */
	class MuteLocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private final View mWindow;

		MuteLocationInfoWindowAdapter() {
			// One view is inflated and reused for every marker, so render must set every field it
			// shows each time.
			mWindow = getLayoutInflater().inflate(R.layout.map_marker_info_window, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		/**
		 *
		 * @param marker  Marker selected for user's click
		 * @param view  Info window layout to fill in.
		 */
		private void render(Marker marker, View view) {

			final String title = marker.getTitle();
			final TextView titleUi = (TextView) view.findViewById(R.id.locationInfoTitle);

			titleUi.setText(title);

			final String snippet = marker.getSnippet();
			final TextView snippetUi = (TextView) view.findViewById(R.id.locationInfoLatLong);

			snippetUi.setText(snippet);

			final TextView radiusUI = (TextView) view.findViewById(R.id.locationInfoGeoFenceRadius);

			int radius = -1;
			// look up the geofence radius by the marker's title and snippet
			int muteLocationNum = mMuteLocations.size();

			for (int x = 0; x < muteLocationNum; x++) {
				HashMap<String, Object> currentLocation = mMuteLocations.get(x);

				String currentLocationKey = (String) currentLocation.get(LOCATION_KEY);

				// The key is built in setUpMapIfNeeded as name plus "Lat = ..%n Long = ..%n", so
				// this matches only if SmartMuteApplication.addMarker uses exactly that text as
				// the snippet; markers from addLocationDataRequestMarkers never match and show no
				// radius.
				if (currentLocationKey.equals(title + snippet)) {
					radius = (int) currentLocation.get(LOCATION_RADIUS);
					break;
				}
			}
			// The view is shared, so a marker without a radius clears the previous marker's text.
			if (radius != -1) {
				radiusUI.setText(String.format("Radius = %d meters", radius));
			} else {
				radiusUI.setText("");
			}
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}

}

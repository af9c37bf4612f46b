/*
 * Edits a mute location on one screen and saves it in two stages: the row is written to the local
 * store, then a Play services client is connected to register geofences and activity updates. The
 * address text is resolved to coordinates with the device geocoder, and mLocationAddress remembers
 * the text that produced mLocation so saving can tell whether the address was edited afterwards.
 * showLocation() draws the point and its radius on the map whenever coordinates are known.
 * Registration results arrive through chained callbacks. Each failure path turns the location off
 * and finishes the activity through registerFailed().
 */
package com.normera.mutepro;

import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

/**
 * Adds a mute location, or edits the row given in the edit_row_id extra: the place's name, its
 * address found with the geocoder and shown on the map, the geofence radius and the ringer mode.
 * Saving stores the row and registers the geofences and activity updates with Play services.
 */
public class SmartMuteLocationAdd extends AppCompatActivity implements
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	static final String TAG = "SmartMuteLocationAdd";

	SmartMuteApplication application;

	private GoogleApiClient mGoogleApiClient;
	private GoogleMap mMap;

	private EditText mNameText;
	private EditText mAddressText;
	private Spinner mRadiusSpinner;
	private Spinner mRingerModeSpinner;

	/** Row being edited, or 0 when a new location is added */
	private int mRowID = 0;
	/** Row whose geofence is being registered */
	private int mSavedRowID;
	/**
	 * Null until an address is found or a row is loaded; saveLocation looks the address up while
	 * it is null.
	 */
	private LatLng mLocation = null;
	/** The address that mLocation was found or loaded for */
	private String mLocationAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Taken before super.onCreate, so the store is reachable from the first line on.
		application = (SmartMuteApplication) getApplication();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mute_location_add);
		setTitle(R.string.locationAddTitle);

		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}

		mNameText = (EditText) findViewById(R.id.editTextLocationName);
		mAddressText = (EditText) findViewById(R.id.editTextLocationAddress);
		// The map fragment is declared in the layout, so it exists once setContentView has run.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.locationAddMap)).getMap();

		mRadiusSpinner = (Spinner) findViewById(R.id.spinnerRadiusLocationAdd);
		ArrayAdapter<CharSequence> radiusAdapter = ArrayAdapter.createFromResource(this,
				R.array.geoFenceRadiusChoice, android.R.layout.simple_spinner_item);
		radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRadiusSpinner.setAdapter(radiusAdapter);
		// A new location starts at the default radius; an edited row overrides it below.
		mRadiusSpinner.setSelection(SmartMuteApplication.getDefaultRadiusPosition(this));

		mRingerModeSpinner = (Spinner) findViewById(R.id.spinnerPhoneModeLocationAdd);
		ArrayAdapter<CharSequence> ringerAdapter = ArrayAdapter.createFromResource(this,
				R.array.phoneModeChoice, android.R.layout.simple_spinner_item);
		ringerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRingerModeSpinner.setAdapter(ringerAdapter);
		mRingerModeSpinner.setSelection(SmartMuteApplication.getPreferenceValue(this,
				R.string.preference_muteMode_key, R.array.phoneModeChoice, 1));

		Bundle extras = getIntent().getExtras();
		// An edit row id switches the screen into edit mode; later the save updates that row
		// instead of inserting.
		if (extras != null && extras.containsKey(SmartMuteApplication.INTENT_EXTRA_EDIT_ROW_ID)) {
			mRowID = extras.getInt(SmartMuteApplication.INTENT_EXTRA_EDIT_ROW_ID);
			Cursor cursor = application.smartMuteData.queryLocation(mRowID);
			if (cursor.getCount() > 0) {
				mNameText.setText(cursor.getString(cursor.getColumnIndex("name")));
				mLocationAddress = cursor.getString(cursor.getColumnIndex("address"));
				mAddressText.setText(mLocationAddress);
				mLocation = new LatLng(cursor.getDouble(cursor.getColumnIndex("latitute")),
						cursor.getDouble(cursor.getColumnIndex("longitute")));
				// The row keeps the radius in meters, which radiusPosition maps back to a spinner
				// entry.
				mRadiusSpinner.setSelection(radiusPosition(cursor.getInt(cursor.getColumnIndex("geofence_radius"))));
				// The ringer mode is stored as the spinner position (see saveLocation), so it can
				// be restored directly.
				mRingerModeSpinner.setSelection(cursor.getInt(cursor.getColumnIndex("ringerMode")));
			}
			cursor.close();
			// The cursor is closed before the row database so no open cursor is left on it.
			SmartMuteData.closeLocationRowDB();
		}
		// Without coordinates the map is left empty until Find is pressed.
		if (mLocation != null) {
			showLocation();
		}

		((Button) findViewById(R.id.buttonFindLocation)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findAddress();
			}
		});
		((Button) findViewById(R.id.buttonCancelLocationAdd)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.buttonSaveLocationAdd)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLocation();
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/** The radius in meters is the number that the entry of geoFenceRadiusChoice starts with */
	private int radiusInMeters(int position) {
		// For an entry such as " 250 m ", trim gives "250 m", and the first word parses to 250; an
		// entry that does not start with a number throws NumberFormatException.
		String radius = getResources().getStringArray(R.array.geoFenceRadiusChoice)[position];
		return Integer.parseInt(radius.trim().split(" ")[0]);
	}

	private int radiusPosition(int radiusInMeters) {
		// Linear search over the choices; a stored radius that matches no entry falls back to the
		// default position.
		int count = getResources().getStringArray(R.array.geoFenceRadiusChoice).length;
		for (int position = 0; position < count; position++) {
			if (radiusInMeters(position) == radiusInMeters) {
				return position;
			}
		}
		return SmartMuteApplication.getDefaultRadiusPosition(this);
	}

	/**
	 * Looks the address up with the device's geocoder; the first match becomes the location.
	 * Returns false, with a toast, when nothing is found.
	 */
	private boolean findAddress() {
		List<Address> addresses = null;
		// An IOException from the geocoder is logged and then handled the same way as finding no
		// match.
		try {
			// At most one match is asked for, and that is the one used.
			addresses = new Geocoder(this).getFromLocationName(mAddressText.getText().toString(), 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (addresses == null || addresses.isEmpty()) {
			// A failed search drops any earlier point, so saving cannot reuse coordinates that
			// belong to other text.
			mLocation = null;
			Toast.makeText(this, getString(R.string.addressNotFoundMessage), Toast.LENGTH_LONG).show();
			return false;
		}
		mLocation = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
		// Remembers the text that produced mLocation so saveLocation can detect later edits.
		mLocationAddress = mAddressText.getText().toString();
		showLocation();
		return true;
	}

	/** Draws the place being added in sea green on the map and moves the camera to it */
	private void showLocation() {
		// The circle uses the radius selected now; changing the spinner does not redraw until the
		// next showLocation.
		int radius = radiusInMeters(mRadiusSpinner.getSelectedItemPosition());
		// Removes the previous marker and circle so only one place is shown.
		mMap.clear();
		SmartMuteApplication.addMarker(mMap, mLocation, mNameText.getText().toString(), radius, true);
		mMap.addCircle(new CircleOptions()
				.center(mLocation)
				.radius(radius)
				.strokeColor(SmartMuteApplication.SEA_GREEN_3)
				.strokeWidth(SmartMuteApplication.CIRCLE_STROKE_WIDTH)
				.fillColor(SmartMuteApplication.CIRCLE_FILL_COLOR_SEA_GREEN_3)
				.visible(true));
		// Zoom 15.5 keeps a few streets around the point in view.
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(
				new CameraPosition.Builder().target(mLocation).zoom(15.5f).build()), null);
	}

	private void saveLocation() {
		String name = mNameText.getText().toString().trim();
		// A name of only spaces is empty after trim and is refused.
		if (name.length() == 0) {
			Toast.makeText(this, getString(R.string.emptyLocationNameMessage), Toast.LENGTH_LONG).show();
			return;
		}
		// An address changed since it was found or loaded is looked up again
		if ((mLocation == null || !mAddressText.getText().toString().equals(mLocationAddress)) && !findAddress()) {
			return;
		}
		// The ringer mode is saved as the spinner position, and the location starts with auto mute
		// on.
		SmartMuteData muteLocation = new SmartMuteData(this, name, mAddressText.getText().toString(),
				mLocation.latitude, mLocation.longitude, radiusInMeters(mRadiusSpinner.getSelectedItemPosition()),
				mRingerModeSpinner.getSelectedItemPosition(), SmartMuteApplication.LOCATION_AUTO_MUTE_ON);
		// mSavedRowID records which row registerFailed must switch off if registration fails.
		if (mRowID != 0) {
			muteLocation.updateLocation(mRowID);
			mSavedRowID = mRowID;
		} else {
			// The long returned by the insert is narrowed to int to match the row ids used
			// elsewhere.
			mSavedRowID = (int) muteLocation.insertMuteLocation();
		}

		// When Play services are not available the row stays saved, no client is built and the
		// screen stays open.
		if (SmartMuteApplication.servicesConnected(this, this)) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addApi(ActivityRecognition.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
			mGoogleApiClient.connect();
		}
	}

	/** As MainActivity does: the location is turned off again and the error shown */
	private void registerFailed(int statusCode) {
		// Status 0 turns the saved location off, so it is not left marked active without a
		// geofence.
		application.smartMuteData.updateSmartMuteLocationStatus(mSavedRowID, 0);
		String errorString;
		// GEOFENCE_NOT_AVAILABLE has its own message; any other code is shown as a number in the
		// generic format.
		if (statusCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
			errorString = getString(R.string.geoFenceAdd_code1000_error_msg);
		} else {
			errorString = String.format(getString(R.string.geoFenceRegisterErrorFormat), statusCode);
		}
		// The application context is used because this activity finishes two lines later.
		Toast.makeText(application, errorString, Toast.LENGTH_LONG).show();
		mGoogleApiClient.disconnect();
		finish();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Runs only after connect() succeeds, so the client is usable here.
		PendingResult<Status> registerResult = SmartMuteApplication.registerGeoFence(this, application, mGoogleApiClient);
		// No result means the location permission is missing
		if (registerResult == null) {
			registerFailed(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
			return;
		}
		registerResult.setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				if (!status.isSuccess()) {
					registerFailed(status.getStatusCode());
					return;
				}
				// Activity updates are requested only after the geofences were registered
				// successfully.
				PendingResult<Status> activityResult = SmartMuteApplication.activityUpdatesRequest(
						application, application, mGoogleApiClient,
						SmartMuteApplication.START_ACTIVITY_RECOGNITION_MAINTENANCE_MODE);
				if (activityResult != null) {
					activityResult.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
							if (!status.isSuccess()) {
								// The activity may already have finished by now, so the toast uses
								// the application context.
								Toast.makeText(application, getString(R.string.setup_activity_recognition_failed), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				// Finishes without waiting for the activity update result, whose callback still
				// runs later.
				finish();
			}
		});
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failed connection goes down the same path, with the connection error code shown as a
		// number unless it equals GEOFENCE_NOT_AVAILABLE.
		registerFailed(result.getErrorCode());
	}
}

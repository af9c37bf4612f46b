/*
 * Builds the app's settings screen in code and keeps each list entry's summary in step with the
 * stored choice. onCreate applies the theme, sets up the toolbar and installs the tree from
 * createPreferenceHierarchy. That method reads each stored value through SmartMuteApplication,
 * marks the matching entry, and attaches change listeners that compare a new value with the stored
 * one. It also records the calendar sync mode in origSyncMode. When the activity is destroyed,
 * onDestroy compares that baseline with the stored mode and starts CalendarSyncService only if the
 * mode changed. restart() hands its saved state to the new instance through the "bundle" extra,
 * which onCreate reads.
 */
package com.normera.mutepro;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

public class SmartMutePreference extends PreferenceActivity {
	
	public static final String TAG = "SmartMutePreference";
	/**
	 * Calendar sync mode index read when the screen was built. onDestroy compares it with the
	 * stored value so the sync service is started only when the user changed the mode.
	 */
	int origSyncMode;
	/**
	 * Cast of getApplication(). It applies the theme, answers the license checks and holds
	 * mCalendarList, which the calendar screen's click listener reads long after the tree is
	 * built.
	 */
	SmartMuteApplication application;
	/**
	 * Set to the activity itself in onCreate so that the anonymous listeners and onDestroy can
	 * pass a Context to SmartMuteApplication, the Toasts and startService.
	 */
	Context mContext; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Starts as the framework's saved state and is replaced below only when that is null and a
		// handed-over bundle exists.
		Bundle bundle = savedInstanceState; 
		// state handed over by restart() takes the place of a missing saved state
		if (getIntent().hasExtra("bundle") && savedInstanceState == null)
		{
		   bundle = getIntent().getExtras().getBundle("bundle");
		}
		// The theme is applied before super.onCreate and setContentView, because Android reads the
		// theme when the window and its views are created; setting it later would not restyle the
		// inflated layout.
		application = (SmartMuteApplication) getApplication();
		mContext = this;
		application.setApplicationTheme(mContext);
		// Receives either the real saved state or the bundle restart() put in the intent, so the
		// preference state carries over in both cases.
		super.onCreate(bundle);
		setContentView(R.layout.preference);
		// The toolbar comes from R.layout.preference, so this lookup only works after
		// setContentView.
		Toolbar actionbar = (Toolbar)findViewById(R.id.preferenceToolbar);
		actionbar.setTitle("Settings");
		actionbar.setTitleTextColor(getResources().getColor(R.color.White));
		
		// A back icon is assigned here only below API 21; on newer versions this code assigns no
		// icon.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			actionbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_action_back));
		
		// Tapping navigation only finishes the activity; the calendar sync check then happens in
		// onDestroy.
		actionbar.setNavigationOnClickListener(
				  new View.OnClickListener() {
				   
				   @Override
				   public void onClick(View v) {
						finish();					
				   }
				  });
		

		// Must run after mContext and application are set, since the builder uses both; it also
		// fills origSyncMode, which onDestroy relies on.
		this.setPreferenceScreen(createPreferenceHierarchy());
	}
	
	
	@Override
	protected void onDestroy() {
		
		// The sync check below runs after teardown, so it uses only stored values and mContext,
		// not the preference views.
		super.onDestroy();
		
		// The persistent flag gates the whole check and defaults to false, so nothing is started
		// until that flag has been stored as true.
		boolean syncCalendarModeOn = SmartMuteApplication.getBooleanFromPersistentStore("SyncCalendarMode",false);
		if(syncCalendarModeOn){
			
			// Reads the index the user finally saved, with SYNC_BUSY as the fallback.
			int syncMode = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_calendarSyncMode_key, R.array.calendarSyncChoice, SmartMuteApplication.SYNC_BUSY);
			// Example: the screen opened with mode index 0 and the user saved index 1, so 0 != 1
			// and the service starts with 1. Picking the same mode again leaves the values equal,
			// and no service starts.
			if(origSyncMode != syncMode){
				Intent intent = new Intent(mContext,CalendarSyncService.class);
				// The service receives the chosen index, not the entry text.
				intent.putExtra("sure_mute_calendar_sync_service_type", syncMode); 
				mContext.startService(intent);
			}
		}
	}
	
	/**
	 * Adds categories in a fixed order: application, mute events, calendar sync (only with the
	 * license package), calendar import, location. Each list entry gets its stored index, a
	 * summary for that index, and setValueIndex; every change listener is attached after all
	 * entries exist.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Preference Application category
		PreferenceCategory PrefAppCat = new PreferenceCategory(this);
		PrefAppCat.setTitle(R.string.preferenceApplicationTitle);
		root.addPreference(PrefAppCat);

		// List of phone mode
		ListPreference muteModePref = new ListPreference(this);
		muteModePref.setEntries(R.array.phoneModeChoice);
		// Entries and entry values use the same array, so the stored value is the display string
		// itself; the change listeners therefore compare and match on these strings.
		muteModePref.setEntryValues(R.array.phoneModeChoice);
		muteModePref.setDialogTitle(R.string.preferenceMuteModeDialogTitle);
		muteModePref.setKey(getString(R.string.preference_muteMode_key));
		muteModePref.setTitle(R.string.preferenceMuteModeTitle);
		
		
		// getPreferenceValue yields a position in phoneModeChoice (it feeds setValueIndex below),
		// defaulting to VIBRATE_MODE.
		int muteMode = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_muteMode_key, R.array.phoneModeChoice,SmartMuteApplication.VIBRATE_MODE);
		String summary = "";
		String[] mode = mContext.getResources().getStringArray(R.array.phoneModeChoice);
		// Only positions 0 and 1 set a summary; any other position leaves it as the empty string
		// set above.
		switch(muteMode){
			case 0:
				summary = mode[0];
				break;
			case 1:
				summary = mode[1];
				break;
		}
		
		muteModePref.setSummary(summary);
		// setValueIndex picks the entry at that position, so the index must lie inside
		// phoneModeChoice.
		muteModePref.setValueIndex(muteMode);
		
		PrefAppCat.addPreference(muteModePref);
		
		// checkbox for notification preference
		CheckBoxPreference notificationPref = new CheckBoxPreference(this);
		notificationPref.setTitle(R.string.preferenceNotificationTitle);
		notificationPref.setKey(getString(R.string.preference_notification_key));
		notificationPref.setSummaryOn(getString(R.string.enable));
		notificationPref.setSummaryOff(getString(R.string.disable));
			
		// Defaults to checked when nothing has been stored under the notification key.
		boolean notification = SmartMuteApplication.getPreferenceCheckBoxStatus(getString(R.string.preference_notification_key),true);
		if ( notification == true){
			notificationPref.setChecked(true);
		}
		else {
			notificationPref.setChecked(false);
		}
		PrefAppCat.addPreference(notificationPref);

		// Preference Mute Events category
		PreferenceCategory PrefMuteEventsCat = new PreferenceCategory(this);
		PrefMuteEventsCat.setTitle(R.string.preferenceMuteEventsCategoryTitle);
		root.addPreference(PrefMuteEventsCat);
		
		// List of sort order for Mute Pro Events
		ListPreference sortOrderPref = new ListPreference(this);
		sortOrderPref.setEntries(R.array.sortOrderChoice);
		sortOrderPref.setEntryValues(R.array.sortOrderChoice);
		sortOrderPref.setDialogTitle(R.string.preferenceSortOrderTitle);
		sortOrderPref.setKey(getString(R.string.preference_sort_order_key));
		sortOrderPref.setTitle(R.string.preferenceSortOrderTitle);
		
		
		// The stored index is matched against SmartMuteApplication constants rather than literal
		// positions; the same number then selects the entry through setValueIndex.
		int sortOrder = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_sort_order_key, R.array.sortOrderChoice,SmartMuteApplication.SORT_BY_MUTE_EVENT_TIME);
		switch(sortOrder){
			case SmartMuteApplication.SORT_BY_MUTE_EVENT_TIME:
				summary = getString(R.string.preferenceSortOrderbyEventTimeSummary);
				break;
			case SmartMuteApplication.SORT_BY_MUTE_EVENT_CREATE_DATE:
				summary = getString(R.string.preferenceSortOrderbyCreateDateSummary);
				break;
			case SmartMuteApplication.SORT_BY_NAME:
				summary = getString(R.string.preferenceSortOrderbyEventNameSummary);
				break;
		}
		sortOrderPref.setSummary(summary);
		sortOrderPref.setValueIndex(sortOrder);
		PrefMuteEventsCat.addPreference(sortOrderPref);
		
		
		// checkbox for Auto delete preference
		CheckBoxPreference autoDeletePref = new CheckBoxPreference(this);
		autoDeletePref.setTitle(R.string.preferenceAutoDeleteTitle);
		autoDeletePref.setKey(getString(R.string.preference_autoDelete_key));
		autoDeletePref.setSummaryOn(getString(R.string.automatic));
		autoDeletePref.setSummaryOff(getString(R.string.manual));
			
		// Auto delete also defaults to checked (automatic) when unset.
		boolean autoDelete = SmartMuteApplication.getPreferenceCheckBoxStatus(getString(R.string.preference_autoDelete_key),true);
		if ( autoDelete == true){
			autoDeletePref.setChecked(true);
		}
		else {
			autoDeletePref.setChecked(false);
		}
		PrefMuteEventsCat.addPreference(autoDeletePref);
		
		// Read outside the license branch, so onDestroy has a baseline even when the sync list is
		// not shown.
		origSyncMode = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_calendarSyncMode_key, R.array.calendarSyncChoice,SmartMuteApplication.SYNC_BUSY);
		
		// The license is detected by checking for an installed package with this name; without it
		// the whole calendar sync category is left out.
		if(application.licenseInstalled("com.normera.muteProPremiumLicense") == true){
			// Preference Calendar Sync category
			PreferenceCategory PrefCalendarSyncCat = new PreferenceCategory(this);
			PrefCalendarSyncCat.setTitle(R.string.preferenceCalendarCategoryTitle);
			root.addPreference(PrefCalendarSyncCat);
			
			// List for CalendarSyncMode preference
			ListPreference calendarSyncModePref = new ListPreference(this);
			calendarSyncModePref.setEntries(R.array.calendarSyncChoice);
			calendarSyncModePref.setEntryValues(R.array.calendarSyncChoice);
			calendarSyncModePref.setDialogTitle(R.string.preferenceCalendarSyncModeDialogTitle);
			calendarSyncModePref.setKey(getString(R.string.preference_calendarSyncMode_key));
			calendarSyncModePref.setTitle(R.string.preferenceCalendarSyncModeTitle);
			
			
			// calendarSyncChoiceSummary runs parallel to calendarSyncChoice, so one index selects
			// both the entry and its longer summary.
			String []calendarSyncSummary = getResources().getStringArray(R.array.calendarSyncChoiceSummary);
			
			summary = calendarSyncSummary[origSyncMode];
			calendarSyncModePref.setSummary(summary);
			calendarSyncModePref.setValueIndex(origSyncMode);
			PrefCalendarSyncCat.addPreference(calendarSyncModePref);
			
			// The license is checked again on every click; if it is missing, the user sees a
			// toast. The listener returns the result of that check.
			calendarSyncModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean verified = false;
					verified = application.licenseInstalled("com.normera.muteProPremiumLicense");
					if(verified == false){
						Toast.makeText(mContext, getString(R.string.premiumFeature), Toast.LENGTH_LONG).show();	
					}
					return verified;
				}
			});

			// Accepts a change only if the license is still installed and the new string differs
			// from the stored one. Returning false keeps the old value stored, so onDestroy sees
			// no change.
			calendarSyncModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					boolean modified = false;
					boolean verified = false;
					verified = application.licenseInstalled("com.normera.muteProPremiumLicense");
					if(verified == true){
						String[] calendarSyncModePref =getResources().getStringArray(R.array.calendarSyncChoice);
						String value = (String)newValue;
						// The listener runs before the new value is saved, so this position is
						// still the previously stored choice.
						int position = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_calendarSyncMode_key, R.array.calendarSyncChoice,SmartMuteApplication.SYNC_BUSY);
						if(!value.equals(calendarSyncModePref[position])){
							String[] calendarSyncModeSummary = getResources().getStringArray(R.array.calendarSyncChoiceSummary);
							int cnt=0;
							// Linear search for the new value's position. For example, with three
							// choices and the user picking the third, cnt stops at 2 and summary
							// entry 2 is shown.
							for (cnt = 0; cnt < calendarSyncModePref.length; cnt++) {
								if (calendarSyncModePref[cnt].equals(value)){
									break;
								}
							}
							preference.setSummary(calendarSyncModeSummary[cnt]);
							modified = true;
						}
					}
					return modified;
				}
			});
		}

		// Preference Calendar Import category
		PreferenceCategory PrefCalendarCat = new PreferenceCategory(this);
		PrefCalendarCat.setTitle(R.string.preferenceCalendarImportCategoryTitle);
		root.addPreference(PrefCalendarCat);

		// sub screen listing the calendars
		PreferenceScreen calendarPref = getPreferenceManager().createPreferenceScreen(this);
		calendarPref.setKey(getString(R.string.preference_calendarImport_key));
		calendarPref.setTitle(R.string.preferenceCalendarTitle);
		calendarPref.setSummary(R.string.preferenceCalendarSummary);
		PrefCalendarCat.addPreference(calendarPref);
		// The list is fetched again on every build and kept on the application object, where the
		// click listener below reads it.
		application.mCalendarList = SmartMuteApplication.getCalendarProviders(mContext,SmartMuteApplication.GET_CALENDAR_PRODIVIDERS);
		
		// With no calendars, a toast appears at once and the nested screen stays empty.
		if(application.mCalendarList.size() == 0){
			
			Toast.makeText(this, getString(R.string.noCalendarAccounts), Toast.LENGTH_LONG).show();
			
		}
		
		else {
			for(int calendar = 0;calendar < application.mCalendarList.size();calendar++){
				
				HashMap<String,Object> map = application.mCalendarList.get(calendar);
				String id = (String)map.get("Calendar_ID");
				String display_name = (String)map.get("Calendar_Display_Name");

				// List of checkBoxes for each calendar
				CheckBoxPreference calendarCheckBoxPref = new CheckBoxPreference(this);
				// The calendar ID is the preference key, so each calendar's import flag is stored
				// under its own ID.
				calendarCheckBoxPref.setKey(id);
				calendarCheckBoxPref.setTitle(display_name);
				calendarCheckBoxPref.setSummaryOn(getString(R.string.preferenceCalendarCheckBoxOnSummary));
				calendarCheckBoxPref.setSummaryOff(getString(R.string.preferenceCalendarCheckBoxOffSummary));
				
				// An unseen calendar defaults to imported.
				boolean importEvent = SmartMuteApplication.getPreferenceCheckBoxStatus(id,true);
				if ( importEvent == true){
					calendarCheckBoxPref.setChecked(true);
				}
				else {
					calendarCheckBoxPref.setChecked(false);
				}
				calendarPref.addPreference(calendarCheckBoxPref);
			}
		}
		
		// Returns false so the click is not consumed and the default handling still opens the
		// nested screen; it only repeats the toast when the list is empty.
		calendarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(application.mCalendarList.size() == 0){						
					Toast.makeText(mContext, getString(R.string.noCalendarAccounts), Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
		
		// List of number of years to import event
		ListPreference displayEventsInYearPref = new ListPreference(this);
		displayEventsInYearPref.setEntries(R.array.displayEventsInYearChoice);
		displayEventsInYearPref.setEntryValues(R.array.displayEventsInYearChoice);
		displayEventsInYearPref.setDialogTitle(R.string.preferenceDisplayEventsInYearDialogTitle);
		displayEventsInYearPref.setKey(getString(R.string.preference_displayEventsInYears_key));
		displayEventsInYearPref.setTitle(R.string.preferenceDisplayEventsInYearTitle);
		
		
		String []displayYearsummary = getResources().getStringArray(R.array.displayEventsInYearChoice);
		int displayEventsInYear = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_displayEventsInYears_key, R.array.displayEventsInYearChoice,SmartMuteApplication.DISPLAY_EVENTS_IN_YEAR_1);
		
		// Here the summary is the entry text itself, taken from the same array at the stored
		// index.
		summary = displayYearsummary[displayEventsInYear];
		displayEventsInYearPref.setSummary(summary);
		displayEventsInYearPref.setValueIndex(displayEventsInYear);
		PrefCalendarCat.addPreference(displayEventsInYearPref);
		
		// checkbox for import all day events preference
		CheckBoxPreference includeAllDayCheckBoxPref = new CheckBoxPreference(this);
		includeAllDayCheckBoxPref.setTitle(R.string.preferenceCalendarImportAllDayCheckBoxTitle);
		includeAllDayCheckBoxPref.setKey(getString(R.string.preference_allDayEventImport_key));
		includeAllDayCheckBoxPref.setSummaryOn(getString(R.string.preferenceCalendarAllDayEventCheckBoxOnSummary));
		includeAllDayCheckBoxPref.setSummaryOff(getString(R.string.disable));
			
		// Unlike the other checkboxes, all-day import defaults to unchecked.
		boolean includeAllDayEvents = SmartMuteApplication.getPreferenceCheckBoxStatus(getString(R.string.preference_allDayEventImport_key),false);
		if ( includeAllDayEvents == true){
			includeAllDayCheckBoxPref.setChecked(true);
		}
		else {
			includeAllDayCheckBoxPref.setChecked(false);
		}
		PrefCalendarCat.addPreference(includeAllDayCheckBoxPref);

		PreferenceCategory PrefLocation = new PreferenceCategory(this);
		PrefLocation.setTitle(R.string.preferenceLocationCategoryTitle);
		root.addPreference(PrefLocation);

		// List of sort order for locations
		ListPreference locationSortOrderPref = new ListPreference(this);
		locationSortOrderPref.setEntries(R.array.locationSortOrderChoice);
		locationSortOrderPref.setEntryValues(R.array.locationSortOrderChoice);
		locationSortOrderPref.setDialogTitle(R.string.preferenceSortOrderTitle);
		locationSortOrderPref.setKey(getString(R.string.preference_location_sort_order_key));
		locationSortOrderPref.setTitle(R.string.preferenceSortOrderTitle);
		
		
		// sortOrder is reused for the location list, with its own key, array and default.
		sortOrder = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_location_sort_order_key, R.array.locationSortOrderChoice,SmartMuteApplication.SORT_BY_LOCATION_CREATE_DATE);
		switch(sortOrder){
			case SmartMuteApplication.SORT_BY_LOCATION_CREATE_DATE:
				summary = getString(R.string.preferenceLocationSortOrderbyCreateDateSummary);
				break;
			case SmartMuteApplication.SORT_BY_LOCATION_NAME:
				summary = getString(R.string.preferenceLocationSortOrderbyEventNameSummary);
				break;
		}
		locationSortOrderPref.setSummary(summary);
		locationSortOrderPref.setValueIndex(sortOrder);
		PrefLocation.addPreference(locationSortOrderPref);
		
		// List of Gps radius 
		ListPreference gpsRadius = new ListPreference(this);
		gpsRadius.setEntries(R.array.geoFenceRadiusChoice);
		gpsRadius.setEntryValues(R.array.geoFenceRadiusChoice);
		gpsRadius.setDialogTitle(R.string.preferenceDefaultRadiusTitle);
		gpsRadius.setKey(getString(R.string.preferenceDefaultRadiusKey));
		gpsRadius.setTitle(R.string.preferenceDefaultRadiusTitle);
		
		
		String []defaultRadiusSummary = getResources().getStringArray(R.array.geoFenceRadiusChoice);
		int radiusPosition = SmartMuteApplication.getPreferenceValue(mContext, R.string.preferenceDefaultRadiusKey,	R.array.geoFenceRadiusChoice,SmartMuteApplication.DEFAULT_GPS_RADIUS_PREF_POSITION);
		// As with the years list, the radius summary is the entry string at the stored position.
		summary = defaultRadiusSummary[radiusPosition];
		
		gpsRadius.setSummary(summary);
		gpsRadius.setValueIndex(radiusPosition);
		
		PrefLocation.addPreference(gpsRadius);
		
		//*********** change listeners ***************//
		sortOrderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				boolean modified = false;
				
				String[] sortModePref =getResources().getStringArray(R.array.sortOrderChoice);
				String value = (String)newValue;
				
				int position = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_sort_order_key,	R.array.sortOrderChoice,SmartMuteApplication.SORT_BY_MUTE_EVENT_TIME);
				
				// Picking the already-stored entry returns false, so nothing is written and the
				// summary stays as it is.
				if(!value.equals(sortModePref[position])){
					String summary = "";
					if(value.equals(sortModePref[1]))
						summary = getString(R.string.preferenceSortOrderbyCreateDateSummary);
					else if(value.equals(sortModePref[0])){
						summary = getString(R.string.preferenceSortOrderbyEventTimeSummary);
					}
					else if(value.equals(sortModePref[2])){
						summary = getString(R.string.preferenceSortOrderbyEventNameSummary);
					}
					preference.setSummary(summary);
					modified = true;
				}
				return modified;
			}
		});
		
		
		// The summary becomes the chosen entry string, matching how onCreate's mode summary is
		// taken from the same array.
		muteModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				boolean modified = false;
				
				
				String[] phoneModePref =getResources().getStringArray(R.array.phoneModeChoice);
				String value = (String)newValue;
				
				int position = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_muteMode_key,	R.array.phoneModeChoice,SmartMuteApplication.VIBRATE_MODE);
				if(!value.equals(phoneModePref[position])){
					modified = true;
					preference.setSummary(value);
				}
				return modified;
			}
		});
		
	

		// Same pattern: the change is accepted only if it differs from the stored value, and the
		// summary is set to the chosen entry text.
		displayEventsInYearPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				boolean modified = false;
				
				
				String[] presentEventsInYears =getResources().getStringArray(R.array.displayEventsInYearChoice);
				String value = (String)newValue;
				
				int position = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_displayEventsInYears_key,	R.array.displayEventsInYearChoice,SmartMuteApplication.DISPLAY_EVENTS_IN_YEAR_1);
				if(!value.equals(presentEventsInYears[position])){
					modified = true;
					preference.setSummary(value);
				}
				return modified;
			}
		});
		
		
		
		// Every toggle is accepted; summaryOn and summaryOff already switch the text, so no
		// summary is set here.
		includeAllDayCheckBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				return true;
			}
		});

		// Maps position 0 to the create-date summary and position 1 to the name summary.
		locationSortOrderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				boolean modified = false;
				
				String[] locationSortModePref =getResources().getStringArray(R.array.locationSortOrderChoice);
				String value = (String)newValue;
				
				int position = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_location_sort_order_key,	R.array.locationSortOrderChoice,SmartMuteApplication.SORT_BY_LOCATION_CREATE_DATE);
				
				if(!value.equals(locationSortModePref[position])){
					String summary = "";
					if(value.equals(locationSortModePref[0]))
						summary = getString(R.string.preferenceLocationSortOrderbyCreateDateSummary);
					else if(value.equals(locationSortModePref[1])){
						summary = getString(R.string.preferenceLocationSortOrderbyEventNameSummary);
					}
					preference.setSummary(summary);
					modified = true;
				}
				return modified;
			}
		});
		
		// Accepts only a radius different from the stored one and shows the new radius string as
		// the summary.
		gpsRadius.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				boolean modified = false;
				
				
				String[] defaultRadiusPref =getResources().getStringArray(R.array.geoFenceRadiusChoice);
				String value = (String)newValue;
				
				int radiusSelected = SmartMuteApplication.getPreferenceValue(mContext, R.string.preferenceDefaultRadiusKey,	R.array.geoFenceRadiusChoice,SmartMuteApplication.DEFAULT_GPS_RADIUS_PREF_POSITION);
				if(!value.equals(defaultRadiusPref[radiusSelected])){
					modified = true;
					preference.setSummary(value);
				}
				else {
					modified = false;
				}
				return modified;
			}
		});
		
		// The caller installs this tree with setPreferenceScreen.
		return root;
	}
	
	/*
	 * Restarts the activity, passing the saved state along in the intent.
	 */
	 private void restart(){
		   // A fresh bundle is filled by onSaveInstanceState, so the new instance receives the
		   // same state a configuration change would pass.
		   Bundle temp_bundle = new Bundle();
		   onSaveInstanceState(temp_bundle);
		   // The bundle travels under the "bundle" extra; onCreate uses it only when the new
		   // instance's own savedInstanceState is null.
		   Intent intent = new Intent(this, getClass());
		   intent.putExtra("bundle", temp_bundle);
		   startActivity(intent);
		   // Finishing after startActivity closes this instance, so its onDestroy still runs the
		   // calendar sync check.
		   finish();
	
	 } 
	
}

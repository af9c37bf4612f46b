/*
 * Loads one stored mute event by its row ID, shows it in an edit form, and writes the edited
 * values back, or deletes the row, through the application's SmartMuteData and alarm helpers.
 * onCreate reads the row once into fields, fills the widgets and wires the listeners. Each picker,
 * spinner and checkbox listener then updates those fields, and the save listener reads them,
 * validates them, updates the row and either reschedules the alarm or records the next trigger.
 * Start and end are held twice: as Calendars in the event's time zone and as
 * year/month/day/hour/minute ints that seed the picker dialogs, so each change must keep both in
 * step. Events whose availability status is not AVAILABILITY_NO_STATUS come from a calendar, and
 * their time controls are locked.
 */
package com.normera.mutepro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SmartMuteEditActivity extends AppCompatActivity implements View.OnClickListener{
	
	/**
	 * User action codes given to DeleteAlertDialogOnClickListener, so one listener class can serve
	 * both the OK and the Cancel button of the delete dialog.
	 */
	private static final int CANCEL = 0;
	private static final int OK = 1;
	
    static final String TAG = "SmartMuteEditActivity";

    //Date time picker
	static final int START_TIME_SET_DATE_DIALOG_ID = 0;
	/**
	 * These dialog IDs, from START_TIME_SET_DATE_DIALOG_ID through DIALOG_YES_NO_MESSAGE, are
	 * passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so each one must
	 * stay distinct.
	 */
	static final int START_TIME_SET_TIME_DIALOG_ID = 1;
	static final int END_TIME_SET_DATE_DIALOG_ID = 2;
	static final int END_TIME_SET_TIME_DIALOG_ID = 3;
	static final int REPEAT_EVENT_UNTIL_DATE_DIALOG_ID = 4;
	static final int DIALOG_YES_NO_MESSAGE = 5;

	//Mute event parameters
	private String mTitle = null;
	private String mDescription = null;
	/**
	 * Database row being edited, read from the launching intent; the save listener keeps its own
	 * copy, taken at construction.
	 */
	private int rowID;
	/**
	 * True when the start is at midnight and the span equals MILLISECONDS_4_DAY; any manual change
	 * to the start time, end date or end time clears it.
	 */
	private boolean mAllDay;
	private int mRingerMode;
	/**
	 * Repeat mode, used directly as the position in the repeat spinner, so the order of the
	 * entries from repeatStringArray has to match the SmartMuteApplication repeat constants.
	 */
	private int mRepeat;
	private int mSmartMuteOnStatus;
	private String mCalendarName;
	/**
	 * Read from the reserve_1 column; any value other than AVAILABILITY_NO_STATUS locks the date,
	 * time, zone and repeat controls.
	 */
	private int mAvailabilityStatus;

	//Date Time
	private Calendar mStartTime;
	private Calendar mEndTime;
	/**
	 * Snapshot of the current moment in the event zone, taken once in onCreate; it is the earliest
	 * accepted repeat-until date and the base year for the default one.
	 */
	private Calendar mCurrentTime;

	private Calendar startTimeArchive;
	private Calendar endTimeArchive;
	
	private String mTimezone;
	private TimeZone mTZ;
	/**
	 * Null means the event has no repeat-until date; it is written to the row as 0 and read back
	 * from 0 as null.
	 */
	private Calendar mRepeatUntilDate;
	private int repeatModeArchive;
	private CheckBox mAllDayCheckBox;
	/**
	 * Read from the row and passed unchanged to alarmManager and SmartMuteData; no control in this
	 * form edits it.
	 */
	private String mRRule;
    private Spinner mRepeatSpinner;
    private ArrayAdapter<CharSequence> mRepeatAdapter;
    private TextView mRepeatUntilText;
    /**
     * Zone IDs in spinner order, so a spinner position indexes this list directly.
     */
    private ArrayList<String> TZlist;


    //Buttons
    private Button mStartDateButton, mEndDateButton, mStartTimeButton, mEndTimeButton;
    
    //Date and time values shown in the pickers
    private int mStartTimeYear, mStartTimeMonth, mStartTimeDay, mStartTimeHour, mStartTimeMinute;
	/**
	 * Together with the start ints above, these mirror the Calendar fields and seed the picker
	 * dialogs; months are zero-based, as both Calendar and DatePicker expect.
	 */
	private int mEndTimeYear, mEndTimeMonth, mEndTimeDay, mEndTimeHour, mEndTimeMinute;
	private int mEventRepeatUntilYear, mEventRepeatUntilMonth, mEventRepeatUntilDay;
	
	/**
	 * Widths passed to SmartMuteApplication.Center when the date and time button labels are built.
	 */
	private final int DATE_BUTTON_TEXT_SIZE = 24, TIME_BUTTON_TEXT_SIZE = 9;
	
	//Application class
	SmartMuteApplication application;
	Context mContext;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        //Apply the application theme
		application = (SmartMuteApplication)getApplication();
		mContext = this;
		// The theme is applied before super.onCreate and setContentView, so the inflated layout is
		// built with it.
		application.setApplicationTheme(mContext);

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.suremute_edit);

		setTitle(getString(R.string.editActivityTitle));

		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}

		Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the extra is absent, so a launch without it queries row 0.
        rowID = extras.getInt("com.normera.mutepro.edit_row_id");

		//Event parameters
		Cursor cursor = application.smartMuteData.query(rowID);
		// Every column is copied into fields here; the cursor is closed only at the end of
		// onCreate, after the last read.
		mTitle = cursor.getString(cursor.getColumnIndex("event_name"));
		EditText eventNamebox = (EditText)findViewById(R.id.editTextEventNameEditActivity);
		eventNamebox.setText(mTitle);

		mDescription = cursor.getString(cursor.getColumnIndex("description"));
		EditText descriptionBox = (EditText)findViewById(R.id.editTextDescriptionEditActivity);
		descriptionBox.setText(mDescription);

		mTimezone = cursor.getString(cursor.getColumnIndex("timezone"));
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so such an event is
		// shown and rescheduled in GMT.
		mTZ = TimeZone.getTimeZone(mTimezone);
		mStartTime = Calendar.getInstance(mTZ);

		long startTimeDateMillis = cursor.getLong(cursor.getColumnIndex("start_time"));
		mStartTime.setTimeInMillis(startTimeDateMillis);
		// setTime(getTime()) makes the Calendar recompute all its fields from the instant, so
		// later get calls and clones see consistent values; the same idiom follows each set call
		// in this class.
		mStartTime.setTime(mStartTime.getTime());
		startTimeArchive = (Calendar)mStartTime.clone();
		mEndTime = startTimeArchive;
		
		long endTimeDateMillis = cursor.getLong(cursor.getColumnIndex("end_time"));
		mEndTime.setTimeInMillis(endTimeDateMillis);
		mEndTime.setTime(mEndTime.getTime());
		endTimeArchive = (Calendar)mEndTime.clone();
		mCurrentTime = Calendar.getInstance(mTZ);
		
		mRRule = cursor.getString(cursor.getColumnIndex("event_rrule"));

		mRingerMode = cursor.getInt(cursor.getColumnIndex("ringerMode"));

		mRepeat = cursor.getInt(cursor.getColumnIndex("repeat_mode"));
		repeatModeArchive = mRepeat;

        mSmartMuteOnStatus = cursor.getInt(cursor.getColumnIndex("active"));

        mCalendarName = cursor.getString(cursor.getColumnIndex("calendar_source"));
        mAvailabilityStatus = cursor.getInt(cursor.getColumnIndex("reserve_1"));

        //Date Time Parameters
        mStartTimeYear = mStartTime.get(Calendar.YEAR);
        // The picker seeds are read from the Calendars, so they show wall-clock values in the
        // event's zone, not in the device zone.
        mStartTimeMonth = mStartTime.get(Calendar.MONTH);
        mStartTimeDay = mStartTime.get(Calendar.DAY_OF_MONTH);
        mStartTimeHour = mStartTime.get(Calendar.HOUR_OF_DAY);
        mStartTimeMinute = mStartTime.get(Calendar.MINUTE);

        mEndTimeYear = mEndTime.get(Calendar.YEAR);
        mEndTimeMonth = mEndTime.get(Calendar.MONTH);
        mEndTimeDay = mEndTime.get(Calendar.DAY_OF_MONTH);
        mEndTimeHour = mEndTime.get(Calendar.HOUR_OF_DAY);
        mEndTimeMinute = mEndTime.get(Calendar.MINUTE);

        // For example, a start at 00:00 with an end exactly MILLISECONDS_4_DAY later is loaded as
        // all-day, while the same start with an end one minute earlier is not.
        if((mStartTimeHour == 0) && (mStartTimeMinute == 0) &&
        		((endTimeDateMillis - startTimeDateMillis) == SmartMuteApplication.MILLISECONDS_4_DAY))
        	mAllDay = true;
        else
        	mAllDay = false;

        //Set the repeat until date
        long repeatUntilDateMillis = cursor.getLong(cursor.getColumnIndex("repeat_until"));

    	// A stored 0 means no repeat-until date.
    	if(repeatUntilDateMillis != 0){
    		// Cloning the end keeps its zone and fields before the stored instant replaces the
    		// time.
    		mRepeatUntilDate = (Calendar)mEndTime.clone();
            mRepeatUntilDate.setTimeInMillis(repeatUntilDateMillis);
    		mEventRepeatUntilYear = mRepeatUntilDate.get(Calendar.YEAR);
    		mEventRepeatUntilMonth = mRepeatUntilDate.get(Calendar.MONTH);
            mEventRepeatUntilDay = mRepeatUntilDate.get(Calendar.DAY_OF_MONTH);
    	}else{
    		mRepeatUntilDate = null;
    		// With no stored date the picker is still seeded: for an end on day 5 of month M and a
    		// current year Y it opens on day 5 of M in year Y+3, while mRepeatUntilDate stays null
    		// until a date is picked or a repeat mode is chosen.
    		mEventRepeatUntilYear = mCurrentTime.get(Calendar.YEAR)+3;
    		mEventRepeatUntilMonth = mEndTimeMonth;
    		mEventRepeatUntilDay = mEndTimeDay;
    	}
        
    	//Set dates and times on respective buttons
        SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
        SmartMuteApplication.mSdfTime.setTimeZone(mTZ);

		mStartDateButton = (Button)findViewById(R.id.buttonEditActivityStartDate);
        mStartDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mStartTime.getTimeInMillis())), DATE_BUTTON_TEXT_SIZE));

		mEndDateButton = (Button)findViewById(R.id.buttonEditActivityEndDate);
        mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mEndTime.getTimeInMillis())), DATE_BUTTON_TEXT_SIZE));

		mStartTimeButton = (Button)findViewById(R.id.buttonEditActivityStartTime);
        mStartTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(new Date(mStartTime.getTimeInMillis())), TIME_BUTTON_TEXT_SIZE));

		mEndTimeButton = (Button)findViewById(R.id.buttonEditActivityEndTime);
        mEndTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(new Date(mEndTime.getTimeInMillis())), TIME_BUTTON_TEXT_SIZE));

        //Set on click listeners
        final String calendarMessage = (String)getText(R.string.eventFromCalendar);
        // All four date and time buttons use the same guard: for a calendar-sourced event they
        // only show calendarMessage and never open a picker.
        mStartDateButton.setOnClickListener(new Button.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            if(mAvailabilityStatus != SmartMuteApplication.AVAILABILITY_NO_STATUS)
	                Toast.makeText(SmartMuteEditActivity.this, calendarMessage, Toast.LENGTH_LONG).show();
	            else
                    showDialog(START_TIME_SET_DATE_DIALOG_ID);
	        }
	    });

        mStartTimeButton.setOnClickListener(new Button.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            if(mAvailabilityStatus != SmartMuteApplication.AVAILABILITY_NO_STATUS)
	                Toast.makeText(SmartMuteEditActivity.this, calendarMessage, Toast.LENGTH_LONG).show();
	            else
	    	        showDialog(START_TIME_SET_TIME_DIALOG_ID);
           }
        });

        mEndDateButton.setOnClickListener(new Button.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	    	    if(mAvailabilityStatus != SmartMuteApplication.AVAILABILITY_NO_STATUS)
	                Toast.makeText(SmartMuteEditActivity.this, calendarMessage, Toast.LENGTH_LONG).show();
	    	    else
                    showDialog(END_TIME_SET_DATE_DIALOG_ID);
	        }
	    });

        mEndTimeButton.setOnClickListener(new Button.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            if(mAvailabilityStatus != SmartMuteApplication.AVAILABILITY_NO_STATUS)
	                Toast.makeText(SmartMuteEditActivity.this, calendarMessage, Toast.LENGTH_LONG).show();
	            else
	    	        showDialog(END_TIME_SET_TIME_DIALOG_ID);
	        }
	    });

        //Time Zone selection spinner
		final Spinner TZone = (Spinner)findViewById(R.id.spinnerTimeZoneEditActivity);
     	// Adapter for the zone spinner, filled from TZlist below.
     	ArrayAdapter<CharSequence> TZAdapter = new ArrayAdapter<CharSequence>(SmartMuteEditActivity.this, android.R.layout.simple_spinner_item);
     	TZAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

     	String[] TZ = TimeZone.getAvailableIDs();
     	TZlist = new ArrayList<String>();
        // Each available ID is added once, as the ID that TimeZone reports for it, so the spinner
        // has no repeated entries.
        for(int i=0; i<TZ.length; i++){
        	if(TZlist.contains(TimeZone.getTimeZone(TZ[i]).getID()) == false)
                TZlist.add(TimeZone.getTimeZone(TZ[i]).getID());
        }

         for (int i = 0; i < TZlist.size(); i++) {
            TZAdapter.add(TZlist.get(i));
        }
        TZone.setAdapter(TZAdapter);


        // Selects the position whose ID equals the stored zone; if none matches, the spinner keeps
        // its default first entry.
        for(int i=0; i< TZlist.size() ; i++){
            if(TZlist.get(i).equals(mTimezone)){
            	TZone.setSelection(i);
            }
        }
        
        TZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position,
        			long id) {
        		// The equals check turns a callback for the zone that is already in use, such as
        		// the one for the initial selection, into a no-op.
        		String targetTimeZone = TZlist.get(position);
        		if(!mTimezone.equals(targetTimeZone)){
        			mTimezone = targetTimeZone;
        			mTZ = TimeZone.getTimeZone(mTimezone);
        			
        			// Both Calendars are rebuilt in the new zone from the same wall-clock ints, so
        			// the shown times stay the same while the instants move: 09:00 in the old zone
        			// becomes 09:00 in the new one, earlier or later by the difference between the
        			// two offsets. The buttons are not redrawn here because the wall-clock values
        			// they show do not change.
        			mStartTime = Calendar.getInstance(mTZ);
        				mStartTime.set(Calendar.HOUR_OF_DAY, mStartTimeHour);
        				mStartTime.set(Calendar.MINUTE, mStartTimeMinute);
        				mStartTime.set(Calendar.SECOND, 0);
        				mStartTime.set(Calendar.DAY_OF_MONTH, mStartTimeDay);
        				mStartTime.set(Calendar.MONTH, mStartTimeMonth);
        				mStartTime.set(Calendar.YEAR, mStartTimeYear);
        				mStartTime.setTimeZone(mTZ);
        				mStartTime.setTime(mStartTime.getTime());
        				
        			mEndTime = Calendar.getInstance(mTZ);
        				mEndTime.set(Calendar.HOUR_OF_DAY, mEndTimeHour);
        				mEndTime.set(Calendar.MINUTE, mEndTimeMinute);
        				mEndTime.set(Calendar.SECOND, 0);
        				mEndTime.set(Calendar.DAY_OF_MONTH, mEndTimeDay);
        				mEndTime.set(Calendar.MONTH, mEndTimeMonth);
        				mEndTime.set(Calendar.YEAR, mEndTimeYear);
        				mEndTime.setTimeZone(mTZ);
        				mEndTime.setTime(mEndTime.getTime());
        		}
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
        	}
        });
        
        //All day check box
        mAllDayCheckBox = (CheckBox)findViewById(R.id.checkBoxEditAllDay);
        // The state is set before the listener is attached, so loading a stored all-day event does
        // not re-run setAllDayDateAndTimePickers.
        mAllDayCheckBox.setChecked(mAllDay);
        mAllDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    		@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Checking the box snaps the event to midnight plus MILLISECONDS_4_DAY; unchecking
               // only clears the flag and leaves the times as they are.
               if(isChecked){
            	   setAllDayDateAndTimePickers();
            	   mAllDay = true;
               }else{
            	   mAllDay = false;
        	   }
            }
        });
        
        //Repeat method
        mRepeatAdapter = new ArrayAdapter<CharSequence>(SmartMuteEditActivity.this, android.R.layout.simple_spinner_item);
        mRepeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The repeat labels are built from mStartTime, which is why the start date listener
        // rebuilds this adapter when the date changes.
        ArrayList<String> repeatChoiceEditFinal = application.repeatStringArray(mStartTime);
        
        for(int i=0; i<repeatChoiceEditFinal.size(); i++)
        	mRepeatAdapter.add(repeatChoiceEditFinal.get(i));

        mRepeatSpinner = (Spinner)findViewById(R.id.spinnerRepeatEditActivity);
        mRepeatSpinner.setAdapter(mRepeatAdapter);
        // The position is the stored repeat_mode value itself.
        mRepeatSpinner.setSelection(mRepeat);
        mRepeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos,
        			long id) {
        		// Choosing no repeat drops the until date, resets the picker seed to the
        		// three-years-ahead default used in onCreate and disables the until text.
        		if(pos == SmartMuteApplication.ONE_TIME_EVENT){//user select no repeat option, clear the repeat until date
        			
        			mRepeatUntilDate = null;
        			mRepeatUntilText.setText("");
                    mEventRepeatUntilYear = mCurrentTime.get(Calendar.YEAR)+3;
                    mEventRepeatUntilMonth = mEndTimeMonth;
                    mEventRepeatUntilDay = mEndTimeDay;
                    mRepeat = pos;
        			mRepeatUntilText.setEnabled(false);
        		}else{
                    //Selected repeat option is not No repeat
        			//For repeat options 1 and 2 the event duration must not exceed 24 hrs,
        			//		otherwise show a message and restore the previous selection
        			if(pos==SmartMuteApplication.DAILY || pos==SmartMuteApplication.EVERY_WEEKDAY)
        				if(Math.abs(mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis())
                                > SmartMuteApplication.MILLISECONDS_4_DAY){
        					// The spinner goes back to the last accepted mode and mRepeat is left
        					// unchanged, so an event longer than MILLISECONDS_4_DAY cannot be
        					// switched to DAILY or EVERY_WEEKDAY.
        					mRepeatSpinner.setSelection(mRepeat);//invalid case, make the selection as previous
        					Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidaEventDuration), Toast.LENGTH_LONG).show();
        					return;
        				}else
        					mRepeatUntilText.setEnabled(true);


                    // The first time a repeat mode is chosen without an until date, a default is
                    // built from a clone of the end: the end's month, day and time of day three
                    // years after the current year, shown with the press-to-change hint.
                    if(mRepeatUntilDate==null){//no repeat until date yet, default to the end date three years from now
                        //Set the repeat until date text
                        mEventRepeatUntilYear = mCurrentTime.get(Calendar.YEAR)+3;
                        mEventRepeatUntilMonth = mEndTimeMonth;
                        mEventRepeatUntilDay = mEndTimeDay;
                        mRepeatUntilDate = (Calendar)mEndTime.clone();
                        mRepeatUntilDate.set(Calendar.YEAR, mEventRepeatUntilYear);
                        mRepeatUntilDate.set(Calendar.MONTH, mEventRepeatUntilMonth);
                        mRepeatUntilDate.set(Calendar.DAY_OF_MONTH, mEventRepeatUntilDay);
                        mRepeatUntilText.setText(getString(R.string.repeatUntilHeading)+
                                SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mRepeatUntilDate.getTimeInMillis()))+getString(R.string.pressToChange));
                    }

                    // The new mode is recorded only after the duration check has passed.
                    mRepeat = pos;
        			mRepeatUntilText.setEnabled(true);
        		}
        	}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        // Initial text: a stored until date is shown without the press-to-change hint, a repeating
        // event with no until date shows a blank line, and a one-time event keeps the layout's own
        // text.
        mRepeatUntilText = (TextView)findViewById(R.id.textViewRepeatUntilEditActivity);
        if(mRepeatUntilDate != null)
        	mRepeatUntilText.setText(getString(R.string.repeatUntilHeading)+
                    SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mRepeatUntilDate.getTimeInMillis())));
        else if(mRepeat!=SmartMuteApplication.ONE_TIME_EVENT)
        	mRepeatUntilText.setText("");
        
        // Opens the until-date picker, behind the same calendar-source guard as the date and time
        // buttons.
        mRepeatUntilText.setOnClickListener(new TextView.OnClickListener(){
			@Override
			public void onClick(View view) {
                if(mAvailabilityStatus != SmartMuteApplication.AVAILABILITY_NO_STATUS)
                    Toast.makeText(SmartMuteEditActivity.this, calendarMessage, Toast.LENGTH_LONG).show();
				else
					showDialog(REPEAT_EVENT_UNTIL_DATE_DIALOG_ID);
			}
        });
        
        //Phone Ringer and Vibrator Mode selection spinner
        Spinner phoneRingerModeSpinner = (Spinner)findViewById(R.id.spinnerPhoneModeEditActivity);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		SmartMuteEditActivity.this, R.array.phoneModeChoice, android.R.layout.simple_spinner_item);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneRingerModeSpinner.setAdapter(adapter);
        // The ringer spinner position is the stored ringerMode value, an index into the
        // phoneModeChoice array.
        phoneRingerModeSpinner.setSelection(mRingerMode);
        phoneRingerModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored as the raw position; it is written back unchanged on save.
				mRingerMode = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        //SMART MUTE ON/OFF Check-box set selection accordingly
        CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxOnStatusEditActivity);
        // The checkbox mirrors the active column, and its listener writes back only the
        // SMART_MUTE_ON or SMART_MUTE_OFF constants.
        if(mSmartMuteOnStatus == SmartMuteApplication.SMART_MUTE_ON)
        	checkBox.setChecked(true);
        else
        	checkBox.setChecked(false);
        
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    		@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if(isChecked)
            	   mSmartMuteOnStatus = SmartMuteApplication.SMART_MUTE_ON;//mute turn on
               else
            	   mSmartMuteOnStatus = SmartMuteApplication.SMART_MUTE_OFF;//mute turn off
            }
        });

        //Buttons
        Button mCancelActionButton = (Button)findViewById(R.id.buttonCancelEditActivity);
        // Cancel discards the edits: only the save listener writes to the row.
        mCancelActionButton.setText(SmartMuteApplication.Center(getString(R.string.buttonCancel), SmartMuteApplication.ACTIVITY_BUTTON_TEXT_SIZE));
        mCancelActionButton.setOnClickListener(new Button.OnClickListener() {
	        @Override
	        public void onClick(View view) {
		    	finish();
	        }
        });
        
        Button mSaveChangesButton = (Button)findViewById(R.id.buttonSaveEditActivity);
        mSaveChangesButton.setText(SmartMuteApplication.Center(getString(R.string.buttonSave), SmartMuteApplication.ACTIVITY_BUTTON_TEXT_SIZE));
        // The save listener gets the row ID when it is built and uses that copy for every database
        // and alarm call.
        mSaveChangesButton.setOnClickListener(new SmartMuteSaveButtonOnClickListener(rowID));

        //Free up the resources
        cursor.close();
        // SmartMuteData.closeEventRowDB follows the cursor close here, the same pairing the delete
        // dialog uses when it releases its cursor.
        SmartMuteData.closeEventRowDB();

        //Disable the UI if events from calendars is selected
        if(mAvailabilityStatus != SmartMuteApplication.AVAILABILITY_NO_STATUS){
            // The remaining time-related controls are disabled for calendar-sourced events; the
            // date and time buttons and the until text stay enabled but only show a toast.
            mAllDayCheckBox.setEnabled(false);
            TZone.setEnabled(false);
            mRepeatSpinner.setEnabled(false);
        }
	}

	/**
	 * Called by the legacy managed-dialog mechanism the first time an ID is shown; the dialog is
	 * then kept and reused, so current values are pushed in onPrepareDialog, not here.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		AlertDialog mDialog = null;
		
	    switch (id) {
        case START_TIME_SET_DATE_DIALOG_ID:
		    return new DatePickerDialog(this, mStartDateSetListener, mStartTimeYear, mStartTimeMonth, mStartTimeDay);
        case START_TIME_SET_TIME_DIALOG_ID:
	      	// Passing false for is24HourView shows the time pickers in 12-hour format.
	      	return new TimePickerDialog(this, mStartTimeSetListener, mStartTimeHour, mStartTimeMinute, false);
        case END_TIME_SET_DATE_DIALOG_ID:
		    return new DatePickerDialog(this, mEndDateSetListener, mEndTimeYear, mEndTimeMonth, mEndTimeDay);
        case END_TIME_SET_TIME_DIALOG_ID:
	      	return new TimePickerDialog(this, mEndTimeSetListener, mEndTimeHour, mEndTimeMinute, false);
        case REPEAT_EVENT_UNTIL_DATE_DIALOG_ID:
            return new DatePickerDialog(this, mRepeatEventUntilDateSetListener, mEventRepeatUntilYear, mEventRepeatUntilMonth, mEventRepeatUntilDay);
        case DIALOG_YES_NO_MESSAGE:
        	// The fixed "Delete" title is replaced in onPrepareDialog by a title that contains the
        	// event name.
        	mDialog = new AlertDialog.Builder(SmartMuteEditActivity.this).setTitle("Delete")
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setPositiveButton(R.string.buttonDialogOKTitle, new DeleteAlertDialogOnClickListener(mContext, OK))
                    .setNegativeButton(R.string.buttonCancel, new DeleteAlertDialogOnClickListener(mContext, CANCEL)).create();

            return mDialog;
        }

        // Any other ID gets no dialog.
        return null;
	}
	
	/**
	 * Runs before each showing, so every picker opens on the latest int values, including changes
	 * made by other listeners since the dialog was created.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        	case START_TIME_SET_DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(mStartTimeYear, mStartTimeMonth, mStartTimeDay);
                break;
        	case START_TIME_SET_TIME_DIALOG_ID:
        		((TimePickerDialog) dialog).updateTime(mStartTimeHour, mStartTimeMinute);
        		break;
        	case END_TIME_SET_DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(mEndTimeYear, mEndTimeMonth, mEndTimeDay);
                break;
        	case END_TIME_SET_TIME_DIALOG_ID:
        		((TimePickerDialog) dialog).updateTime(mEndTimeHour, mEndTimeMinute);
        		break;
        	case REPEAT_EVENT_UNTIL_DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(mEventRepeatUntilYear, mEventRepeatUntilMonth, mEventRepeatUntilDay);
            	break;
            case DIALOG_YES_NO_MESSAGE:
                // The name is read from application.selectedEvent, the cursor loaded by the delete
                // menu item; with no cursor the title gets an empty name.
                String muteEventName = "";
                if(application.selectedEvent != null)
                    muteEventName = application.selectedEvent.getString(application.selectedEvent.getColumnIndex("event_name"));

                // Long names are shortened before being formatted into the title.
                if(muteEventName.length() > 35)
                    muteEventName = muteEventName.substring(0, 34);

                String deleteDialogTitle = String.format(getString(R.string.deleteMuteEventDialogTitle), muteEventName);
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setTitle(deleteDialogTitle);
            	break;
        }
    }

	//Start time Date and time listener
    private DatePickerDialog.OnDateSetListener mStartDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

        	// Moves the start to the picked date with its time of day unchanged, then shifts the
        	// end by the same amount so the duration is kept: a 10:00 to 11:30 event moved two
        	// days later ends at 11:30 two days later, still 90 minutes long.
        	@Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
        		//hold the current event duration
        		long event_duration = Math.abs(mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis());
        		// The weekday and day of month before the change decide below whether the current
        		// repeat mode still fits the new date.
        		int dayOfWeekArchive = mStartTime.get(Calendar.DAY_OF_WEEK);
        		int dayOfMonthArchive = mStartTime.get(Calendar.DAY_OF_MONTH);
            	
        		mStartTimeYear = year;
                mStartTimeMonth = monthOfYear;
                mStartTimeDay = dayOfMonth;

                // set(year, month, day) changes only the date fields; the hour and minute stay.
                mStartTime.set(mStartTimeYear, mStartTimeMonth, mStartTimeDay);
                mStartTime.setTime(mStartTime.getTime());
                long startTimeDateMillis = mStartTime.getTimeInMillis();

                //Set end time to start time + event duration
                long endTimeDateMillis = startTimeDateMillis + event_duration;
                // The end is set through millis so it can cross a day boundary, and the end ints
                // are then re-derived from it rather than copied from the picker.
                mEndTime.setTimeInMillis(endTimeDateMillis);
                mEndTime.setTime(mEndTime.getTime());

                mEndTimeYear = mEndTime.get(Calendar.YEAR);
                mEndTimeMonth = mEndTime.get(Calendar.MONTH);
                mEndTimeDay = mEndTime.get(Calendar.DAY_OF_MONTH);
                mEndTimeHour = mEndTime.get(Calendar.HOUR_OF_DAY);
                mEndTimeMinute = mEndTime.get(Calendar.MINUTE);

                SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                mStartDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(startTimeDateMillis)),
                        DATE_BUTTON_TEXT_SIZE));
                mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(endTimeDateMillis)),
                        DATE_BUTTON_TEXT_SIZE));

                // Weekly, two-weekly and monthly-on-a-day modes stay valid only while the new
                // start keeps the same weekday or the same day of month; in that case the spinner
                // is left as it is.
                if(((mRepeat == SmartMuteApplication.ON_WEEKDAY) && (dayOfWeekArchive == mStartTime.get(Calendar.DAY_OF_WEEK))) || //weekly and new start date keeps the day of week
                		
                		((mRepeat == SmartMuteApplication.EVERY_TWO_WEEKS) && (dayOfWeekArchive == mStartTime.get(Calendar.DAY_OF_WEEK))) || //every two weeks and new start date keeps the day of week

                		((mRepeat == SmartMuteApplication.MONTHLY_ON_FIXED_DAY) && (dayOfMonthArchive == mStartTime.get(Calendar.DAY_OF_MONTH))) //monthly on a day and new start date keeps the day of month
                		){
                	//Do nothing with the selections
                } else {//Otherwise update the available repeat selection method and set the selection to current item
                    // Otherwise the labels are rebuilt for the new start date.
                    ArrayList<String> repeatChoice = application.repeatStringArray(mStartTime);
                    
                    mRepeatAdapter.clear();
                    
                        for(int i=0; i< repeatChoice.size(); i++){
                        	mRepeatAdapter.add(repeatChoice.get(i));
                        }

                    //Keep repeat options 1 and 2, otherwise fall back to no repeat
                    if(mRepeat == SmartMuteApplication.DAILY || mRepeat == SmartMuteApplication.EVERY_WEEKDAY){
                    	
                    }else
                    	mRepeat = SmartMuteApplication.ONE_TIME_EVENT; //select no repeat option
                    // DAILY and EVERY_WEEKDAY do not depend on the start date and are kept; any
                    // other mode falls back to ONE_TIME_EVENT.
                    mRepeatSpinner.setSelection(mRepeat);
                }
        	}
        };

    //Start time listener
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
	        // Applies the same duration-keeping shift as the start date listener, but to the time:
	        // with a 90-minute event, setting the start to 23:00 moves the end to 00:30 the next
	        // day, which is why the end date button is redrawn as well.
	        @Override
	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            mStartTimeHour = hourOfDay;
	            mStartTimeMinute = minute;

                //hold the current event duration
                long event_duration = Math.abs(mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis());

                mStartTime.set(Calendar.HOUR_OF_DAY, mStartTimeHour);
	            mStartTime.set(Calendar.MINUTE, mStartTimeMinute);
	            mStartTime.setTime(mStartTime.getTime());
                long startTimeDateMillis = mStartTime.getTimeInMillis();

                //Set end time to start time + event duration
                long endTimeDateMillis = startTimeDateMillis + event_duration;
                mEndTime.setTimeInMillis(endTimeDateMillis);
                mEndTime.setTime(mEndTime.getTime());

                mEndTimeYear = mEndTime.get(Calendar.YEAR);
                mEndTimeMonth = mEndTime.get(Calendar.MONTH);
                mEndTimeDay = mEndTime.get(Calendar.DAY_OF_MONTH);
                mEndTimeHour = mEndTime.get(Calendar.HOUR_OF_DAY);
                mEndTimeMinute = mEndTime.get(Calendar.MINUTE);

	            SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
	            SmartMuteApplication.mSdfTime.setTimeZone(mTZ);

                mStartTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(new Date(startTimeDateMillis)),
                        TIME_BUTTON_TEXT_SIZE));

                Date endTimeDate = new Date(endTimeDateMillis);
                mEndTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(endTimeDate),
                        TIME_BUTTON_TEXT_SIZE));

                mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(endTimeDate), DATE_BUTTON_TEXT_SIZE));

                // A manual time change ends all-day mode; if the box was checked, its listener
                // runs and clears the flag again.
                mAllDay = false;
            	mAllDayCheckBox.setChecked(mAllDay);
	        }
        };
    
    //End time Date and time listener
    private DatePickerDialog.OnDateSetListener mEndDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

        	// Works on a clone, so a rejected date leaves mEndTime and the end ints untouched. It
        	// rejects an end before the start and, for DAILY or EVERY_WEEKDAY, a span above
        	// MILLISECONDS_4_DAY, the same limit the repeat spinner enforces. Unlike the start
        	// listeners, it never moves the start.
        	@Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
        		Calendar endTimeTemp = (Calendar)mEndTime.clone();
        		endTimeTemp.set(year, monthOfYear, dayOfMonth);
        	    	endTimeTemp.setTime(endTimeTemp.getTime());
        		if(endTimeTemp.before(mStartTime))
                    Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidToDateMessage), Toast.LENGTH_LONG).show();
        		else{
        			if((Math.abs(endTimeTemp.getTimeInMillis() - mStartTime.getTimeInMillis()) > SmartMuteApplication.MILLISECONDS_4_DAY)
                            && (mRepeat == SmartMuteApplication.DAILY || mRepeat == SmartMuteApplication.EVERY_WEEKDAY))
        				Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidaEventDuration), Toast.LENGTH_LONG).show();
        			else{
        				mEndTimeYear = year;
                        mEndTimeMonth = monthOfYear;
                        mEndTimeDay = dayOfMonth;
                        mEndTime = (Calendar)endTimeTemp.clone();

                        SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                        mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mEndTime.getTimeInMillis())),
                                DATE_BUTTON_TEXT_SIZE));

            			mAllDay = false;
                    	mAllDayCheckBox.setChecked(mAllDay);
        			}
        		}
        	}
        };

    //End time listener
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // Changing only the time keeps the end's date, so with a start at 22:00 on the same
            // day, picking 01:00 gives an end before the start and is rejected instead of rolling
            // to the next day.
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        		Calendar endTimeTemp = (Calendar)mEndTime.clone();
        		endTimeTemp.set(Calendar.HOUR_OF_DAY, hourOfDay);
        	    	endTimeTemp.set(Calendar.MINUTE, minute);
        	    	endTimeTemp.setTime(endTimeTemp.getTime());
        	    	
        		if(endTimeTemp.before(mStartTime))
                    Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidToDateMessage), Toast.LENGTH_LONG).show();
        		else{
        			if((Math.abs(endTimeTemp.getTimeInMillis() - mStartTime.getTimeInMillis()) > SmartMuteApplication.MILLISECONDS_4_DAY)
                            && (mRepeat == SmartMuteApplication.DAILY || mRepeat == SmartMuteApplication.EVERY_WEEKDAY))
        				Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidaEventDuration), Toast.LENGTH_LONG).show();
        			else{
                        mEndTimeHour = hourOfDay;
                        mEndTimeMinute = minute;

                        mEndTime = (Calendar)endTimeTemp.clone();
                        SmartMuteApplication.mSdfTime.setTimeZone(mTZ);
                        mEndTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(new Date(mEndTime.getTimeInMillis())),
                                TIME_BUTTON_TEXT_SIZE));

                        mAllDay = false;
                    	mAllDayCheckBox.setChecked(mAllDay);
        			}
        		}
            }
        };
        
        //End repeat until date listener
        private DatePickerDialog.OnDateSetListener mRepeatEventUntilDateSetListener =
                new DatePickerDialog.OnDateSetListener() {
        		// The until date takes the end's time of day on the picked date; a date before
        		// mCurrentTime, the moment the form was opened, is refused with a toast and
        		// changes nothing.
        		@Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
            		Calendar repeatEventUntilTime = (Calendar)mEndTime.clone();
                    repeatEventUntilTime.set(year, monthOfYear, dayOfMonth);
                    repeatEventUntilTime.setTime(repeatEventUntilTime.getTime());
                	if(repeatEventUntilTime.before(mCurrentTime))
                        Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidUntilDateEnterMessage), Toast.LENGTH_LONG).show();
                	else{
                		mEventRepeatUntilYear = year;
                		mEventRepeatUntilMonth = monthOfYear;
                		mEventRepeatUntilDay = dayOfMonth;
                		mRepeatUntilDate = (Calendar)repeatEventUntilTime.clone();
                		
                		SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                        // The text set here carries no press-to-change hint, unlike the default
                        // set by the repeat spinner.
                        mRepeatUntilText.setText(getString(R.string.repeatUntilHeading)+
                                SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mRepeatUntilDate.getTimeInMillis())));
                	}
                }
            };

    /**
     * Keeps the start date, sets its time to 00:00:00 and puts the end MILLISECONDS_4_DAY later,
     * then re-derives the end ints and redraws all four buttons; the start date ints stay as they
     * are because the date does not change.
     */
    public void setAllDayDateAndTimePickers(){
		    	//All day event: start at midnight and last 24 hours
                mStartTimeHour = 0;
                mStartTimeMinute = 0;
                mStartTime.set(Calendar.HOUR_OF_DAY, mStartTimeHour);
                mStartTime.set(Calendar.MINUTE, mStartTimeMinute);
                mStartTime.set(Calendar.SECOND, 0);
                mStartTime.setTime(mStartTime.getTime());
                
                long startTimeDateMillis = mStartTime.getTimeInMillis();
                long endTimeDateMillis = startTimeDateMillis + SmartMuteApplication.MILLISECONDS_4_DAY;
                mEndTime.setTimeInMillis(endTimeDateMillis);
                mEndTime.setTime(mEndTime.getTime());

                //Update the date and time on the buttons
                mEndTimeYear = mEndTime.get(Calendar.YEAR);
                mEndTimeMonth = mEndTime.get(Calendar.MONTH);
                mEndTimeDay = mEndTime.get(Calendar.DAY_OF_MONTH);
                mEndTimeHour = mEndTime.get(Calendar.HOUR_OF_DAY);
                mEndTimeMinute = mEndTime.get(Calendar.MINUTE);

                SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                SmartMuteApplication.mSdfTime.setTimeZone(mTZ);

                Date startTimeDate = new Date(startTimeDateMillis);
                Date endTimeDate = new Date(endTimeDateMillis);

                mStartDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(startTimeDate),
                        DATE_BUTTON_TEXT_SIZE));
                mStartTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(startTimeDate),
                        TIME_BUTTON_TEXT_SIZE));

                mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(endTimeDate),
                        DATE_BUTTON_TEXT_SIZE));
                mEndTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(endTimeDate),
                        TIME_BUTTON_TEXT_SIZE));
    }


    /**
     * Validates the form and, only when every check passes, writes the row and handles the alarm;
     * each failed check shows a toast and leaves the activity open with the row unchanged.
     */
    class SmartMuteSaveButtonOnClickListener implements View.OnClickListener {
		   
		int rowID;
		public SmartMuteSaveButtonOnClickListener(int rowID) {
			this.rowID = rowID;
		}
		@Override
	    public void onClick(View view) {
            //Event parameters
            mTitle = ((EditText)findViewById(R.id.editTextEventNameEditActivity)).getText().toString();
		    mDescription = ((EditText)findViewById(R.id.editTextDescriptionEditActivity)).getText().toString();

			// Seconds are zeroed before the instants are taken, matching the minute resolution of
			// the pickers.
			mStartTime.set(Calendar.SECOND, 0);
			mEndTime.set(Calendar.SECOND, 0);
			
		    mStartTime.setTime(mStartTime.getTime());
		    mEndTime.setTime(mEndTime.getTime());

		    // An active one-time event must start after now; an inactive one may be saved with a
		    // past start. before() compares instants, so the device zone of Calendar.getInstance
		    // does not affect the check.
		    if(mSmartMuteOnStatus == SmartMuteApplication.SMART_MUTE_ON && mRepeat == SmartMuteApplication.ONE_TIME_EVENT && mStartTime.before(Calendar.getInstance())){
                Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidDateEnterMessage), Toast.LENGTH_LONG).show();
		    }else if(mRepeat != SmartMuteApplication.ONE_TIME_EVENT && ((mRepeatUntilDate != null && mRepeatUntilDate.before(Calendar.getInstance())) ||
		    		(null == application.alarmManager(mContext, rowID, mStartTime, mEndTime, mRepeatUntilDate, mRingerMode, mTZ, mRepeat, mRRule, mAvailabilityStatus, SmartMuteApplication.DO_NOT_DISPLAY_TARGET_TIME_TOAST, SmartMuteApplication.CHECK_USE_ONLY)))){
                // A repeating event is refused when its until date has already passed, or when
                // alarmManager in CHECK_USE_ONLY mode returns null for the edited values; both
                // cases show the until-date message.
                Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidUntilDateEnterMessage), Toast.LENGTH_LONG).show();
		    }else{

                long startTime = mStartTime.getTimeInMillis();
                long endTime = mEndTime.getTimeInMillis();

                // The duration in seconds must be positive, so an end equal to the start gives 0
                // and is refused with the duration toast.
                int event_duration_seconds = (int)((endTime - startTime)/1000);
                if((event_duration_seconds < Integer.MAX_VALUE) && (event_duration_seconds > 0)){
		        //Creates a instance of mute database and store the mute event
                    long repeatUntilEventTime = 0;
                    if(mRepeatUntilDate != null)
                        repeatUntilEventTime = mRepeatUntilDate.getTimeInMillis();

                    // The new SmartMuteData carries every form field, and update overwrites this
                    // row with them.
                    SmartMuteData smartMute = new SmartMuteData(SmartMuteEditActivity.this, mTitle, mDescription, startTime, endTime, mRingerMode, mSmartMuteOnStatus, mTimezone, mRRule, mRepeat, repeatUntilEventTime, mCalendarName, mAvailabilityStatus);
                    smartMute.update(rowID);

                    Toast.makeText(SmartMuteEditActivity.this, getString(R.string.muteEventSavedSuccessfully), Toast.LENGTH_SHORT).show();

                    if(mSmartMuteOnStatus == SmartMuteApplication.SMART_MUTE_ON){

                        // The row's existing alarm is cancelled before the edited times are
                        // scheduled.
                        application.cancelAlarm(mContext, rowID);

                        // If scheduling returns null, the row is switched off both in the database
                        // and in the field, and an error toast follows the saved toast; otherwise
                        // the auto-schedule status is set to NORMAL_SCHEDULE.
                        if(null == application.alarmManager(mContext, rowID, mStartTime, mEndTime, mRepeatUntilDate, mRingerMode, mTZ, mRepeat, mRRule, mAvailabilityStatus, SmartMuteApplication.DISPLAY_TARGET_TIME_TOAST, SmartMuteApplication.SET_NEXT_ALARM)){
                            smartMute.updateSmartMuteStatus(rowID, SmartMuteApplication.SMART_MUTE_OFF);
                            mSmartMuteOnStatus = SmartMuteApplication.SMART_MUTE_OFF;
                            Toast.makeText(SmartMuteEditActivity.this, getString(R.string.errorMessageEventScheduling), Toast.LENGTH_LONG).show();
                        }else
                            application.smartMuteData.updateSmartMuteAutoScheduleSatus(rowID, SmartMuteData.NORMAL_SCHEDULE);
                    }else{
                        // An inactive event gets no alarm; only its next trigger time is stored:
                        // for a repeating event, the time that GET_NEXT_ALARM_SCHEDULE_INFO
                        // returns, with nothing stored when it is null, and for a one-time event,
                        // its start.
                        if(mRepeat != SmartMuteApplication.ONE_TIME_EVENT){//mRepeat is selected, set next alarm
		        	        Calendar startTime_mRepeat = application.alarmManager(mContext, event_duration_seconds, mStartTime, mEndTime, mRepeatUntilDate, mRingerMode, mTZ, mRepeat, mRRule, mAvailabilityStatus, SmartMuteApplication.DO_NOT_DISPLAY_TARGET_TIME_TOAST, SmartMuteApplication.GET_NEXT_ALARM_SCHEDULE_INFO);
                            if(startTime_mRepeat != null)
		        	            application.smartMuteData.updateSmartMuteNextTriggerTime(rowID, startTime_mRepeat.getTimeInMillis());
		        	    }else//Project this event as next trigger event
		        	        application.smartMuteData.updateSmartMuteNextTriggerTime(rowID, startTime);
                    }

                    // The screen closes only after a successful save; each failure path above
                    // keeps it open.
                    finish();

                } else
                    Toast.makeText(SmartMuteEditActivity.this, getString(R.string.invalidaEventDuration), Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	@Override
	public void onClick(View view) {
	}

    /**
     * One instance per dialog button, told apart by mUserAction. Both paths release
     * application.selectedEvent, the cursor opened by the delete menu item, when it is present,
     * and set it to null so the next delete starts fresh.
     */
    class DeleteAlertDialogOnClickListener implements android.content.DialogInterface.OnClickListener {

        int mUserAction;
        Context mContext;

        public DeleteAlertDialogOnClickListener(Context context, int userAction) {
            mContext = context;
            mUserAction = userAction;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancel only releases the cursor and hides the dialog; the row is not touched.
            if(mUserAction == CANCEL){
                Cursor smartMuteCursor = application.selectedEvent;
                if(smartMuteCursor != null){
                    smartMuteCursor.close();
                    SmartMuteData.closeEventRowDB();
                    application.selectedEvent = null;
                }

                dismissDialog(DIALOG_YES_NO_MESSAGE);
            }else{
                String smartMuteRemovedName = null;
                Cursor smartMuteCursor = application.selectedEvent;
                // With no cursor there is nothing to delete, so a retry toast is shown and the
                // dialog stays up.
                if(smartMuteCursor == null){
                    Toast.makeText(SmartMuteEditActivity.this, getString(R.string.smartMuteDeletedRetryMessage), Toast.LENGTH_LONG).show();
                }else {
                    smartMuteRemovedName = smartMuteCursor.getString(smartMuteCursor.getColumnIndex("event_name"));
                    TimeZone tz = TimeZone.getTimeZone(smartMuteCursor.getString(smartMuteCursor.getColumnIndex("timezone")));
                    Calendar deleteEventStartTime = Calendar.getInstance(tz);
                    deleteEventStartTime.setTimeInMillis(smartMuteCursor.getLong(smartMuteCursor.getColumnIndex("start_time")));
                    Calendar deleteEventEndTime = Calendar.getInstance(tz);
                    deleteEventEndTime.setTimeInMillis(smartMuteCursor.getLong(smartMuteCursor.getColumnIndex("end_time")));

                    // The row to delete is taken from the cursor's _id column, and its alarm is
                    // cancelled before the row is removed from mute_entries.
                    int deleteRowID = smartMuteCursor.getInt(smartMuteCursor.getColumnIndex("_id"));
                    application.cancelAlarm(mContext, deleteRowID);

                    application.smartMuteData.deleteSmartMuteEntry(deleteRowID, "mute_entries");

                    // A row with no stored name is reported under the generic mute event label.
                    if(smartMuteRemovedName == null)
                        smartMuteRemovedName = getString(R.string.muteEvent);

                    String deleteText = String.format(getString(R.string.smartmuteDeletedMessage), smartMuteRemovedName);
                    Toast.makeText(SmartMuteEditActivity.this, deleteText, Toast.LENGTH_LONG).show();
                    dismissDialog(DIALOG_YES_NO_MESSAGE);

                    // The cursor is closed only after its name and ID have been read; finish then
                    // leaves the edit screen, whose row has just been deleted.
                    smartMuteCursor.close();
                    SmartMuteData.closeEventRowDB();
                    application.selectedEvent = null;
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation leaves without saving, the same as Cancel.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers the delete action handled below.
        getMenuInflater().inflate(R.menu.tab_delete_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == R.id.delete_action){
            // The row is loaded into the shared selectedEvent for the dialog to read its name and
            // delete it; the dialog listeners close it, or the next pick when it was dismissed.
            if(application.selectedEvent != null) application.selectedEvent.close();
            application.selectedEvent = application.smartMuteData.query(rowID);
            showDialog(DIALOG_YES_NO_MESSAGE);
        }

        // The superclass result is returned even after the delete action has been handled.
        return super.onOptionsItemSelected(item);
    }
}

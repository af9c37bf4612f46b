package com.normera.mutepro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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

/**
 * SmartMute Activity for adding new Mute events manually. 
 */
public class SmartMuteAddActivity extends AppCompatActivity implements View.OnClickListener {
	/** Application object */
	SmartMuteApplication application;
	/** SureMute Context */
    Context mContext;
	
	/** TAG for Logs */
	static final String TAG = "SmartMuteAddActivity";
	
	/** Width used to center the text of the date buttons.*/
    private final int DATE_BUTTON_TEXT_SIZE = 24;
    
    /** Width used to center the text of the time buttons.*/
    private final int TIME_BUTTON_TEXT_SIZE = 9;
	
	
	/** Unique id for the dialog to set Event Start date */
    static final int START_TIME_SET_DATE_DIALOG_ID = 0;
    
    private DatePickerDialog.OnDateSetListener mStartDateSetListener; //!< Updates the start date
    
    
    /** Unique id for the dialog to set Event Start time */
    static final int START_TIME_SET_TIME_DIALOG_ID = 1;
    
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener;   //!< Updates the start time
    
    
    /** Unique id for the dialog to set Event End date */
    static final int END_TIME_SET_DATE_DIALOG_ID = 2;
    
    private DatePickerDialog.OnDateSetListener mEndDateSetListener;     //!< Updates the End date
    
    /** Unique id for the dialog to set Event End time */
    static final int END_TIME_SET_TIME_DIALOG_ID = 3;
    
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener;     //!< Updates the End time
    
    
    /** Unique id for the dialog to set Event recur until date */
    static final int REPEAT_EVENT_UNTIL_DATE_DIALOG_ID = 4;
    
    private DatePickerDialog.OnDateSetListener mRepeatEventUntilDateSetListener; //!< Updates the repeat until date
    
    static boolean mModifyRepeatMode = false; //!< Hold value of mModifyRepeatMode i.e. Repeat mode modification
    
    /** Hold value of Event Start time */
    private Calendar mStartTime;
    
    /** Hold value of Event End time */
    private Calendar mEndTime;
    
 
    /**
     * Hold value of current time, used to reject repeat until dates in the past
     * and to compute the default repeat until year.
     */
    private Calendar mCurrentTime;
    
    
    private int mStartTimeDay;      	//!< Hold day value for event start Date
    private int mStartTimeMonth;    	//!< Hold month value for event start Date
    private int mStartTimeYear;     	//!< Hold year value for event start Date
    private int mStartTimeHour;     	//!< Hold hour value for event start Time
    private int mStartTimeMinute;   	//!< Hold minute value for event start Time
    
    // Date and time of event end
    private int mEndTimeDay;    		//!< Hold day value for event end Date
    private int mEndTimeMonth; 			//!< Hold month value for event end Date
    private int mEndTimeYear;     		//!< Hold year value for event end Date
    private int mEndTimeHour;     		//!< Hold hour value for event end Time
    private int mEndTimeMinute;   		//!< Hold minute value for event end Time
    
    // Date and time of event recur until
    private int mEventRepeatUntilDay;   //!< Hold day value for event recur until Date
    private int mEventRepeatUntilMonth; //!< Hold month value for event recur until Date
    private int mEventRepeatUntilYear;  //!< Hold year value for event recur until Date
    
    /** Hold Event repeat end date */
    private Calendar mRepeatUntilDate;
    
    /** Hold Event calendar name */
    private String mCalendarName;
    
    /** Hold Event timezone */
    private String mTimezone;
    
    /** Hold Event Timezone value */
    private TimeZone mTZ;
    
    /** Hold Title of Mute Event */
    private String mTitle;
    
    /** Hold Description about Mute Event */
    private String mDescription;
    
    /** Hold Event ringer Mode */
    private int mRingerMode;
    
    /** Hold Event Repeat mode */
    private int mRepeat;
    
    private TextView mRepeatUntilText;          //!< Textview for event repeat until date
    
    /** Hold Event RRule */
    private String mRRule;
    
    /** Boolean value to check if the event is of all day */
    private boolean mAllDay;
    
    private CheckBox mAllDayCheckBox;		//!< Checkbox to allow All Day events

    private Button mStartDateButton;		//!< Button to update event start date
    private Button mEndDateButton;			//!< Button to update event end date
    private Button mStartTimeButton;		//!< Button to update event start time
    private Button mEndTimeButton;			//!< Button to update event end time
    
    private ArrayList<String> TZlist;
    ArrayAdapter<CharSequence> mRepeatAdapter;
    
    /** A Spinner is a view for choosing a value from a list.
     *  The default spinner shows its selected value and provides access to all other available
	 *	values through a pop-up menu anchored to the spinner. We associate an adapter with
	 *	the view to control what options are presented.
	 */
    private Spinner mRepeatSpinner;     //!< Repeat spinner to show repeat options
	
    /**
     * Initialization of objects and UI element of this activity.
     * Called by the Android activity lifecycle when this activity is created.
     *
     * @param savedInstanceState Bundle of activity parameters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	application = (SmartMuteApplication) getApplication();
    	mContext = this;
    	// The theme must be applied before super.onCreate and setContentView, or the views are
    	// inflated with the default theme.
    	application.setApplicationTheme(mContext);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suremute_add);
        setTitle(getString(R.string.dialogAddChoiceTitle));
        
        // Enable up navigation in the action bar
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
        	mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        
     // Set event start time with current time
        mStartTime = Calendar.getInstance();
        
        // Round the time up to the next full hour
        if (mStartTime.get(Calendar.MINUTE) != 0) {
        	// Rounding up to the next full hour, e.g. 14:20 becomes 15:00. Seconds are left as
        	// they are until the add button zeroes them.
        	mStartTime.set(Calendar.MINUTE, 00);
        	mStartTime.add(Calendar.HOUR_OF_DAY, 1);
        }
        
     // Set event end time with start time
        mEndTime = (Calendar)mStartTime.clone();

     // Set default event duration 1 hour
        mEndTime.add(Calendar.HOUR_OF_DAY, 1);
          
        // Default calender time zone if timezone not available
        mTimezone = TimeZone.getDefault().getID();
        
        // Default repeat mode No repeat
        mRepeat = SmartMuteApplication.ONE_TIME_EVENT;
        mRepeatUntilDate = null;
        mCalendarName = null;
        mAllDay = false;
        
        // Default phone ringer mode from the preferences
        mRingerMode = SmartMuteApplication.getPreferenceValue(mContext, R.string.preference_muteMode_key, R.array.phoneModeChoice, SmartMuteApplication.VIBRATE_MODE);
        
        // get the parameters from the intent
        Bundle extras = getIntent().getExtras();

        if (extras != null ){
        	if (extras.containsKey("sure_mute_calendar_title")){
        		mTitle = extras.getString("sure_mute_calendar_title");
        		((EditText) findViewById(R.id.editTextEventNameAddActivity)).setText(mTitle);
        	}
        	if (extras.containsKey("sure_mute_calendar_description")){
        		mDescription = extras.getString("sure_mute_calendar_description");
        		((EditText) findViewById(R.id.editTextDescriptionAddActivity)).setText(mDescription);
        	}
        	if (extras.containsKey("sure_mute_calendar_timezone")){
        		mTimezone = extras.getString("sure_mute_calendar_timezone");
        	}
        	if (extras.containsKey("sure_mute_calendar_start_time")){
        		mStartTime = Calendar.getInstance(TimeZone.getTimeZone(mTimezone));
                mStartTime.setTimeInMillis(extras.getLong("sure_mute_calendar_start_time"));
                // Re-setting the instant forces the Calendar to recompute its fields in the event
                // time zone, so the get() calls below read hour and day in that zone and not in
                // the device zone.
                mStartTime.setTime(mStartTime.getTime());
        	}
        	if (extras.containsKey("sure_mute_calendar_end_time")){
        		mEndTime = Calendar.getInstance(TimeZone.getTimeZone(mTimezone));
                mEndTime.setTimeInMillis(extras.getLong("sure_mute_calendar_end_time"));
                mEndTime.setTime(mEndTime.getTime());
        	}
        	if (extras.containsKey("sure_mute_calendar_repeat_mode")){
        		mRepeat = extras.getInt("sure_mute_calendar_repeat_mode");
        	} 
        	if (extras.containsKey("sure_mute_calendar_reoccurence_rrule")){
        		mRRule = extras.getString("sure_mute_calendar_reoccurence_rrule");
        	}        	
        	if (extras.containsKey("sure_mute_calendar_event_source_name")){
        		mCalendarName = extras.getString("sure_mute_calendar_event_source_name");
        	}        	
        	if (extras.containsKey("sure_mute_calendar_event_recurrent_until")){
        		mRepeatUntilDate = Calendar.getInstance(TimeZone.getTimeZone(mTimezone));
        		mRepeatUntilDate.setTimeInMillis(extras.getLong("sure_mute_calendar_event_recurrent_until"));
        		mRepeatUntilDate.setTime(mRepeatUntilDate.getTime());
        	}        	
        	if (extras.containsKey("sure_mute_calendar_event_allday")){
        		// The all-day flag comes in as an int, and only 1 means all day.
        		mAllDay = (extras.getInt("sure_mute_calendar_event_allday") == 1);
        	}  
        }
        
        
        // A zone ID that cannot be resolved gives GMT here, while mTimezone keeps the original
        // text that is passed on when the event is created.
        mTZ = TimeZone.getTimeZone(mTimezone);
        
        // Set start time of event
        mStartTime.setTimeZone(mTZ);
        // Set end time of event
        mEndTime.setTimeZone(mTZ);
        // Set current time
        mCurrentTime = Calendar.getInstance(mTZ);
        
        mStartTimeYear = mStartTime.get(Calendar.YEAR);
        mStartTimeMonth = mStartTime.get(Calendar.MONTH);
        mStartTimeDay = mStartTime.get(Calendar.DAY_OF_MONTH);
        mStartTimeHour = mStartTime.get(Calendar.HOUR_OF_DAY);
        mStartTimeMinute = mStartTime.get(Calendar.MINUTE);
        
        mEndTimeYear = mEndTime.get(Calendar.YEAR);
        mEndTimeMonth = mEndTime.get(Calendar.MONTH);
        mEndTimeDay = mEndTime.get(Calendar.DAY_OF_MONTH);
        mEndTimeHour = mEndTime.get(Calendar.HOUR_OF_DAY);
        mEndTimeMinute = mEndTime.get(Calendar.MINUTE);
        
        // Set event repeat end date, by default three years from now on the end day
        if (mRepeatUntilDate != null) {
        	mEventRepeatUntilYear = mRepeatUntilDate.get(Calendar.YEAR);
            mEventRepeatUntilMonth = mRepeatUntilDate.get(Calendar.MONTH);
            mEventRepeatUntilDay = mRepeatUntilDate.get(Calendar.DAY_OF_MONTH);
        } else {
            // The default repeat end is three years from now on the end's month and day, e.g. end
            // 5 March gives 5 March three years later.
            mEventRepeatUntilYear = mCurrentTime.get(Calendar.YEAR) + 3;
            mEventRepeatUntilMonth = mEndTimeMonth;
            mEventRepeatUntilDay = mEndTimeDay;
        }
        
        // Set the time zone of the date and time formats
        SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
        // The formatters are static and shared, so each handler sets the event zone again before
        // formatting, in case another screen changed it.
        SmartMuteApplication.mSdfTime.setTimeZone(mTZ);
        
        mStartDateButton = (Button) findViewById(R.id.buttonAddActivityStartDate);
        mStartDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mStartTime.getTimeInMillis())), DATE_BUTTON_TEXT_SIZE));
        
        mEndDateButton = (Button) findViewById(R.id.buttonAddActivityEndDate);
        mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mEndTime.getTimeInMillis())), DATE_BUTTON_TEXT_SIZE));
        
        mStartTimeButton = (Button) findViewById(R.id.buttonAddActivityStartTime);
        mStartTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(new Date(mStartTime.getTimeInMillis())), TIME_BUTTON_TEXT_SIZE));
        
        mEndTimeButton = (Button) findViewById(R.id.buttonAddActivityEndTime);
        mEndTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(new Date(mEndTime.getTimeInMillis())), TIME_BUTTON_TEXT_SIZE));
        
    	// Add a click listener to the date button to show the date picker.
        mStartDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(START_TIME_SET_DATE_DIALOG_ID);
            }
        });
        
        // Add a click listener to the time button to show the time picker.
        mStartTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(START_TIME_SET_TIME_DIALOG_ID);
            }
        });
        
     // Add a click listener to the date button to show the date picker.
        mEndDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(END_TIME_SET_DATE_DIALOG_ID);
            }
        });

        // Add a click listener to the time button to show the time picker.
        mEndTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(END_TIME_SET_TIME_DIALOG_ID);
            }
        });
        
        // Create an ArrayAdapter using a default spinner layout
        ArrayAdapter<CharSequence> tzAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        
        // Specify the layout to use when the list of choices appears
        tzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // Put TimeZones into a list without duplicates
        String[] TZ = TimeZone.getAvailableIDs();
        TZlist = new  ArrayList<String>();
        for(int i=0; i<TZ.length; i++) {
            // Several available IDs can resolve to the same canonical ID, so only the first
            // occurrence is kept and the spinner shows each ID once.
            if(!TZlist.contains(TimeZone.getTimeZone(TZ[i]).getID()))
                TZlist.add(TimeZone.getTimeZone(TZ[i]).getID());
        }
        
        // Fill the time zones into the Adapter
        for (int i=0; i< TZlist.size(); i++) {
                tzAdapter.add(TZlist.get(i));
        }
                
        // Apply the adapter to the spinner and set a default value
        Spinner TZone = (Spinner)findViewById(R.id.spinnerTimeZoneAddActivity);

        TZone.setAdapter(tzAdapter);
        // If mTimezone is not in the list, no selection is made and the spinner keeps its first
        // entry, while mTimezone keeps its own value.
        for (int i=0; i< TZlist.size(); i++) {
        	if(TZlist.get(i).equals(mTimezone)) {
        		TZone.setSelection(i);
        	}
        }
        
        // Set spinner item listener to select appropriate time zone
        TZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                	// TZlist and the adapter are filled in the same order, so the spinner position
                	// indexes TZlist directly.
                	String targetTimeZone = TZlist.get(position);
                	// This listener also fires once after setAdapter/setSelection at creation; the
                	// equality check makes that first call a no-op when the preselected zone
                	// already matches mTimezone.
                	if (!mTimezone.equals(targetTimeZone)) {
                    	mTimezone = targetTimeZone;
                    	mTZ = TimeZone.getTimeZone(mTimezone);
                        // Rebuild start and end times with the same date and time values in the new time zone
                    	
                        mStartTime = Calendar.getInstance(mTZ);
                        mStartTime.set(Calendar.HOUR_OF_DAY, mStartTimeHour);
                        mStartTime.set(Calendar.MINUTE, mStartTimeMinute);
                        mStartTime.set(Calendar.SECOND, 0);
                        mStartTime.set(Calendar.DAY_OF_MONTH, mStartTimeDay);
                        mStartTime.set(Calendar.MONTH, mStartTimeMonth);
                        mStartTime.set(Calendar.YEAR, mStartTimeYear);
                        mStartTime.setTimeZone(mTZ);
                        // Forces the lenient fields to be normalised now, so later get() and
                        // getTimeInMillis() calls see the rebuilt date in the new zone.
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
        
                public void onNothingSelected(AdapterView<?> parent) {
                }
        });        
        
        // Add a change listener to the all day check box to reset the date and time pickers.
        mAllDayCheckBox = (CheckBox) findViewById(R.id.checkBoxAddAllDay);
        // The checkbox is set before its listener is attached, so an all-day flag from the intent
        // does not reset the start and end times.
        mAllDayCheckBox.setChecked(mAllDay);
        mAllDayCheckBox.setOnCheckedChangeListener(
        	new CompoundButton.OnCheckedChangeListener() {
        		@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
                    {
						// The times are reset before mAllDay is set. Unchecking the box only
						// clears the flag and leaves the times unchanged.
						setAllDayDateAndTimePickers();
                        mAllDay = true;
                    } else {
                        mAllDay = false;
                    }
				}
        	}
        );
        
        // Create an ArrayAdapter using a default spinner layout
        mRepeatAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        mRepeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The repeat options depend on the event start date
        ArrayList<String> repeat = application.repeatStringArray(mStartTime);
       
        // Fill the repeat into the Adapter
        for (int i=0; i< repeat.size(); i++)
        {
                mRepeatAdapter.add(repeat.get(i));
        }

        // Apply the adapter to the spinner and set a default value
        mRepeatSpinner = (Spinner)findViewById(R.id.spinnerRepeatAddActivity);
        mRepeatSpinner.setAdapter(mRepeatAdapter);
        // mRepeat is used directly as a spinner position, so a repeat mode passed in the intent
        // must be within the range of entries from repeatStringArray.
        mRepeatSpinner.setSelection(mRepeat);
        // Set listener for the Repeat spinner 
        mRepeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				 // Position 0 means no repeat: the until date is dropped and the defaults are
				 // restored, so switching to a repeat mode later starts again from three years
				 // ahead.
				 if (position == SmartMuteApplication.ONE_TIME_EVENT){
					 mRepeatUntilDate = null;
					 // mRepeatUntilText is assigned further down in onCreate. This callback runs
					 // after onCreate returns, when the field is already set.
					 mRepeatUntilText.setText("");
					 mEventRepeatUntilYear = mCurrentTime.get(Calendar.YEAR) + 3;
					 mEventRepeatUntilMonth = mEndTimeMonth;
					 mEventRepeatUntilDay = mEndTimeDay;
					 mRepeat = position;
					 mRepeatUntilText.setEnabled(false);
                 }
				 else {
					 // Repeat options 1 and 2 only allow events of at most one day
					 if(position == SmartMuteApplication.DAILY || position == SmartMuteApplication.EVERY_WEEKDAY)
					 {
						 // 86400000 ms is 24 hours. Modes 1 and 2 reject any event longer than one
						 // day, and the spinner is put back to the previous mode.
						 long eventDuration = Math.abs(mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis());
						 if (eventDuration > SmartMuteApplication.MILLISECONDS_4_DAY)
						 {
							 // Restoring the previous selection makes this listener run again with
							 // the old position, which then passes the check. A mode given by the
							 // intent has no previous one, so the spinner goes back to no repeat.
							 if (mRepeat == position) { mRepeat = SmartMuteApplication.ONE_TIME_EVENT; }
							 mRepeatSpinner.setSelection(mRepeat);
		                     Toast.makeText(SmartMuteAddActivity.this, getString(R.string.invalidaEventDuration), Toast.LENGTH_LONG).show();
		                     return;
						 }
						 mRepeatUntilText.setEnabled(true);
					 }

					// Use a default repeat until date if none is set
					if (mRepeatUntilDate == null)
					{
						// Default repeat until date is three years from now on the end day
						mEventRepeatUntilYear = mCurrentTime.get(Calendar.YEAR) + 3;
						mEventRepeatUntilMonth = mEndTimeMonth;
						mEventRepeatUntilDay = mEndTimeDay;
						
						// The end time is cloned so the until date keeps the end time of day and
						// zone. Only year, month and day are replaced, e.g. an end of 10:00 on 5
						// March gives 10:00 on 5 March three years ahead.
						mRepeatUntilDate = (Calendar) mEndTime.clone();
	
						mRepeatUntilDate.set(Calendar.YEAR, mEventRepeatUntilYear);
						mRepeatUntilDate.set(Calendar.MONTH, mEventRepeatUntilMonth) ;
						mRepeatUntilDate.set(Calendar.DAY_OF_MONTH, mEventRepeatUntilDay);
		
						SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
						mRepeatUntilText.setText(getString(R.string.repeatUntilHeading) + 
								SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mRepeatUntilDate.getTimeInMillis())) + getString(R.string.pressToChange));
					}
					mRepeat = position;
					mRepeatUntilText.setEnabled(true);
				 }
					
				 
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
			}
        });

        // Intitialise Repeat Until text view
        mRepeatUntilText = (TextView) findViewById(R.id.textViewRepeatUntilAddActivity); 
        
        // An until date passed in the intent is shown as given. With a repeat mode and no until
        // date, the event is shown as repeating forever.
        if (mRepeatUntilDate != null)
        {
        	mRepeatUntilText.setText(getString(R.string.repeatUntilHeading) + 
        		SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mRepeatUntilDate.getTimeInMillis())));
        }
        
        // A repeating event without a repeat until date repeats forever;
        // without repeat the text view is disabled
        else if (mRepeat != SmartMuteApplication.ONE_TIME_EVENT)
        {
        	mRepeatUntilText.setText(getString(R.string.repeatUntilHeading) + getString(R.string.forever) + getString(R.string.pressToChange));
        }
        else
        {
        	mRepeatUntilText.setEnabled(false);        	
        }
        
        mRepeatUntilText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    showDialog(REPEAT_EVENT_UNTIL_DATE_DIALOG_ID);
			}
        });
        
     // Mute Mode spinner 
        Spinner phoneRingerModeSpinner = (Spinner)findViewById(R.id.spinnerPhoneModeAddActivity);

        // Create the ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.phoneModeChoice, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter with default value
        phoneRingerModeSpinner.setAdapter(adapter);
        phoneRingerModeSpinner.setSelection(mRingerMode);

        // Set listener for the ringer mode spinner
        phoneRingerModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mRingerMode = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
			}
        });
        
        Button Cancel = (Button) findViewById(R.id.buttonCancelAddActivity);
        Cancel.setText(SmartMuteApplication.Center(getString(R.string.buttonCancel), SmartMuteApplication.ACTIVITY_BUTTON_TEXT_SIZE));
        Cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel and don't execute anything
            	finish();
            }
                        
        });
        
        Button Add = (Button) findViewById(R.id.buttonAddActivity);
        Add.setText(SmartMuteApplication.Center(getString(R.string.buttonAdd), SmartMuteApplication.ACTIVITY_BUTTON_TEXT_SIZE));
        Add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	mTitle = ((EditText) findViewById(R.id.editTextEventNameAddActivity)).getText().toString();
            	mDescription = ((EditText) findViewById(R.id.editTextDescriptionAddActivity)).getText().toString();
            	
            	// When the add button is pressed, set seconds to zero
            	mStartTime.set(Calendar.SECOND, 0);
            	mEndTime.set(Calendar.SECOND, 0);
            	
            	// Normalises the calendars after the SECOND change, so the millisecond values
            	// passed on already include the zeroed seconds.
            	mStartTime.setTime(mStartTime.getTime());
            	mEndTime.setTime(mEndTime.getTime());
            	
            	// Set the time to 23:59:59:999 
            	// so that the whole repeat until day is included
            	if (mRepeat != SmartMuteApplication.ONE_TIME_EVENT)
                {
            		// Every non-zero repeat mode needs mRepeatUntilDate here. The date stays null
            		// when the intent gives a repeat mode but no until date and the repeat spinner
            		// never fires with a non-zero position.
            		mRepeatUntilDate.set(Calendar.HOUR_OF_DAY, 23); 
            		mRepeatUntilDate.set(Calendar.MINUTE, 59);
            		mRepeatUntilDate.set(Calendar.SECOND, 59);
            		mRepeatUntilDate.set(Calendar.MILLISECOND, 999);
                }
            	// Create Mute Event 
            	
            	if (application.createMuteEvent(mContext, mTitle, mDescription, mStartTime, mEndTime, 
			    	 	    	                    mTimezone, mRepeat, mRepeatUntilDate, mRRule,
			    	 	    	                   mCalendarName, SmartMuteApplication.SMART_MUTE_ON, mRingerMode, SmartMuteApplication.AVAILABILITY_NO_STATUS))
            	{
            		finish();
            	}
            }
        });
    }
    
    
    public boolean onSupportNavigateUp(){
    	finish();
    	return true;
    }

    /**
     * Called when a dialog needs to be created.
     * 
     * @param id ID of the dialog which needs to be created
     * 
     * @return Dialog which needs to be displayed on the UI
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	// onCreateDialog runs only once per id. Values shown on later openings come from
    	// onPrepareDialog.
    	AlertDialog dialog;
        switch (id) {
        case START_TIME_SET_DATE_DIALOG_ID:
        	dialog = new DatePickerDialog(this, mStartDateSetListener,
        			mStartTimeYear, mStartTimeMonth, mStartTimeDay);
            break;
        case START_TIME_SET_TIME_DIALOG_ID:
        	dialog = new TimePickerDialog(this, mStartTimeSetListener,
                    mStartTimeHour, mStartTimeMinute, false);
        	break;
        case END_TIME_SET_DATE_DIALOG_ID:
        	dialog = new DatePickerDialog(this, mEndDateSetListener,
        			mEndTimeYear, mEndTimeMonth, mEndTimeDay);
            break;
        case END_TIME_SET_TIME_DIALOG_ID:
        	dialog = new TimePickerDialog(this, mEndTimeSetListener,
                    mEndTimeHour, mEndTimeMinute, false);
        	break;
        case REPEAT_EVENT_UNTIL_DATE_DIALOG_ID:
        	dialog = new DatePickerDialog(this, mRepeatEventUntilDateSetListener,
                            	   mEventRepeatUntilYear, mEventRepeatUntilMonth, mEventRepeatUntilDay);
        	break;
        default:
        	dialog = null;
        	break;
        }
        return dialog;
    }

    /**
     * Prepare the date and time dialog box, 
     * date(time) in the dialog box is modified to current date(time)
     * as shown on the buttons and date(time) variable 
     * of the activity.
     *  
     * @param id ID of the dialog which needs to be created
     * @param dialog Dialog which needs to be prepared for display
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each dialog is refreshed with the current field values, because a cached dialog would
        // otherwise show the date or time it was first created with.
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
        }
    }
    
    /**
     * Listeners for date (and time) changes from the date (and time) picker dialogs. 
     * The resetting of the date and time is handled by these listeners.
     */
    {
        // This is an instance initializer, so the listeners exist before onCreate and are non-null
        // when the dialogs are built.
        mStartDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                	// The duration is taken before the start moves, so the end can be shifted by
                	// the same amount. For example start 10:00 and end 11:30 moved one day gives
                	// end 11:30 on the next day.
                	long event_duration = Math.abs(mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis());
                	int dayOfWeekArchive = mStartTime.get(Calendar.DAY_OF_WEEK);
                	int dayOfMonthArchive = mStartTime.get(Calendar.DAY_OF_MONTH);
                	
                	mStartTimeYear = year;
                	mStartTimeMonth = monthOfYear;
                	mStartTimeDay = dayOfMonth;
                	
                	// set(y, m, d) changes only the date fields. Hour and minute of the start stay
                	// as they were.
                	mStartTime.set(mStartTimeYear, mStartTimeMonth, mStartTimeDay);
                	mStartTime.setTime(mStartTime.getTime());
                	
                	// Keep the event duration when moving the start date
                	long startTime = mStartTime.getTimeInMillis();
                	long endTime = startTime + event_duration;
                	mEndTime.setTimeInMillis(endTime);
                	mEndTime.setTime(mEndTime.getTime());
                	                	
                	mEndTimeYear = mEndTime.get(Calendar.YEAR);
                	mEndTimeMonth = mEndTime.get(Calendar.MONTH);
                	mEndTimeDay = mEndTime.get(Calendar.DAY_OF_MONTH);
                	mEndTimeHour = mEndTime.get(Calendar.HOUR_OF_DAY);
                	mEndTimeMinute = mEndTime.get(Calendar.MINUTE);
                	
               	     
                	SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                	mStartDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(startTime)),DATE_BUTTON_TEXT_SIZE));
                	mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(endTime)),DATE_BUTTON_TEXT_SIZE));


                	// Refresh the repeat options for the new start date,
                	// unless repeat mode 3 or 4 keeps its weekday or repeat mode 6 keeps its day of month
                	if ((mRepeat != SmartMuteApplication.ON_WEEKDAY || dayOfWeekArchive != mStartTime.get(Calendar.DAY_OF_WEEK)) 
                			&& (mRepeat != SmartMuteApplication.EVERY_TWO_WEEKS || dayOfWeekArchive != mStartTime.get(Calendar.DAY_OF_WEEK))
                			&& (mRepeat != SmartMuteApplication.MONTHLY_ON_FIXED_DAY || dayOfMonthArchive != mStartTime.get(Calendar.DAY_OF_MONTH)))
                	{
                		ArrayList<String> repeat = application.repeatStringArray(mStartTime);
                    
                    	mRepeatAdapter.clear();
                    	// Fill the repeat into the Adapter
                    	for (int i=0; i< repeat.size(); i++)
                    	{
                    		mRepeatAdapter.add(repeat.get(i));
                    	}
                    
                    	if (mRepeat != SmartMuteApplication.DAILY && mRepeat != SmartMuteApplication.EVERY_WEEKDAY) { mRepeat = SmartMuteApplication.ONE_TIME_EVENT; }
                    	// Setting the selection triggers the repeat spinner listener, which resets
                    	// or fills in the until date for the chosen mode.
                    	mRepeatSpinner.setSelection(mRepeat);
                	}
                	
                }
            };
            
        mStartTimeSetListener =
            	new TimePickerDialog.OnTimeSetListener() {
            		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            				mStartTimeHour = hourOfDay;
            				mStartTimeMinute = minute;
                            // The old duration is read before the start fields change, so the end
                            // keeps the same distance from the new start.
                            long event_duration = Math.abs(mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis());

                            mStartTime.set(Calendar.HOUR_OF_DAY, mStartTimeHour);
                            mStartTime.set(Calendar.MINUTE, mStartTimeMinute);
                            
                            // Keep the event duration when moving the start time
                            mStartTime.setTime(mStartTime.getTime());
                            long startTime = mStartTime.getTimeInMillis();
                            long endTime = startTime + event_duration;
                            mEndTime.setTimeInMillis(endTime);
                        	mEndTime.setTime(mEndTime.getTime());
                        	
                        	mEndTimeYear = mEndTime.get(Calendar.YEAR);
                        	mEndTimeMonth = mEndTime.get(Calendar.MONTH);
                        	mEndTimeDay = mEndTime.get(Calendar.DAY_OF_MONTH);
                        	mEndTimeHour = mEndTime.get(Calendar.HOUR_OF_DAY);
                        	mEndTimeMinute = mEndTime.get(Calendar.MINUTE);
                        	                        	                            
                        	SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                        	SmartMuteApplication.mSdfTime.setTimeZone(mTZ);
                            mStartTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(new Date(startTime)),TIME_BUTTON_TEXT_SIZE));
                            Date date = new Date(endTime);
                            mEndTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(date),TIME_BUTTON_TEXT_SIZE));
                            mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(date),DATE_BUTTON_TEXT_SIZE));
                            // Choosing an explicit time ends all-day mode. The checkbox is cleared
                            // without calling setAllDayDateAndTimePickers, because that runs only
                            // when the box is checked.
                            mAllDay = false;
                            mAllDayCheckBox.setChecked(mAllDay);
                		}
            	};
            	
        mEndDateSetListener =
                 new DatePickerDialog.OnDateSetListener() {
            	     
            	 	@Override
            	 	public void onDateSet(DatePicker view, int year,
                    	       int monthOfYear, int dayOfMonth) {
            	 		// The candidate end is built on a copy, so a rejected choice leaves
            	 		// mEndTime and its fields unchanged.
            	 		Calendar targetEndTime = (Calendar)mEndTime.clone();
            	 		
            	 		targetEndTime.set(year, monthOfYear, dayOfMonth);
                	
            	 		targetEndTime.setTime(targetEndTime.getTime());

            	 		// Don't allow setting the End date to a date less than the Start date
            	 		if (targetEndTime.before(mStartTime))
                    	{
            	 			Toast.makeText(SmartMuteAddActivity.this, getString(R.string.invalidToDateMessage), Toast.LENGTH_LONG).show();
            	 		}
                    	
                    	// Repeat modes 1 and 2 only allow events of at most one day
                        	else if (Math.abs(targetEndTime.getTimeInMillis() - mStartTime.getTimeInMillis()) > SmartMuteApplication.MILLISECONDS_4_DAY && (mRepeat == SmartMuteApplication.DAILY || mRepeat == SmartMuteApplication.EVERY_WEEKDAY))
                        {
                            Toast.makeText(SmartMuteAddActivity.this, getString(R.string.invalidaEventDuration), Toast.LENGTH_LONG).show();
                        }
                        else 
                        {                    
                        	mEndTimeYear = year;
                        	mEndTimeMonth = monthOfYear;
                        	mEndTimeDay = dayOfMonth;
                        					
                        	// The copy replaces mEndTime, and the hour and minute fields stay
                        	// valid, because only the date changed.
                        	mEndTime = (Calendar)targetEndTime.clone();
                        			
                        	SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                        	mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mEndTime.getTimeInMillis())),DATE_BUTTON_TEXT_SIZE));
                        	mAllDay = false;
                        	mAllDayCheckBox.setChecked(mAllDay);
                        }
                    }
            	};
            	
            	
          mEndTimeSetListener =
              	new TimePickerDialog.OnTimeSetListener() {
              		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
              			Calendar targetEndTime = (Calendar)mEndTime.clone();
            	 		
            	 		targetEndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            	 		targetEndTime.set(Calendar.MINUTE, minute);
                	
            	 		targetEndTime.setTime(targetEndTime.getTime());
              			
                            // Don't allow setting the End time before the Start time
                          	if (targetEndTime.before(mStartTime))
                          	{
                          		Toast.makeText(SmartMuteAddActivity.this, getString(R.string.invalidToDateMessage), Toast.LENGTH_LONG).show();
                          	}
                          	
                          	// Repeat modes 1 and 2 only allow events of at most one day
                          	else if (Math.abs(targetEndTime.getTimeInMillis() - mStartTime.getTimeInMillis()) > SmartMuteApplication.MILLISECONDS_4_DAY && (mRepeat == SmartMuteApplication.DAILY || mRepeat == SmartMuteApplication.EVERY_WEEKDAY))
                          	{
                          		Toast.makeText(SmartMuteAddActivity.this, getString(R.string.invalidaEventDuration), Toast.LENGTH_LONG).show();

                          	}                        
                          	else 
                          	{  
                          		mEndTimeHour = hourOfDay;
                          		mEndTimeMinute = minute;			
                          		// Hour and minute fields were updated above. The end date fields
                          		// stay the same, because only the time changed.
                          		mEndTime = (Calendar)targetEndTime.clone();

                          		SmartMuteApplication.mSdfTime.setTimeZone(mTZ);
                          		mEndTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(new Date(mEndTime.getTimeInMillis())),TIME_BUTTON_TEXT_SIZE));
                          		mAllDay = false;
                          		mAllDayCheckBox.setChecked(mAllDay);
                          	}

              			}
              		};
              		
              	mRepeatEventUntilDateSetListener =
              			new DatePickerDialog.OnDateSetListener() {
				
              				@Override
              				public void onDateSet(DatePicker view, int year,
              						int monthOfYear, int dayOfMonth) {
              					// The until date is built from a copy of the end time, so it keeps
              					// the end time of day until the add button moves it to
              					// 23:59:59.999.
              					Calendar targetEndTime = (Calendar)mEndTime.clone();
            	 		
              					targetEndTime.set(year, monthOfYear, dayOfMonth);
                            	
              					targetEndTime.setTime(targetEndTime.getTime());
              					// Don't allow a repeat until date in the past
                                if ( targetEndTime.before(mCurrentTime))
                                {
                                    Toast.makeText(SmartMuteAddActivity.this, getString(R.string.invalidUntilDateEnterMessage), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                   mEventRepeatUntilYear = year;
                                   mEventRepeatUntilMonth = monthOfYear;
                                   mEventRepeatUntilDay = dayOfMonth;
                                   // The chosen date replaces any earlier until date. The add
                                   // button later moves its time to the last millisecond of the
                                   // day.
                                   mRepeatUntilDate = (Calendar)targetEndTime.clone();
                                   SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                                   mRepeatUntilText.setText(getString(R.string.repeatUntilHeading) + 
                                   SmartMuteApplication.mSdfDateWithoutTZ.format(new Date(mRepeatUntilDate.getTimeInMillis())));
                                }
              				}
              			};
            };
            
            /**
             * Sets the event to start at 00:00 of the start day and to last one day,
             * and updates the date and time buttons.
             */
            public void setAllDayDateAndTimePickers()
            {
                // Set event start time to 00:00 hours and update its date
                mStartTimeHour = 0;
                mStartTimeMinute = 0;
                mStartTime.set(Calendar.HOUR_OF_DAY, mStartTimeHour);
                mStartTime.set(Calendar.MINUTE, mStartTimeMinute);
                mStartTime.set(Calendar.SECOND, 0);
                
                
                mStartTime.setTime(mStartTime.getTime());
                long startTime = mStartTime.getTimeInMillis();
                // This adds exactly 24 hours. On a day with a daylight saving change, the end
                // shows 23:00 or 01:00 and not 00:00 of the next day.
                long endTime = startTime + SmartMuteApplication.MILLISECONDS_4_DAY; // set end time to next day 00:00
                mEndTime.setTimeInMillis(endTime);
                mEndTime.setTime(mEndTime.getTime());
                
                
                mEndTimeYear = mEndTime.get(Calendar.YEAR); 
                mEndTimeMonth = mEndTime.get(Calendar.MONTH);
                mEndTimeDay = mEndTime.get(Calendar.DAY_OF_MONTH);
                mEndTimeHour = mEndTime.get(Calendar.HOUR_OF_DAY);
                mEndTimeMinute = mEndTime.get(Calendar.MINUTE);
                
                SmartMuteApplication.mSdfDateWithoutTZ.setTimeZone(mTZ);
                SmartMuteApplication.mSdfTime.setTimeZone(mTZ);
                Date startDate = new Date(startTime);
                Date endDate = new Date(endTime);
                mStartDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(startDate),DATE_BUTTON_TEXT_SIZE));
                mStartTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(startDate),TIME_BUTTON_TEXT_SIZE));
                mEndDateButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfDateWithoutTZ.format(endDate),DATE_BUTTON_TEXT_SIZE));
                mEndTimeButton.setText(SmartMuteApplication.Center(SmartMuteApplication.mSdfTime.format(endDate),TIME_BUTTON_TEXT_SIZE));
            }

			@Override
			public void onClick(View arg0) {
			}
}

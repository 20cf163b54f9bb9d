/*
 * Runs a screen that edits an event's time as a Unix-seconds string, or marks it unconfirmed with
 * "0". onCreate fills the shared year, month, day, hour and minute fields from the current clock,
 * then from the incoming "time_stamp" extra, and sets the two checkboxes. The checkbox listeners
 * and the picker dialogs change those fields and the enabled look of the rows. Saving turns the
 * fields back into "time_stamp", "time_string" and "isAllday" extras for the caller. The static
 * helpers parse and format these second-based stamps, cutting off anything after a '.'.
 */
package com.bradatix.showup.sections.event.Info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.R;
import com.bradatix.showup.RestrictedNavigationInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@SuppressWarnings("deprecation")
@ContentView(R.layout.time_picker)

public class DateTimePicker extends RoboSherlockActivity implements RestrictedNavigationInterface{
	private final static String TAG = "DateTimePicker";
	
    @InjectResource(R.string.date_time_picker_page_title) String date_time_picker_page_title;
    
	@InjectView(R.id.dataTime_Layout) LinearLayout mDataTime_Layout;
	/**
	 * Picker state as Calendar fields: mMonth is zero-based, and mHr runs from 0 to 23. Dialogs,
	 * the text rows and the saved stamp all read these fields.
	 */
	private int mYear;	private int mMonth;	private int mDay;	private int mHr;	private int mMin;
	
	@InjectView(R.id.confirmd_checkbox) CheckBox mConfirmd_checkbox;
	@InjectView(R.id.allday_checkbox) CheckBox mAllday_checkbox;
	@InjectView(R.id.allday_textView)TextView mAllday_textView;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int ID_DATEPICKER = 0;
	static final int ID_TIMEPICKER = 1;
	
	@InjectView(R.id.dateText) TextView mdateText;
	
	@InjectView(R.id.date_picker_line)LinearLayout mDate_picker_line;
	@InjectView(R.id.date_picker_layout) LinearLayout mDate_picker_layout;
	
	@InjectView(R.id.timeText) TextView mtimeText;
	
	@InjectView(R.id.time_picker_line)LinearLayout mTime_picker_line;
	@InjectView(R.id.time_picker_layout) LinearLayout mTime_picker_layout; 
	
	@InjectView(R.id.date_picker_triangle)ImageView mDate_picker_triangle;
	@InjectView(R.id.time_picker_triangle)ImageView mTime_picker_triangle;
	
	
	/**
	 * Read from the intent. When true, the screen starts confirmed at the current time and Save
	 * starts enabled.
	 */
	private boolean shouldAutoTurnOffTBC = false;
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
		
        setTheme(R.style.ShowUpStyle);
	    super.onCreate(savedInstanceState);
	    getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(date_time_picker_page_title);
	
	    
		// The current time is the fallback when no confirmed stamp arrives.
		Calendar c = Calendar.getInstance();
		setDefaultDayTime(c);
		
		Bundle msg = this.getIntent().getExtras();
		
		shouldAutoTurnOffTBC = msg.getBoolean("shouldAutoTurnOffTBC");
		
		String parentStamp = null;
		
		boolean isConfirmed = false;
		
		boolean isAllDay = false;
		
		if(shouldAutoTurnOffTBC){
			// Uses the current time in whole seconds, so the stamp is never "0" and the confirmed
			// branch below runs. isAllDay stays false on this path.
			parentStamp = new StringBuilder().append(System.currentTimeMillis()/1000L).toString();
		}else{
			
			parentStamp = msg.getString("time_stamp");
			
			isAllDay = msg.getBoolean("isAllday");
			
		}
		
		if(parentStamp != null){
			
			// "0" is the unconfirmed marker, the same value the Save branch writes when the box is
			// unchecked.
			if(parentStamp.equals("0")){
				isConfirmed = false;
			}else{
				isConfirmed = true;
			}
			
			mConfirmd_checkbox.setChecked(isConfirmed);
			
			// This call always unchecks all-day. The all-day box is therefore set only after it,
			// at the step below; setting it first would lose the value.
			checkConfirmd_checkbox();
			
			if(isConfirmed){
				
				// Turns the seconds string into a Calendar, which replaces the clock defaults.
				Calendar confirmedc = TimestampTocomponentTime(parentStamp);
				
				setDefaultDayTime(confirmedc);
				
				mAllday_checkbox.setChecked(isAllDay);
				
				checkAllday_checkbox();
			}
		}
		
		// The listeners are attached only after the starting setChecked calls. This keeps
		// verifyIfNeedRestrictNavifation, which uses mMenu, from running before
		// onCreateOptionsMenu has set mMenu.
		mConfirmd_checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener () {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Unchecking a checked all-day box here also fires the all-day listener below.
	        	checkConfirmd_checkbox();
	            verifyIfNeedRestrictNavifation();
	        }

	    });


		mAllday_checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener () {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	checkAllday_checkbox();
	            verifyIfNeedRestrictNavifation();
	        }

	    });
		
		mDate_picker_layout.setClickable(true);
		mDate_picker_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog routes to onCreateDialog with this id.
				showDialog(ID_DATEPICKER);
			}
		});
		// Gives press feedback only. ACTION_DOWN shows the focus colour and icon, and ACTION_UP
		// puts back the enabled look.
		mDate_picker_layout.setOnTouchListener(new View.OnTouchListener() {  
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {  
	            	mdateText.setTextColor(getResources().getColor(R.color.time_picker_line_focus));
	            	mDate_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_focus));
	            	mDate_picker_triangle.setImageResource(R.drawable.box_tri_on);
	            }  
	            if(event.getAction() == MotionEvent.ACTION_UP) {  
	            	mdateText.setTextColor(getResources().getColor(R.color.text_enable));
	            	mDate_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_enable));
	            	mDate_picker_triangle.setImageResource(R.drawable.box_tri_active);
	            }  
	            // Returning false leaves the touch unconsumed, so the click listener still fires
	            // and opens the dialog.
	            return false;  
	        }  
	    });  
		
		mTime_picker_layout.setClickable(true);
		mTime_picker_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ID_TIMEPICKER);
			}
		});
		mTime_picker_layout.setOnTouchListener(new View.OnTouchListener() {  
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	            if(event.getAction() == MotionEvent.ACTION_DOWN) {  
	            	mtimeText.setTextColor(getResources().getColor(R.color.time_picker_line_focus));
	            	mTime_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_focus));
	            	mTime_picker_triangle.setImageResource(R.drawable.box_tri_on);
	            }  
	            if(event.getAction() == MotionEvent.ACTION_UP) {  
	            	mtimeText.setTextColor(getResources().getColor(R.color.text_enable));
	            	mTime_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_enable));
	            	mTime_picker_triangle.setImageResource(R.drawable.box_tri_active);
	            }  
	            return false;  
	        }  
	    });  
		
		// Shows the fields as they stand after the defaults and any parsed stamp.
		updateDateTimeText();
		
	}
	
	/**
	 * Copies only year, month, day, hour of day and minute. Seconds are kept nowhere.
	 */
	private void setDefaultDayTime(Calendar c){
		mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHr = c.get(Calendar.HOUR_OF_DAY);
		mMin = c.get(Calendar.MINUTE);
	}

    /**
     * Any id other than ID_DATEPICKER and ID_TIMEPICKER yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog dialog = null;
    	switch(id) 
    	{
	        case ID_DATEPICKER:
	            // The dialog starts from the shared fields. Its zero-based month matches mMonth.
	            dialog = new DatePickerDialog(this, myDateSetListener, mYear, mMonth, mDay);
	            break;
	        case ID_TIMEPICKER:
	            // false asks for a 12-hour picker, which matches the "hh:mm aa" label.
	            dialog = new TimePickerDialog(this, myTimeSetListener, mHr, mMin, false);
	            break;
    	}
    	return dialog;
    }

    private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
        
    	@Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Any date choice enables Save, even when the same date is picked again.
            mMenu.findItem(SAVE_MENU_ITEM).setEnabled(true);
    		
    		mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            
            updateDateTimeText();
            
            verifyIfNeedRestrictNavifation();
            
        }
        
    };

    private TimePickerDialog.OnTimeSetListener myTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

    	@Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		mMenu.findItem(SAVE_MENU_ITEM).setEnabled(true);

    		mHr = hourOfDay;
            mMin = minute;
            
            updateDateTimeText();
            
            verifyIfNeedRestrictNavifation();
            
        }
        
    };

    /**
     * Unchecks all-day on every call, then enables or greys out the date row, the time row and the
     * all-day box together. Only the look and the enabled flags change; the stored fields stay as
     * they are.
     */
    private void checkConfirmd_checkbox()
    {
    	mAllday_checkbox.setChecked(false);
    	if(mConfirmd_checkbox.isChecked())
    	{
        	
        	mdateText.setTextColor(getResources().getColor(R.color.text_enable));
        	mDate_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_enable));
        	mDate_picker_triangle.setImageResource(R.drawable.box_tri_active);
        	
        	mtimeText.setTextColor(getResources().getColor(R.color.text_enable));
        	mTime_picker_triangle.setImageResource(R.drawable.box_tri_active);
        	mTime_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_enable));
        	
        	mAllday_textView.setTextColor(getResources().getColor(R.color.text_enable));
    		mAllday_checkbox.setEnabled(true);
    		
    		mDate_picker_layout.setEnabled(true);
    		mTime_picker_layout.setEnabled(true);
        	
    	}
    	else
    	{
        	
        	mdateText.setTextColor(getResources().getColor(R.color.text_disable));
        	mDate_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_disable));
        	mDate_picker_triangle.setImageResource(R.drawable.box_tri);
        	
        	mtimeText.setTextColor(getResources().getColor(R.color.text_disable));
        	mTime_picker_triangle.setImageResource(R.drawable.box_tri);
        	mTime_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_disable));

        	mAllday_textView.setTextColor(getResources().getColor(R.color.text_disable));
    		mAllday_checkbox.setEnabled(false);
    		
    		mDate_picker_layout.setEnabled(false);
    		mTime_picker_layout.setEnabled(false);
    		
    	}
    }
    
    /**
     * Changes only the time row. All-day greys it out and disables it, and the date row is left as
     * it is.
     */
    private void checkAllday_checkbox()
    {
    	if(mAllday_checkbox.isChecked())
    	{
        	mtimeText.setTextColor(getResources().getColor(R.color.text_disable));
        	mTime_picker_triangle.setImageResource(R.drawable.box_tri);
        	mTime_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_disable));
        	
    		mTime_picker_layout.setEnabled(false);
    	}
    	else
    	{
        	mtimeText.setTextColor(getResources().getColor(R.color.text_enable));
        	mTime_picker_triangle.setImageResource(R.drawable.box_tri_active);
        	mTime_picker_line.setBackgroundColor(getResources().getColor(R.color.time_picker_line_enable));
        	
    		mTime_picker_layout.setEnabled(true);
    	}
    }

    private void updateDateTimeText() {
    	//display the selected date and time
    	Calendar c = Calendar.getInstance();
        // Fields not set here, such as seconds, keep the clock's values, but neither format shows
        // them.
        c.set(mYear, mMonth, mDay, mHr, mMin);
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // For example, mHr 14 and mMin 5 give "02:05" plus the locale's PM marker.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

        mdateText.setText(dateFormat.format(c.getTime()));
        mtimeText.setText(timeFormat.format(c.getTime()));

    }
    
    private Menu mMenu;
    private static final int SAVE_MENU_ITEM = Menu.FIRST;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the listeners and the navigation methods can enable or disable Save later.
		mMenu = menu;
		MenuItem bSave = menu.add(Menu.NONE, SAVE_MENU_ITEM, Menu.NONE, getResources().getText(R.string.save));
		bSave.setIcon(R.drawable.selector_ic_action_done);
		bSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Save starts disabled unless a new stamp was proposed. Otherwise it turns on after the
		// first checkbox change or picker choice.
		bSave.setEnabled(shouldAutoTurnOffTBC);

        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
        	case SAVE_MENU_ITEM: {
				Intent result=new Intent();
				
		        Bundle returnmsg = new Bundle();
		        
		        // isAllday is always returned, even for an unconfirmed time.
		        returnmsg.putBoolean("isAllday", mAllday_checkbox.isChecked());
		        
		        if(mConfirmd_checkbox.isChecked()){
		        	if(mAllday_checkbox.isChecked())
		        	{
		        		// An all-day event stores the chosen day at hour 0 and minute 0.
		        		returnmsg.putString("time_stamp", ""+componentTimeToTimestamp(mYear,mMonth, mDay,0, 0));	
		        	}else
		        	{
		        		returnmsg.putString("time_stamp", ""+componentTimeToTimestamp(mYear,mMonth, mDay,mHr, mMin));
		        	}
	            	
	            	// The label is built from the text already shown: the date, plus " " and the
	            	// 12-hour time when not all day.
	            	String time_string = mdateText.getText().toString();
	            	
	            	if(mAllday_checkbox.isChecked() == false)
	            	{
	            		time_string = time_string +" "+ mtimeText.getText().toString();
	            	}
	            	
	            	returnmsg.putString("time_string", time_string);
		        }else{
		        	// Both extras become "0" for an unconfirmed time. This is the value onCreate
		        	// reads back as unchecked.
		        	returnmsg.putString("time_stamp", "0");
		        	returnmsg.putString("time_string", "0");

		        }
				
		        result.putExtras(returnmsg);
		        
		        setResult(Activity.RESULT_OK,result);
		        finish(); 
        	} break;
        	// Home closes without setResult, so the caller gets RESULT_CANCELED and no extras.
        	case android.R.id.home: {
				finish(); 
        	} return false;

			default: return false;
        }

        return true;
    }
	
	/**
	 * Seconds are not cleared, so the result carries the current clock's seconds, and the division
	 * drops the milliseconds.
	 */
	public static long componentTimeToTimestamp(int year,int month,int day,int hor,int min){
		// Fields are read in the device's default time zone, and the result is seconds since the
		// epoch.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hor);
		c.set(Calendar.MINUTE, min);
		
		return c.getTimeInMillis()/1000;
	}
	
	/**
	 * The fraction is cut at '.', so "1400000000.5" becomes 1400000000, then 1400000000000 ms. The
	 * long multiplier avoids int overflow. A null or non-numeric input returns null.
	 */
	public static Calendar TimestampTocomponentTime(String unixTimeStamp){
		Calendar c = Calendar.getInstance();
		
		try{
			String temp_unixTimeStamp = unixTimeStamp;

	        if (temp_unixTimeStamp.indexOf(".") != -1)
	        	temp_unixTimeStamp = temp_unixTimeStamp.substring(0, temp_unixTimeStamp.indexOf("."));
	        
			c.setTimeInMillis(Long.parseLong(temp_unixTimeStamp) * 1000L);
			
		}catch(Exception e){
			c = null;
		}
		
		return c;
	}
	
	/**
	 * Parses in the same way as TimestampTocomponentTime. All-day stamps are shown as
	 * "yyyy/MM/dd", and others use the pattern from the string resource. Any failure, such as a
	 * null or non-numeric stamp, is caught and returns null.
	 */
	public static String TimestampToString(String unixTimeStamp,boolean isAllDay,Context ctx){
		Calendar c = Calendar.getInstance();
		String s = null;
		
		try{
			String temp_unixTimeStamp = unixTimeStamp;

	        if (temp_unixTimeStamp.indexOf(".") != -1)
	        	temp_unixTimeStamp = temp_unixTimeStamp.substring(0, temp_unixTimeStamp.indexOf("."));
	        
			c.setTimeInMillis(Long.parseLong(temp_unixTimeStamp) * 1000L);
			SimpleDateFormat sdf;
			if(isAllDay)
				sdf = new SimpleDateFormat("yyyy/MM/dd");
			else
				sdf = new SimpleDateFormat(ctx.getString(R.string.TimestampToStringNotAllDayFormat));
			// Formats in the calendar's zone, which is the default zone from getInstance.
			sdf.setTimeZone(c.getTimeZone());
			s = sdf.format(c.getTime());
			
		}catch(Exception e){
		}
		
		return s;
		
	}
	
	/**
	 * Gives the 24-hour "HH:mm" time of a seconds stamp, so hour 14 and minute 5 show as "14:05".
	 * Any parse failure returns null.
	 */
	public static String TimestampToTimeOnly(String unixTimeStamp){
		Calendar c = Calendar.getInstance();
		String s = null;
		
		try{
			String temp_unixTimeStamp = unixTimeStamp;

	        if (temp_unixTimeStamp.indexOf(".") != -1)
	        	temp_unixTimeStamp = temp_unixTimeStamp.substring(0, temp_unixTimeStamp.indexOf("."));
	        
			c.setTimeInMillis(Long.parseLong(temp_unixTimeStamp) * 1000L);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(c.getTimeZone());
			s = sdf.format(c.getTime());
			
		}catch(Exception e){
		}
		
		return s;
		
	}

	@Override
	public void verifyIfNeedRestrictNavifation() {
		freeNavigation();
	}

	@Override
	public void restrictNavigation() {
		mMenu.findItem(SAVE_MENU_ITEM).setEnabled(false);
	}

	@Override
	public void freeNavigation() {
		mMenu.findItem(SAVE_MENU_ITEM).setEnabled(true);
	}
}

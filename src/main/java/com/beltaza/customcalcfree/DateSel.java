/*
 * Lets the user pick a date and places it in the calculator's first stack entry as a
 * date-formatted value. The DatePicker appears either as a calendar or as spinners; the choice
 * lives in calcState.calendarView, is loaded from prefs_CalendarV in onCreate, flipped by
 * toggleCal and saved in onStop. Each confirmed date is stored as LastDatePicked, and onResume
 * reopens the picker on it, or on the current moment when none is stored. Several steps reach
 * private DatePicker fields by reflection to hide spinners, resize the year spinner and retitle
 * the month header, and the errors they catch are logged or ignored.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateSel extends Main {
	/**
	 * The same DatePicker as datePicker, looked up again in showDate and cast on each use.
	 */
	public View pickerView;
	public DatePicker datePicker;
	/**
	 * Last date shown or read back; month is zero-based as in Calendar.
	 */
	public int year;
	public int month;
	public int day;
	
	/**
	 * Retitles the embedded calendar's header with the full month name and year in the default
	 * locale by finding the mCalendarView field and, inside it, the mMonthName TextView. If either
	 * field is missing, null or of another type, the exception is logged at debug level and the
	 * header keeps its own text. It reads the datePicker field, so it relies on onResume having
	 * assigned it.
	 */
	public DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);
	
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
	
			try {
				Field[] datePickerDialogFields = datePicker.getClass().getDeclaredFields();
				for (Field datePickerDialogField : datePickerDialogFields) {
					if (datePickerDialogField.getName().equals("mCalendarView")) {
						datePickerDialogField.setAccessible(true);
						Object dayPickerView = datePickerDialogField.get(datePicker);
						Field[] dayPickerFields = dayPickerView.getClass().getDeclaredFields();
						for (Field datePickerField : dayPickerFields) {
							if (datePickerField.getName().equals("mMonthName")) {
								datePickerField.setAccessible(true);
								TextView textView = (TextView) datePickerField.get(dayPickerView);
								textView.setText(dateFormat.format(calendar.getTime()));
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				Log.d("ERROR", ex.toString());
			}
	
		}
	};

	/**
	 * Closes without touching the stack or the stored date.
	 */
	public void DayCancel(View view) {
		finish();
	}

	/**
	 * finish() only schedules the close, so the stack update below still runs. Unless opMode is
	 * 101, prepareConstant runs before the value is written; getSelectedDate also saves the date
	 * as LastDatePicked.
	 */
	public void DayDone(View view) {
		finish();
		if (calcState.opMode != 101) prepareConstant();
		calcState.stack[0].value = calendarToValue(getSelectedDate());
		calcState.stack[0].auxValue = 0;
		calcState.stack[0].displayFormat = 501;
		updateXDisplay("");
		updateDisplay(formatValue(calcState.stack[0]), 0);
	}

	public void DayToday(View view) {
		showDate(Calendar.getInstance());
	}

	/**
	 * Calendar.getInstance() starts at the current moment and set() changes only year, month and
	 * day, so both the returned value and the saved LastDatePicked carry the current time of day.
	 * The year, month and day fields are refreshed from the picker along the way.
	 */
	public Calendar getSelectedDate() {
		Calendar selectedDate = Calendar.getInstance();
		day = ((DatePicker) pickerView).getDayOfMonth();
		month = ((DatePicker) pickerView).getMonth();
		year = ((DatePicker) pickerView).getYear();
		selectedDate.set(year, month, day);
		SharedPreferences.Editor editorS1 = prefs.edit();
		
		editorS1.putString("LastDatePicked", Long.toString(selectedDate.getTimeInMillis()));
		try {
			editorS1.apply();
		} catch (Exception ex) {
			showMessage(getBaseContext(), "Pref DatePicked Error", Toast.LENGTH_LONG);
			Log.e("Pref DatePicked Error", ex.toString());
		}
		
		return selectedDate;
	}

	/**
	 * Calendar and DatePicker both number months from 0, so the values pass straight through.
	 * Handing the listener to init makes later changes retitle the month header.
	 */
	public void showDate(Calendar calendar) {
		pickerView = findViewById(R.id.datePicker1);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		((DatePicker) pickerView).init(year, month, day, dateChangedListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daypic);

		Button btn = findViewById(R.id.Day03toggleButton1);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
			btn.setVisibility(ToggleButton.GONE);
		} 
		// Calendar mode is the default when nothing is stored.
		calcState.calendarView = prefs.getBoolean("prefs_CalendarV",true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false suppresses the options menu on this screen.
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onResume() {
		super.onResume();

		ToggleButton btn = findViewById(R.id.Day03toggleButton1);
		btn.setChecked(calcState.calendarView);
		
		// Walks every id from Day01Cancel to Day02Today, so it relies on the generated ids in that
		// range being consecutive and all present in this layout.
		for (int i = R.id.Day01Cancel; i <= R.id.Day02Today; i++) {
			findViewById(i).setOnTouchListener(pressTouchListener);
		}

		datePicker = findViewById(R.id.datePicker1);
		int visi;
		// Calendar mode hides the day and month spinners below and shows the calendar; spinner
		// mode shows them and hides the calendar.
		if (calcState.calendarView) {
			visi = View.GONE;
			datePicker.setCalendarViewShown(true);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
				datePicker.getCalendarView().setShowWeekNumber(false);
			} else {
				btn.setVisibility(ToggleButton.GONE);
				// Above KitKat the toggle is hidden and the layout background gets one fixed color
				// before Nougat and another from Nougat on.
				findViewById(R.id.LLayDatePicker).setBackgroundColor((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? Color.BLACK : 0xFFE0E0E0);
			}
		} else {
			visi = View.VISIBLE;
			datePicker.setCalendarViewShown(false);
		}
		
		try {
			Field[] datePickerDialogFields = datePicker.getClass().getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				// Both the "Picker" and "Spinner" field names are matched; whichever is absent in
				// the running platform's DatePicker is simply never found.
				if (datePickerDialogField.getName().equals("mDayPicker")
						|| datePickerDialogField.getName().equals("mDaySpinner")
						|| datePickerDialogField.getName().equals("mMonthPicker")
						|| datePickerDialogField.getName().equals("mMonthSpinner")) {
					datePickerDialogField.setAccessible(true);
					Object dayPicker = datePickerDialogField.get(datePicker);
					((View) dayPicker).setVisibility(visi);
				}
			}
		} catch (Exception ex) {
			Log.e("ERROR", ex.toString());
		}
		Calendar cal = Calendar.getInstance();
		// Falls back to the current time when no date has been picked before.
		cal.setTimeInMillis(getLongPref("LastDatePicked", System.currentTimeMillis()));
		
		showDate(cal);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Settings shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorS1 = prefs.edit();
		editorS1.putBoolean("prefs_CalendarV", calcState.calendarView);
		try {
			editorS1.apply();
		} catch (Exception ex) {
			showMessage(getBaseContext(), "Pref Save Error", Toast.LENGTH_LONG);
			Log.e("Pref Save Error", ex.toString());
		}
	}
	
	/**
	 * Flips between calendar and spinner mode and sets the toggle to match; the new mode is
	 * persisted only when onStop runs. In both modes the year spinner is made visible and its
	 * mTextSize field is set to 17 by reflection, and the three reflection exceptions caught at
	 * the end are ignored.
	 */
	public void toggleCal(View view) {
		ToggleButton btn = findViewById(R.id.Day03toggleButton1);
		datePicker = findViewById(R.id.datePicker1);
		int visi;
		if (calcState.calendarView) {
			visi = View.VISIBLE;
			btn.setChecked(false);
			calcState.calendarView = false; 
			datePicker.setCalendarViewShown(false);
		} else {
			visi = View.GONE;
			btn.setChecked(true);
			calcState.calendarView = true;
			datePicker.setCalendarViewShown(true);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
				datePicker.getCalendarView().setShowWeekNumber(false);
			} 
		}
		try {
			Field[] datePickerDialogFields = datePicker.getClass().getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mDayPicker")
					|| datePickerDialogField.getName().equals("mDaySpinner")
					|| datePickerDialogField.getName().equals("mMonthPicker")
					|| datePickerDialogField.getName().equals("mMonthSpinner")) {
					datePickerDialogField.setAccessible(true);
					Object numPicker = datePickerDialogField.get(datePicker);
					((View) numPicker).setVisibility(visi);
				} else if (datePickerDialogField.getName().equals("mYearPicker")
						|| datePickerDialogField.getName().equals("mYearSpinner")) {
					datePickerDialogField.setAccessible(true);
					Object numPicker = datePickerDialogField.get(datePicker);
					((View) numPicker).setVisibility(View.VISIBLE);
					Field[] numberPickerFields = numPicker.getClass().getDeclaredFields();
					for (Field numberPickerField : numberPickerFields) {
						if (numberPickerField.getName().equals("mTextSize")) {
							numberPickerField.setAccessible(true);
							numberPickerField.set(numPicker, 17);
						}
					}
				}
			}
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}
}

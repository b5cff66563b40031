/*
 * Lets the user edit one currency slot, chosen by calcState.currencyIndex: a spinner picks the
 * code and a value field holds its rate. onResume builds the screen from the slot and clears the
 * static edit flags. The spinner listener and the Mini result then set currencyChanged and
 * valueChanged. CurrDone reads those flags to store the edit in labels, calcState.currencyRates
 * and SharedPreferences, to ask for a rate, or to fetch one online. Along the online path, Volley
 * callbacks in fetchOnlineRate store the quote and close the screen.
 */
package com.beltaza.customcalcfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

public class CurrEdit extends Main{

	/**
	 * Working copy of the slot's code and rate. It is static so the spinner listener, dialogs and
	 * Volley callbacks share it, and onResume reloads it from the slot whenever the layout is
	 * built.
	 */
	public static String currencyCode = "";
	public static double currencyValue;
	/**
	 * Edit flags read by CurrDone: the spinner sets currencyChanged, and valueChanged is set only
	 * when Mini returns a different number.
	 */
	public static Boolean currencyChanged = false;
	public static Boolean valueChanged = false;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing, though menuState is still recorded
		// first.
		calcState.menuState = 25496;
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/** Called when activity is started. */
	@Override
	public void onStart() {
		super.onStart();
	}

	/** Called when activity is no longer visible */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Leaves without writing anything; the static working copy is reloaded the next time the
	 * layout is built.
	 */
	public void CurrCancel(View v){
		finish();
	}	
	
	/**
	 * Decides from the two flags: both set stores code and rate, only valueChanged stores the
	 * rate, neither just closes. A new code with no rate keeps the screen open to get one.
	 */
	public void CurrDone(View v){
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if(currencyChanged)
		{
			if(valueChanged)
			{
				// The new pair replaces the slot and is saved as strings keyed by the index, so
				// index 3 writes CurrN3 and CurrV3.
				labels[660 + calcState.currencyIndex] = currencyCode;
				calcState.currencyRates[calcState.currencyIndex] = currencyValue;
				prefsEditor.putString("CurrN" + calcState.currencyIndex, currencyCode);
				prefsEditor.putString("CurrV" + calcState.currencyIndex, formatScientific(currencyValue));
				prefsEditor.apply();
			}
			else
			{
				// Licensed users go straight to fetchOnlineRate, which still asks before sending.
				// Others choose online or manual entry. The return below keeps the screen open
				// until a rate arrives.
				if(checkLicense("compcs")){
					fetchOnlineRate();
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
					builder.setTitle(R.string.CurrRetrieveTitle)
					.setMessage(getString(R.string.CurrXRate))
					.setCancelable(true)
					.setPositiveButton(R.string.OnLine,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// For an unlicensed user, fetchOnlineRate ends in showSubscribeDialog
							// and sends nothing.
							fetchOnlineRate();
						}
					})
					.setNegativeButton(R.string.Manual,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							onClickCurrVal(findViewById(R.id.CurrEd04Val));
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				return;
			}
		}
		else if(valueChanged)
		{
			// The code is unchanged, so only CurrV for this index is rewritten.
			calcState.currencyRates[calcState.currencyIndex] = currencyValue;
			prefsEditor.putString("CurrV" + calcState.currencyIndex, formatScientific(currencyValue));
			prefsEditor.apply();			
		}
		finish();
	}

	/**
	 * Builds a GET to the live-rates endpoint of the server saved as prefs_CurrServer, asking for
	 * currencyCode against USD. The request is queued only after the user confirms; unlicensed
	 * users get the subscribe dialog instead.
	 */
	public void fetchOnlineRate()
	{
		// Instantiate the RequestQueue.
		final RequestQueue queue = Volley.newRequestQueue(this);
		final String arguments = "&currencies=" + currencyCode + "&source=USD&format=1";
		final String access_key = "YOUR_ACCESS_KEY";
		String url = prefs.getString("prefs_CurrServer", "https://apilayer.net") + "/api/live?access_key=" + access_key + arguments;

		// Request a string response from the provided URL.
		final StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Both callbacks restore Cancel and Done and hide the progress bar first, so the
				// screen is usable again whatever the outcome.
				findViewById(R.id.CurrEd05Cancel).setVisibility(Button.VISIBLE);
				findViewById(R.id.CurrEd07Done).setVisibility(Button.VISIBLE);
				findViewById(R.id.CurrEd06progress).setVisibility(View.GONE);
				JSONObject obj;
				try {
					obj = new JSONObject(response);
					if (obj.getString("success").equalsIgnoreCase("true")) {
						// Slot 0 takes the reply's source code with rate 1.0.
						labels[660] = obj.getString("source");
						calcState.currencyRates[0] = 1.0;
						try {
							SharedPreferences.Editor prefsEditor = prefs.edit();
							// Quotes are keyed by source then target: source USD and code EUR give
							// the key USDEUR. A missing key throws here, before this slot's code
							// or rate is touched.
							currencyValue = obj.getJSONObject("quotes").getDouble(labels[660] + currencyCode);
							labels[660 + calcState.currencyIndex] = currencyCode;
							calcState.currencyRates[calcState.currencyIndex] = currencyValue;  
							prefsEditor.putString("CurrN" + calcState.currencyIndex, labels[660 + calcState.currencyIndex]);
							prefsEditor.putString("CurrV" + calcState.currencyIndex, formatScientific(calcState.currencyRates[calcState.currencyIndex]));
							prefsEditor.apply();
							showMessage(getBaseContext(), getResources().getString(R.string.CurrAutoUpdated),Toast.LENGTH_LONG);
							// Closes the screen only after a stored quote; on any failure the
							// screen stays open for another try.
							finish();
						}
						catch(Exception e) {
							Log.e("Store Curr Error", e.toString());
							Toast.makeText(getBaseContext(),"Store Currencies Error", Toast.LENGTH_LONG).show();
						}
					}
					else {
						// something went wrong with the JSON response
						showMessage(getBaseContext(), getResources().getString(R.string.CurrSorry),Toast.LENGTH_LONG);
					}
				} catch (JSONException e) {
					/* handles an unexpected JSON response */
					Log.e("CustomCalc", "unexpected JSON exception", e);
					showMessage(getBaseContext(), getResources().getString(R.string.CurrSorry),Toast.LENGTH_LONG);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// something went wrong fetching the response
				findViewById(R.id.CurrEd05Cancel).setVisibility(Button.VISIBLE);
				findViewById(R.id.CurrEd07Done).setVisibility(Button.VISIBLE);
				findViewById(R.id.CurrEd06progress).setVisibility(View.GONE);
				Log.e("Get Curr Volley Error:",error.toString());
				showMessage(getBaseContext(), getResources().getString(R.string.CurrSorry) + ": " + error.toString(),Toast.LENGTH_LONG);
			}
		});
		if(checkLicense("compcs")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
			builder.setTitle(R.string.CurrRetrieveTitle)
			.setMessage(getString(R.string.CurrRetrieveMsg))
			.setCancelable(true)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Hiding Cancel and Done while the request runs keeps Done from starting a
					// second fetch.
					findViewById(R.id.CurrEd05Cancel).setVisibility(Button.GONE);
					findViewById(R.id.CurrEd07Done).setVisibility(Button.GONE);
					findViewById(R.id.CurrEd06progress).setVisibility(View.VISIBLE);
					queue.add(request);
				}
			})
			.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
			showSubscribeDialog();
	}

	
	/**
	 * Opens Mini to enter a rate, seeded with 1.0 after a code change or else with the slot's
	 * current rate. The entry comes back in stack[0].value and is read under request code 19.
	 */
	public void onClickCurrVal(View V){
		prepareConstant();
		if(currencyChanged)
			calcState.stack[0].value = 1.0;
		else
			calcState.stack[0].value = calcState.currencyRates[calcState.currencyIndex];
		calcState.stack[0].auxValue = 0;
		Intent miniScreen = new Intent(this, Mini.class);
		miniScreen.putExtra("variable",102);
		startActivityForResult(miniScreen,19);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retrieve data from the Intent sent from the calling activity.
		Intent theScreen = getIntent();// getIntent() is a method from the started activity
		// onResume builds the layout only when this extra equals CurrEdit.
		lastResult = theScreen.getStringExtra("Screen");            //get the name of which screen it came from
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// A 999 result from a child is passed on to this screen's caller, and this screen closes
		// too.
		case 999:
			setResult(999);
			finish();
			break;
		case 19: 
			// Only Done in Mini gives RESULT_OK; Cancel and Back leave the rate as it was.
			if (resultCode != RESULT_OK) break;
			// Returning the same number leaves valueChanged as it was, so confirming the current
			// rate doesn't count as an edit.
			if (currencyValue != calcState.stack[0].value) valueChanged = true;
			currencyValue = calcState.stack[0].value;
			((TextView)findViewById(R.id.CurrEd04Val)).setText(htmlToSpannable(formatDecimal(calcState.stack[0].value)),TextView.BufferType.SPANNABLE);		
		}
		// The edit goes on: the onResume that follows keeps the screen instead of building it anew
		// from the slot.
		lastResult = "";
	}


	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first
		// The layout is built only when the caller passed "CurrEdit" as the Screen extra, and not
		// again after a result, which clears lastResult.
		if (lastResult.equals("CurrEdit")){
			setContentView(R.layout.curredit);
			((TextView)findViewById(R.id.CurrEd01textView1)).setText(getResources().getString(R.string.CurrISO) + labels[660]);
			findViewById(R.id.CurrEd06progress).setVisibility(View.GONE);
			// Each build resets the working copy and both flags from the slot, dropping any
			// unsaved edit.
			currencyCode = labels[660 + calcState.currencyIndex];
			currencyValue = calcState.currencyRates[calcState.currencyIndex];
			currencyChanged = false;
			valueChanged = false;
			final String[] currencies = getResources().getStringArray(R.array.CurrArray);			
	       	// Populate the spinner with entries from the array of currencies
	    	Spinner CurrSpinner = findViewById(R.id.CurrEd03spin);  
	    	final ArrayAdapter<CharSequence> currencyAdapter = ArrayAdapter.createFromResource(this, R.array.CurrArray, R.xml.spinner_item);  
	        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
	        CurrSpinner.setAdapter(currencyAdapter);
	        int numOfElements = -1;
	        try{
	        	// Stops at the first array entry whose first three characters match the slot's
	        	// code, with numOfElements one behind. For a match at 2: x=0 misses (numOfElements
	        	// 0), x=1 misses (numOfElements 1), x=2 matches, so selection is 2.
	        	for (int x = 0; !labels[660+calcState.currencyIndex].equals(currencies[x].substring(0, 3)); numOfElements = x++);	
	        }    
			 catch(Exception e) {
				Log.e("Start Curremcy Error", e.toString());
			}
	        CurrSpinner.setSelection(numOfElements + 1);	
			// The listener is attached after setSelection. A selection equal to currencyCode, like
			// the initial one, sets no flag.
			CurrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
					if(!currencyCode.equals(currencies[index].substring(0, 3))){
						currencyChanged = true;
						((TextView)findViewById(R.id.CurrEd04Val)).setText(htmlToSpannable(formatDecimal(1.0)),TextView.BufferType.SPANNABLE);
					}
					currencyCode = currencies[index].substring(0, 3);
				}
				public void onNothingSelected(AdapterView<?> parent){}
			});  
			((TextView)findViewById(R.id.CurrEd04Val)).setText(htmlToSpannable(formatDecimal(calcState.currencyRates[calcState.currencyIndex])),TextView.BufferType.SPANNABLE);	
		}
	}
}

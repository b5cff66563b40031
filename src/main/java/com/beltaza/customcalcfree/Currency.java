/*
 * Shows ten currency rows, each a code and a shared amount converted into that currency, and lets
 * the user edit a code, enter an amount or download fresh rates. Rates sit in
 * calcState.currencyRates, and refreshRows recomputes every displayed amount from them through
 * convertValue. Tapping a value or a code launches Mini or CurrEdit for a result, and
 * onActivityResult redraws the rows and animates the touched cell, which it finds through
 * calcState.currencyIndex, set before launch. Codes, rates and the update time are read from
 * preferences in onResume and written back in onDestroy and after each successful download.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Currency converter screen. Row i shows the code in labels[660 + i] and the amount converted from
 * the currency at calcState.currencyIndex.
 */
public class Currency extends Main {
	
	/**
	 * Caption of the update button: either the plain update prompt or the "updated" text followed
	 * by the last update time; set in onResume and after a successful download.
	 */
	public String updateStatus;

	/**
	 * Squashes the view's height to zero about its vertical center and back, using one reversed
	 * repeat of a Y-only scale. Each half lasts 300 * animationScale * 0.5 ms, truncated to int,
	 * so a scale of 1 gives 150 ms down and 150 ms back.
	 */
	public void animateView(int view) {
		AnimationSet set = new AnimationSet(false);
		
		ScaleAnimation scale = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration((int) (300 * Main.calcState.animationScale * 0.5));
		scale.setRepeatCount(1);
		scale.setRepeatMode(Animation.REVERSE);
		set.addAnimation(scale);
		set.setInterpolator(new OvershootInterpolator(1.5f));
		findViewById(view).startAnimation(set);
	}

	/**
	 * Treats baseAmount as being in the currency at currencyIndex: divides by that row's rate,
	 * then multiplies by the target row's rate. With rates 1 for row 0 and 0.9 for row 1 and
	 * currencyIndex 1, an amount of 90 gives 90 / 0.9 * 1 = 100 on row 0. A zero rate at
	 * currencyIndex yields Infinity or NaN, since double division does not throw.
	 */
	public double convertValue(int idx) {
		return Main.calcState.baseAmount / Main.calcState.currencyRates[Main.calcState.currencyIndex] * Main.calcState.currencyRates[idx];
	}

	/**
	 * Cell ids are computed as Curr01_C0 + 2i for the code and + 2i + 1 for the amount, so the
	 * generated ids must be consecutive in that order; row 3 uses offsets 6 and 7. Text size is
	 * reapplied on every redraw along with the text.
	 */
	public void refreshRows() {
		TextView txv;
		for (int i = 0; i < 10; i++) {
			txv = findViewById(R.id.Curr01_C0 + (i * 2));
			txv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
			txv.setText(labels[660 + i]);
			txv = findViewById(R.id.Curr01_C0 + (i * 2) + 1);
			txv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
			txv.setText(htmlToSpannable(formatDecimal(convertValue(i))), TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * Only the three request codes below set lastResult to "Curr"; any other code returns before
	 * it is set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int i;
		switch (requestCode) {
		
		// Back from Mini: the value cell was highlighted in onClickCurrVal, so it is reset to
		// white here before it is animated.
		case 17: // Mini
			refreshRows();
			TextView txv = findViewById(R.id.Curr01_C0 + (calcState.currencyIndex * 2) + 1);
			txv.setBackgroundColor(Color.WHITE);
			i = (calcState.currencyIndex * 2) + 1;
			animateView(R.id.Curr01_C0 + i);
			break;

		// Back from CurrEdit: the even offset animates the code cell of the edited row rather than
		// its value cell.
		case 18: // CurrEdit
			refreshRows();
			i = calcState.currencyIndex * 2;
			animateView(R.id.Curr01_C0 + i);
			break;
		
		// Back from the help screen: nothing is redrawn, but lastResult is still set.
		case 26: // FloatViews
			break;

		default:
			return;
		}
		lastResult = "Curr";
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities stacked above an existing Main instance in
	 * the task, so returning to Main also closes this screen in that case.
	 */
	public void CurrDone(View view) {
		Intent intent;
		intent = new Intent(getApplicationContext(), Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Screen", "Main");
		startActivity(intent);
	}

	/**
	 * Builds a rate request and queues it only after a license check and a user confirmation. The
	 * query always lists USD first and then the codes of rows 1 to 9, with USD as source; row 0's
	 * label is not sent and is replaced by the returned source. The confirm preference, read once
	 * here, decides whether the success and failure toasts appear.
	 */
	public void currRetrieve(View view) {
		boolean confirm = prefs.getBoolean("prefs_CurrAutoUpdateConfirm",true);

		// A new Volley queue is created on every tap; nothing is sent until the OK button adds the
		// request.
		final RequestQueue queue = Volley.newRequestQueue(Currency.this);

		final StringBuilder sb = new StringBuilder();

		sb.append(prefs.getString("prefs_CurrServer", "http://apilayer.net") + "/api/live?access_key=YOUR_ACCESS_KEY");
		sb.append("&currencies=USD");
		// Starts at 1 because USD already fills the first slot; rows coded EUR and GBP give
		// currencies=USD,EUR,GBP and so on.
		for (int i = 1; i < 10; i++) {
			sb.append(",");
			sb.append(labels[660 + i]);
		}
		sb.append("&source=USD");
		sb.append("&format=1");

		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, sb.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The spinner is hidden and the update button restored first, so the
						// screen recovers even when parsing fails below.
						findViewById(R.id.Curr23_progress).setVisibility(ProgressBar.GONE);
						findViewById(R.id.Curr22_Update).setVisibility(Button.VISIBLE);
						JSONObject jObject;
						try {
							jObject = new JSONObject(response);
							// A missing "success" key throws JSONException and lands in the outer
							// catch with the sorry message; a JSON boolean true comes back as the
							// string "true", which the case-insensitive compare accepts.
							String aJsonString = jObject.getString("success");

							if (aJsonString.equalsIgnoreCase("true")) {
								labels[660] = jObject.getString("source");
								calcState.currencyRates[0] = 1.;

								// Store Currencies Preferences
								try {
									SharedPreferences.Editor editorC1 = prefs.edit();
									for (int i = 0; i < 10; i++) {
										// Each rate is looked up under source plus code, so with
										// source USD a row coded EUR reads "USDEUR" and row 0
										// reads "USDUSD". A missing key throws inside the loop:
										// rates of earlier rows are already replaced, the editor
										// is never applied, and the inner catch reports the store
										// error.
										calcState.currencyRates[i] = jObject.getJSONObject("quotes").getDouble(jObject.getString("source") + labels[660 + i]);
										editorC1.putString("CurrN" + i, labels[660 + i]);

										// Rates are stored with Double.toString here and with
										// formatScientific in onDestroy. Both forms are read back
										// through parseNumber in onResume.
										editorC1.putString("CurrV" + i, Double.toString(calcState.currencyRates[i]));
									}
									// The time stamp is taken only after all ten rates were read
									// and is saved as decimal epoch milliseconds, which onResume
									// reads back with getLongPref.
									calcState.updatedMillis = System.currentTimeMillis();
									editorC1.putString("CurrUpdated",Long.toString(calcState.updatedMillis));
									editorC1.apply();
									
									if (confirm)
										showMessage(getBaseContext(),
												getResources().getString(R.string.CurrAutoUpdated),
												Toast.LENGTH_LONG);

									findViewById(R.id.Curr23_progress).setVisibility(ProgressBar.GONE);
									Button btn = findViewById(R.id.Curr22_Update);
									btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
									btn.setVisibility(Button.VISIBLE);
									Calendar cal = Calendar.getInstance();
									cal.setTimeInMillis(calcState.updatedMillis);
									// Builds the same "updated" caption with the formatted time
									// that onResume builds from the stored stamp.
									updateStatus = getResources().getString(R.string.CurrUpdated) + "\n"
											+ formatCalendar(cal);
									btn.setText(updateStatus);
									// Recomputes every displayed amount with the new rates.
									refreshRows();
									findViewById(R.id.Curr00_View).postInvalidate();
								} catch (Exception ex) {
									if (confirm)
										Toast.makeText(getBaseContext(), "Store Currencies Error", Toast.LENGTH_LONG).show();
									Log.e("Store Curr Error", ex.toString());
								}
							} else {
								if (confirm)
									showMessage(
										getBaseContext(),
										getResources()
											.getString(
												R.string.CurrSorry),
										Toast.LENGTH_LONG);
							}

						} catch (JSONException e) {
							if (confirm)
								showMessage(
									getBaseContext(),
									getResources().getString(
										R.string.CurrSorry),
									Toast.LENGTH_LONG);
							Log.e("CustomCalc", "unexpected JSON exception", e);
						}
					}
				}, new Response.ErrorListener() {
			// Network or HTTP failure: restores the update button and, only when confirm is set,
			// shows the sorry text followed by the error's description.
			@Override
			public void onErrorResponse(VolleyError error) {
				findViewById(R.id.Curr23_progress).setVisibility(ProgressBar.GONE);
				findViewById(R.id.Curr22_Update).setVisibility(Button.VISIBLE);
				if (confirm)
					showMessage(getBaseContext(),
						getResources().getString(R.string.CurrSorry)+ ": "+ error.toString(),
						Toast.LENGTH_LONG);
			}
		});

		// Without the "compcs" license no request is made and the subscribe dialog is shown
		// instead.
		if (checkLicense("compcs")) {
			// Confirmation dialog
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			alertDlg.setTitle(R.string.CurrRetrieveTitle)
					.setMessage(getString(R.string.CurrRetrieveMsg))
					.setCancelable(true)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The button is swapped for the progress spinner only once the user
							// agrees; both response listeners swap them back.
							findViewById(R.id.Curr22_Update).setVisibility(Button.GONE);
							findViewById(R.id.Curr23_progress).setVisibility(ProgressBar.VISIBLE);

							// Send Request
							queue.add(stringRequest);

							dialog.cancel();
						}
					})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertDlg.create().show();

		} else {
			showSubscribeDialog();
		}
	}

	/**
	 * The view tag must hold the row index as a decimal string. Setting currencyIndex before
	 * launch tells the result handler which row to animate.
	 */
	public void onClickCurrName(View view) {
		Intent intent = new Intent(this, CurrEdit.class);
		int whichVal = Integer.parseInt((String) view.getTag());
		calcState.currencyIndex = whichVal;

		intent.putExtra("Screen", "CurrEdit");
		// Request code 18 makes onActivityResult redraw the rows and animate the code cell of row
		// currencyIndex.
		startActivityForResult(intent, 18);
	}

	public void onClickCurrVal(View view) {
		int whichVal = Integer.parseInt((String) view.getTag());
		TextView value = findViewById(R.id.Curr01_C0 + (whichVal * 2) + 1);
		// The highlight marks the chosen cell while Mini is open; case 17 in onActivityResult
		// resets it to white.
		value.setBackgroundColor(0xFF33B5E5);

		prepareConstant();
		// The value is computed before currencyIndex changes, so convertValue still converts from
		// the previously selected currency.
		calcState.stack[0].value = convertValue(whichVal);
		calcState.stack[0].auxValue = 0.;
		// From here on the tapped row is the conversion source, and the result handler uses it to
		// find the cell to clear and animate.
		calcState.currencyIndex = whichVal;
		Intent intent = new Intent(this, Mini.class);

		intent.putExtra("variable", 102);

		startActivityForResult(intent, 17);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "Screen" extra of the launching intent becomes lastResult; it is null when the extra
		// is absent.
		lastResult = getIntent().getStringExtra("Screen");
	}

	/**
	 * Writes the ten codes, rates and update time on every destroy, whether or not a download
	 * happened, so the values loaded in onResume, with any later changes, are stored again.
	 * Failures are shown regardless of the confirm preference.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Store Currencies
		SharedPreferences.Editor editorC1 = prefs.edit();
		try {
			for (int i = 0; i < 10; i++) {
				editorC1.putString("CurrN" + i, labels[660 + i]);
				editorC1.putString("CurrV" + i,formatScientific(calcState.currencyRates[i]));
			}
			editorC1.putString("CurrUpdated", Long.toString(calcState.updatedMillis));
			editorC1.apply();
		} catch (Exception ex) {
			showMessage(getBaseContext(), "Store Currencies Error", Toast.LENGTH_LONG);
			Log.e("Store Curr Error", ex.toString());
		}
	}

	/**
	 * Whatever item was chosen, this opens the currency help in FloatViews with request code 26,
	 * which onActivityResult accepts without redrawing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Intent intent = new Intent(this, FloatViews.class);
		intent.putExtra("Screen", "HelpCurr");
		// Starts an activity to display the detailed curr help.
		startActivityForResult(intent, 26);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Strips the listed items, then inflates R.menu.help; returning true lets the menu be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.m001Worksheets);
		menu.removeItem(R.id.m010Functions);
		menu.removeItem(R.id.m060ResetDef);
		menu.removeItem(R.id.m070action_settings);
		menu.removeItem(R.id.m071about);
		menu.removeItem(R.id.m030Upgrade);
		menu.removeItem(R.id.m050Support);
		menu.removeItem(R.id.help);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onResume() {
		super.onResume();
		// The layout is set on every resume, so the views below are freshly created and their
		// listeners, sizes and texts must be applied again each time.
		setContentView(R.layout.curr);
		setTitle(R.string.CurrTitle);

		// Restore Currencies Preferences
		try {
			// Stored values are used only when the first code is non-empty; otherwise labels and
			// rates keep what they already hold and the button shows the update prompt. A missing
			// rate string reads as "1".
			String s = prefs.getString("CurrN0", "");
			if (s == null) s = "";
			if (s.length() > 0) {
				for (int i = 0; i < 10; i++) {
					labels[660 + i] = prefs.getString("CurrN" + i, "");
					calcState.currencyRates[i] = parseNumber(prefs.getString("CurrV" + i, "1"));
				}
				calcState.updatedMillis = getLongPref("CurrUpdated", 0);
				// A stamp of 0, meaning never updated or not stored, shows the plain update prompt
				// instead of a time.
				if (calcState.updatedMillis > 0) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(calcState.updatedMillis);
					updateStatus = getResources().getString(R.string.CurrUpdated)+ "\n"+ formatCalendar(cal);
				} else {
					updateStatus = getResources().getString(R.string.CurrUpdate);
				}
			} else {
				updateStatus = getResources().getString(R.string.CurrUpdate);
			}
		} catch (Exception ex) {
			// Setup below still runs after a read or parse error, with updateStatus left as it
			// was, which is null on a first resume that fails before assigning it.
			showMessage(getBaseContext(), "Read Pref Currencies Error", Toast.LENGTH_LONG);
			Log.e("Read Pref Curr Error", ex.toString());
		}

		// Configure buttons
		Button button = findViewById(R.id.Curr24_Done);
		button.setOnTouchListener(pressTouchListener);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);

		// Resetting the spinner and button here covers a resume while a download was showing the
		// spinner.
		findViewById(R.id.Curr23_progress).setVisibility(ProgressBar.GONE);
		button = findViewById(R.id.Curr22_Update);
		button.setVisibility(Button.VISIBLE);
		button.setOnTouchListener(pressTouchListener);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
		button.setText(updateStatus);
		refreshRows();

	}

	/**
	 * These lifecycle overrides only delegate to Main.
	 */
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
	}
}

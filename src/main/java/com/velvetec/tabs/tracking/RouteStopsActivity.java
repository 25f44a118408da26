/*
 * Lists the stops of the route held in myApp and fetches arrival times for the one the rider taps.
 * onCreate reads every stop name once into stopNames, and each change to the search field rebuilds
 * the list from that full copy. A tap shows a blocking progress dialog and starts the arrivals
 * call, whose outcome comes back only as a local broadcast. The receiver is registered only
 * between onResume and onPause, so replies that arrive while the screen is paused are lost. On
 * failure, Retry logs in again with the ARRIVAL_TIMES_ALERT selector, and the receiver repeats the
 * call for the same stop only when a relogin broadcast carries that selector.
 */
package com.velvetec.tabs.tracking;

import air.com.velvetec.velvetec.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stops of the route picked in the tracker's All Routes list. FavoriteRoutesActivity sets the
 * route id, name and transit type and the raw routestops reply in myApp before starting it.
 * Typing in search_stops narrows the list; tapping a stop opens its arrival times.
 */
public class RouteStopsActivity extends BaseActivity implements TextWatcher {

	private VelveTecApplication myApp;
	private API apiCalls;
	private ArrayList<String> stopNames = new ArrayList<String>();
	private ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * Set on each tap and read again when the reply or a relogin arrives, so a retry asks for the
	 * same stop and the arrival screen is titled with it.
	 */
	private String selectedStopName;

	// Results of the arrivals call, and of the relogin that Retry makes before repeating it
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On success the reply's "arrivals" member goes into myApp (optString gives "" if it
			// is absent). The whole reply also rides along as an extra. The progress dialog is not
			// dismissed here; onPause closes it once the arrival screen covers this one.
			if (action.equals("arrivalsAnnSuccess")) {
				String arrivalsAnn = intent.getStringExtra("message");
				try {
					myApp.setCurrentArrivalTimeInfo(new JSONObject(arrivalsAnn).optString("arrivals"));
					myApp.setCurrentStopName(selectedStopName);
					startActivity(new Intent(RouteStopsActivity.this, ArrivalTimesActivity.class).putExtra("arrivalsAnn", arrivalsAnn));
				} catch (JSONException e) {
					showErrorAlert();
				}
			} else if (action.equals("arrivalsAnnFailure")) {
				showErrorAlert();
			} else if (NearbyRouteListActivity.ARRIVAL_TIMES_ALERT.equals(intent.getStringExtra("selectorName"))) {
				// Both relogin actions are in the filter, so other screens' relogins would also
				// reach this receiver. Checking the selector first limits retries to the ones this
				// screen's alert asked for.
				if (action.equals("reloginSuccess"))
					apiCalls.arrivalsAnnCall(selectedStopName);
				else
					showErrorAlert();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.route_stops);
		myApp = (VelveTecApplication) getApplication();
		apiCalls = new API(myApp);
		((TextView) findViewById(R.id.header_title)).setText(myApp.getCurrentRouteName());
		try {
			// [{"n": stop name, "t", "r"}, ...] in route order
			JSONArray stops = new JSONArray(myApp.getListOfRouteStops());
			for (int i = 0; i < stops.length(); i++) {
				stopNames.add(stops.getJSONObject(i).getString("n"));
			}
		} catch (JSONException e) {
			// If parsing stops partway, stopNames keeps the names read before the bad entry, and
			// only those are listed.
			e.printStackTrace();
		}
		listView = (ListView) findViewById(R.id.listview);
		// listView must be assigned before the text watcher is added and before the direct call
		// below, because afterTextChanged sets its adapter.
		listView.setOnItemClickListener(this);
		EditText searchStops = (EditText) findViewById(R.id.search_stops);
		searchStops.addTextChangedListener(this);
		afterTextChanged(searchStops.getText());	// all stops
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("arrivalsAnnSuccess");
		filter.addAction("arrivalsAnnFailure");
		filter.addAction("reloginSuccess");
		filter.addAction("reloginFailure");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the progress dialog so it does not outlive the screen, whether the arrival
		// screen opened or the user left.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	// Shows the stops whose name contains the typed text, ignoring case
	public void afterTextChanged(Editable s) {
		// Builds a new adapter from the full stopNames each time, so deleting characters brings
		// stops back. For example, with "Howard" and "Harrison", typing "har" leaves only
		// "Harrison", while empty text matches every name and lists both, in route order.
		ArrayList<String> shownStops = new ArrayList<String>();
		for (String stopName : stopNames) {
			if (stopName.toLowerCase().contains(s.toString().toLowerCase()))
				shownStops.add(stopName);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, shownStops));
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The name comes from the filtered adapter, so the position is taken among the stops
		// shown, not among all stops.
		selectedStopName = (String) adapterView.getItemAtPosition(position);
		// The dialog cannot be cancelled by the user; it closes on pause or through the alert's
		// Cancel.
		progressDialog = ProgressDialog.show(this, null, "Getting Estimated Arrival Times...", true, false);
		apiCalls.arrivalsAnnCall(selectedStopName);
	}

	// The progress dialog stays up behind the alert until Cancel, or until the retried call ends
	private void showErrorAlert() {
		new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("We're Sorry")
			.setMessage("Couldn't get the arrival times.  Please make sure you are connected to the internet.")
			.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// No new dialog is shown, so the old progress dialog covers the retry. If the
					// relogin or the repeated call fails, showErrorAlert runs again.
					apiCalls.reloginWithSelector(myApp, new RequestParams(), NearbyRouteListActivity.ARRIVAL_TIMES_ALERT);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// progressDialog is always set here, because the alert only appears after a
					// tap has started a call.
					progressDialog.dismiss();
				}
			})
			.show();
	}
}

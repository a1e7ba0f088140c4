/*
 * Shows a map for finding bus stops, tracking one vehicle and viewing points of interest, using a
 * local SQLite database and SharedPreferences. onCreate opens the database, loads the saved camera
 * settings and the stop, vehicle and shape extras, then requests the map asynchronously.
 * onMapReady installs listeners, adds site markers, places the selected stop and animates the
 * camera; when the animation finishes it starts vehicle polling and route drawing if those extras
 * were given. Each camera change redraws stop markers for the visible area once zoom is above 15.
 * Picking a stop in its dialog returns NAME and CODE to the caller, and the camera centre is saved
 * on pause and after a stop search.
 */
package jp.tordenor.thebustime;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class SearchByMapActivity extends FragmentActivity implements OnMapReadyCallback {

	public static final String PREFS_NAME = "TheBusPrefs";

	Context context;
	GoogleMap map;
	/**
	 * Stop markers drawn for the current visible region; rebuilt on every camera change and never
	 * holding the selected stop.
	 */
	ArrayList<Marker> markers;
	/**
	 * At most one vehicle marker exists; it is removed and re-added on each new position.
	 */
	Marker busMarker;
	Marker selectStopMarker;
	MarkerOptions busMarkerOptions;
	MarkerOptions selectStopMarkerOptions;
	private SQLiteDatabase db;
	Handler mHandler;
	/**
	 * Polling timer for the tracked vehicle; null until a vehicle lookup starts and again after
	 * onDestroy.
	 */
	Timer mTimer = null;

	/**
	 * Set from the intent extras in onCreate, or to empty strings when the intent carries no
	 * extras; an empty value means that feature is not requested.
	 */
	private String stopCode;
	private String vehicleCode;
	private String shape;
	boolean isOahu;
	String daddr;

	/**
	 * Camera centre: loaded from preferences, overwritten by the selected stop's position and
	 * saved from the live camera in writePrefs.
	 */
	private float latitude;
	private float longitude;
	float mapZoom;
	float mapTilt;

	boolean isMoveLocation;

	/**
	 * Polling period in milliseconds, built from a preference given in seconds.
	 */
	int interval;

	/**
	 * Last vehicle position drawn, so an unchanged fix does not redraw or move the camera.
	 */
	LatLng lastPoint;

	final static int RC_LOCATION_PERMISSIONS = 1;
	/**
	 * Order matters: the result handler compares the returned permission names against this array
	 * with Arrays.equals.
	 */
	final static String[] PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps);
		setToolbar();

		context = this;

		DatabaseHelper dbHelper = new DatabaseHelper(this, false);
		// The database stays open for the activity's lifetime and is closed in onDestroy.
		db = dbHelper.getReadableDatabase();

		readPrefs();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// getMapAsync returns before a map exists; the map field stays null until onMapReady, so
		// anything touching it must run from there on.
		mapFragment.getMapAsync(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			stopCode = extras.getString("stop");
			vehicleCode = extras.getString("vehicle");
			shape = extras.getString("shape");
		} else {
			stopCode = "";
			vehicleCode = "";
			shape = "";
		}

	}

	private void setToolbar() {
		// Find the toolbar view inside the activity layout
		Toolbar toolbar = findViewById(R.id.toolbar);

		toolbar.setTitle(R.string.search_bus_stop);
		toolbar.setTitleTextColor(Color.WHITE);

		// Inflate a menu to be displayed in the toolbar
		toolbar.inflateMenu(R.menu.menu_search);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_search_by_street: {
					Intent intent = new Intent(SearchByMapActivity.this,
							SearchBusStopActivity.class);
					// Request code 0 is not checked; onActivityResult only looks at the result
					// code.
					startActivityForResult(intent, 0);
					break;
				}
				case R.id.menu_search_vehicle:
					showEnterVehicleCodeDialog();
					break;

				case R.id.menu_search_destination:
					showSelectSiteDialog();
					break;

				case R.id.menu_preference: {
					Intent intent = new Intent(SearchByMapActivity.this,
							Settings.class);
					startActivity(intent);
					break;
				}
				}
				// Returns false for every item, handled or not.
				return false;
			}
		});

		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setInfoWindowAdapter(new CustomInfoAdapter());

		// Fires for every camera move, including the animation started at the end of this method.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				setBusStopMarker();
			}
		});

		// The snippet doubles as the marker's kind: "site" for points of interest, "bus" for the
		// vehicle, and otherwise the stop code.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				if (marker.getSnippet().equals("site")) {
					showInfoDialog(context, marker.getTitle());
				} else if (!marker.getSnippet().equals("bus")) {
					showBusstopDialog(marker.getTitle(), marker.getSnippet());
				}
			}

		});

		// From API 23 location access must be granted at run time before the my-location layer is
		// enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermission();
		} else {
			map.setMyLocationEnabled(true);
		}

		// setBusStopMarker reads and clears this list, so it must exist before camera callbacks
		// start arriving.
		markers = new ArrayList<Marker>();

		setSiteMarker();
		setBusMarker();

		// Reloads the saved centre, zoom, tilt and interval; a selected stop then replaces the
		// centre so the camera flies to that stop instead.
		readPrefs();

		if (!stopCode.equals("")) {
			setSelectStopMarker();
		}

		
		// Bearing 0 over 1000 ms. onCancel does nothing, so an interrupted animation skips vehicle
		// polling and route drawing.
		map.animateCamera(newCameraPosition(new LatLng(latitude,
				longitude), 0, mapTilt, mapZoom), 1000, new GoogleMap.CancelableCallback() {

			@Override
			public void onCancel() {

			}

			@Override
			public void onFinish() {
				if (!vehicleCode.equals("")) {
					getVehicleLocation();
				}
				if (!shape.equals("")) {
					drawBusRoute();
				}
			}
		});

	}

	public void checkPermission() {
		// The layer stays off unless fine location is already granted; otherwise the answer
		// arrives in onRequestPermissionsResult.
		map.setMyLocationEnabled(false);
		int permissionCheck = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, PERMISSIONS,
					RC_LOCATION_PERMISSIONS);
		} else {
			map.setMyLocationEnabled(true);
		}

	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case RC_LOCATION_PERMISSIONS:
			onRequestLocationPermissionsResult(permissions, grantResults);
		}
	}

	void onRequestLocationPermissionsResult(String[] permissions,
			int[] grantResults) {
		int[] okResults = { PackageManager.PERMISSION_GRANTED, // ACCESS_FINE_LOCATION
				PackageManager.PERMISSION_GRANTED, // ACCESS_COARSE_LOCATION
		};
		// Both names must come back in the same order and both be granted; for example grant
		// results of {GRANTED, DENIED} differ from okResults and show the toast.
		if (Arrays.equals(permissions, PERMISSIONS)
				&& Arrays.equals(grantResults, okResults)) {
			map.setMyLocationEnabled(true);
		} else {
			Toast.makeText(this, getString(R.string.no_location_permission),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setBusStopMarker() {
		// At zoom 15 or less every stop marker is removed: a zoom of 15.0 clears the map while
		// 15.5 queries the database.
		if (map.getCameraPosition().zoom <= 15) {
			for (int i = 0; i < markers.size(); i++) {
				markers.get(i).remove();
			}
			markers.clear();
		} else {
			// A Handler made on the main thread posts the query to a later pass of the main
			// looper, so marker calls stay on the UI thread.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					VisibleMapRegion region = new VisibleMapRegion(map
							.getProjection().getVisibleRegion());

					// Locale.JAPANESE keeps a dot as the decimal separator in the %.6f bounds,
					// which the SQL needs whatever the device locale is.
					String sql = String
							.format(Locale.JAPANESE,
									"select stop_name, stop_code, stop_lat, stop_lon from stops where stop_lat>=%.6f and stop_lat<=%.6f and stop_lon>=%.6f and stop_lon<=%.6f",
									region.minLat(), region.maxLat(),
									region.minLon(), region.maxLon());
					Cursor c = db.rawQuery(sql, null);

					boolean hasRow = c.moveToFirst();

					MarkerOptions options = new MarkerOptions();
					BitmapDescriptor descriptor = BitmapDescriptorFactory
							.fromResource(R.drawable.busstop);
					options.icon(descriptor);

					// The markers of the previous view go before this view's are added.
					for (int i = 0; i < markers.size(); i++) {
						markers.get(i).remove();
					}
					markers.clear();

					while (hasRow) {
						// The selected stop is skipped because setSelectStopMarker gives it its
						// own marker and icon.
						if (!stopCode.equals(c.getString(1))) {
							options.position(new LatLng(c.getFloat(2), c
									.getFloat(3)));
							options.title(c.getString(0));
							// The stop code travels in the snippet and reaches showBusstopDialog
							// as the code argument.
							options.snippet(c.getString(1));
							Marker marker = map.addMarker(options);
							markers.add(marker);
						}
						hasRow = c.moveToNext();
					}

					c.close();
				}
			});
		}
	}

	private void setSiteMarker() {
		boolean hasRow;
		Cursor c;

		// The Japanese name column is used only when the default locale is exactly Japan.
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			c = db.rawQuery("select name_jp, latitude, longitude from site",
					null);
		} else {
			c = db.rawQuery("select name, latitude, longitude from site",
					null);
		}
		hasRow = c.moveToFirst();

		MarkerOptions options = new MarkerOptions();
		BitmapDescriptor descriptor = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_maps_indicator_current_position);
		options.icon(descriptor);

		while (hasRow) {
			// Site coordinates are stored as integer millionths of a degree, so 21300000 becomes
			// 21.3.
			options.position(new LatLng(c.getInt(1) / 1e6f, c.getInt(2) / 1e6f));
			options.title(c.getString(0));
			options.snippet("site");
			map.addMarker(options);
			hasRow = c.moveToNext();
		}

		c.close();

	}

	/**
	 * Prepares the shared options for the vehicle marker; the position and title are filled in on
	 * each poll.
	 */
	private void setBusMarker() {
		busMarkerOptions = new MarkerOptions();
		BitmapDescriptor descriptor = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_bus);
		busMarkerOptions.icon(descriptor);
		busMarkerOptions.snippet("bus");
		// Anchors the icon at its bottom centre so the bottom of the image sits on the vehicle
		// position.
		busMarkerOptions.anchor(0.5f, 1.0f);
	}

	private void setSelectStopMarker() {

		Cursor c = db.rawQuery(
				"select stop_name, stop_lat, stop_lon from stops where stop_code=?",
				new String[] { stopCode });
		String stopName = "";
		// With no matching row the name stays empty and the marker falls on whatever centre was
		// already loaded.
		if (c.moveToFirst()) {
			stopName = c.getString(0);
			latitude = c.getFloat(1);
			longitude = c.getFloat(2);
		}
		c.close();
		// Removing the previous marker keeps only one selected stop on the map when a new stop is
		// picked.
		if (selectStopMarker != null) {
			selectStopMarker.remove();
		}
		selectStopMarkerOptions = new MarkerOptions();
		BitmapDescriptor descriptor = BitmapDescriptorFactory
				.fromResource(R.drawable.busstop_selected);
		selectStopMarkerOptions.icon(descriptor);
		selectStopMarkerOptions.title(stopName);
		selectStopMarkerOptions.snippet(stopCode);
		selectStopMarkerOptions.position(new LatLng(latitude, longitude));

		selectStopMarker = map.addMarker(selectStopMarkerOptions);

	}

	@Override
	protected void onResume() {
		super.onResume();
		readPrefs();
	}

	@Override
	protected void onPause() {
		if (mTimer != null) {
			// Polling stops here; onResume does not restart it, so tracking resumes only after a
			// new lookup.
			mTimer.cancel();
		}
		// Saves the live camera centre so the next start opens at the same place.
		writePrefs();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mTimer = null;
		db.close();
		super.onDestroy();
	}

	/**
	 * One inflated view is reused for all markers. Because getInfoWindow returns it, the map draws
	 * the whole window from it and does not call getInfoContents.
	 */
	private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;

		CustomInfoAdapter() {
			mWindow = getLayoutInflater().inflate(R.layout.info, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			TextView title = view.findViewById(R.id.txtTitle);
			title.setText(marker.getTitle());
		}
	}

	/**
	 * dir is the camera bearing in degrees, tilt the viewing angle and zoom the map zoom level.
	 */
	private CameraUpdate newCameraPosition(LatLng point, float dir, float tilt,
			float zoom) {
		CameraPosition camerapos = new CameraPosition.Builder().target(point)
				.bearing(dir).tilt(tilt).zoom(zoom).build();
		return CameraUpdateFactory.newCameraPosition(camerapos);
	}

	// draw shape.txt as bus routes on maps.
	private void drawBusRoute() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A latitude of 0.0 marks that no previous point exists, so the first row is only
				// stored and each later row draws one segment from its predecessor; three points
				// draw two segments.
				double lastLatitude = 0.0;
				double lastLongitude = 0.0;
				Cursor c = db
						.rawQuery(
								"select shape_pt_lat,shape_pt_lon from shapes where shape_id=? order by shape_pt_sequence asc",
								new String[] { shape });
				boolean hasRow = c.moveToFirst();
				while (hasRow) {
					if (lastLatitude != 0.0) {
						map.addPolyline(new PolylineOptions().add(
								new LatLng(lastLatitude, lastLongitude),
								new LatLng(c.getDouble(0), c.getDouble(1)))
								.width(10).color(Color.RED));
					}
					lastLatitude = c.getDouble(0);
					lastLongitude = c.getDouble(1);
					hasRow = c.moveToNext();
				}
				c.close();
			}
		});
	}

	private void showEnterVehicleCodeDialog() {
		final EditText edtInput = new EditText(this);
		// Numeric keyboard; the entered text is used as the vehicle code exactly as typed.
		edtInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Width is 50 pixels.
		edtInput.setLayoutParams(new ViewGroup.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.txt_enter_vehicle_id));
		dialog.setView(edtInput);
		dialog.setIcon(R.drawable.ic_bus);
		dialog.setPositiveButton(getString(R.string.btn_ok), new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any input, even an empty one, replaces the tracked vehicle and restarts
						// polling.
						vehicleCode = edtInput.getText().toString();
						getVehicleLocation();
					}
				});
		dialog.setNegativeButton(getString(R.string.btn_cancel), new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();

	}

	private void getVehicleLocation() {
		// Cancelling first keeps a single polling loop when a new vehicle is entered.
		if (mTimer != null) {
			mTimer.cancel();

			mTimer = null;
		}

		mHandler = new Handler();

		if (mTimer == null) {
			// Daemon timer, so it does not keep the process alive on its own.
			mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's thread; posting to a Handler created on the
					// main thread starts each AsyncTask from the UI thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							GetVehicleLocation task = new GetVehicleLocation();
							task.execute();

						}
					});
				}
			}, 0, interval);
		}

	}

	private void showSelectSiteDialog() {
		boolean hasRow;
		Cursor c;

		if (Locale.getDefault().equals(Locale.JAPAN)) {
			c = db.rawQuery("select name_jp from site order by name_jp", null);
		} else {
			c = db.rawQuery("select name from site order by name", null);
		}
		// The array is sized by the row count, so the loop fills it exactly.
		final String list[] = new String[c.getCount()];
		int i = 0;
		hasRow = c.moveToFirst();

		while (hasRow) {
			list[i] = c.getString(0);
			hasRow = c.moveToNext();
			i++;
		}
		c.close();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.txt_where_you_go));
		dialog.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The chosen name is looked up again to get its coordinates.
				moveToDestination(list[item]);
			}
		});
		dialog.show();
	}

	private void moveToDestination(String destination) {
		Cursor c;
		// Doubling single quotes keeps a name such as Kid's Park inside the SQL string literal as
		// 'Kid''s Park'.
		String s = destination.replace("'", "''");
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			c = db.rawQuery(
					"select latitude, longitude from site where name_jp='" + s
							+ "'", null);
		} else {
			c = db.rawQuery(
					"select latitude, longitude from site where name='" + s
							+ "'", null);
		}
		if (c.moveToFirst()) {
			// Only the centre moves to the site's microdegree position; the zoom is kept.
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(c
					.getInt(0) / 1e6f, c.getInt(1) / 1e6f)));
		}
		c.close();
	}

	private void showBusstopDialog(String name, String code) {
		// A marker titled with the current-position text only shows a toast.
		if (name.equals(getString(R.string.txt_current_position))) {
			Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
		} else {
			BusstopDialogTask busstopDialogTask = new BusstopDialogTask();
			// The name and code are passed through, and XmlParserUtil is called with the code off
			// the UI thread.
			busstopDialogTask.execute(new String[] { name, code });
		}
	}

	// show transit directions to and from a site using site.txt.
	private void showInfoDialog(Context mContext, String title) {

		// Same quote doubling as moveToDestination, so names with apostrophes still match.
		String s = title.replace("'", "''");
		Cursor c;
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			c = db.rawQuery(
					"select fromW, toW, fromA, toA, addr from site where name_jp='"
							+ s + "'", null);
		} else {
			c = db.rawQuery(
					"select fromW, toW, fromA, toA, addr from site where name='"
							+ s + "'", null);
		}

		if (c.moveToFirst()) {
			String new_line = "\n";

			try {
				// The bytes of backslash-n are plain ASCII, so decoding them as UTF-8 gives the
				// same two characters; the replace calls below turn that stored escape into a real
				// line break.
				byte[] bytes = "\\n".getBytes("ISO-8859-1");
				new_line = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			List<String> list = new ArrayList<String>();
			// addr runs parallel to list: entry i of list opens route addr.get(i).
			final List<String> addr = new ArrayList<String>();
			// A column holding fewer than two characters has no route text, so that direction is
			// left out.
			if (c.getString(0).length() > 1) {
				list.add(getString(R.string.txt_from_waikiki)
						+ "\n"
						+ c.getString(0).replace(new_line, "\n"));
				addr.add("&saddr=" + getString(R.string.addr_waikiki) + "&daddr="
						+ c.getString(4));
			}
			if (c.getString(1).length() > 1) {
				list.add(getString(R.string.txt_to_waikiki)
						+ "\n"
						+ c.getString(1).replace(new_line, "\n"));
				addr.add("&saddr=" + c.getString(4) + "&daddr="
						+ getString(R.string.addr_waikiki));
			}
			if (c.getString(2).length() > 1) {
				list.add(getString(R.string.txt_from_alamoana)
						+ "\n"
						+ c.getString(2).replace(new_line, "\n"));
				addr.add("&saddr=" + getString(R.string.addr_alamoana)
						+ "&daddr=" + c.getString(4));
			}
			if (c.getString(3).length() > 1) {
				list.add(getString(R.string.txt_to_alamoana) + "\n"
						+ c.getString(3).replace(new_line, "\n"));
				addr.add("&saddr=" + c.getString(4) + "&daddr="
						+ getString(R.string.addr_alamoana));
			}
			if (isOahu) {
				// This item is appended after all route items and has no addr entry.
				list.add(getString(R.string.txt_from_your_location));
				// Kept in a field so it outlives the cursor that is closed below.
				daddr = c.getString(4);
			}

			final String[] items = list.toArray(new String[0]);

			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(title);
			dialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// With three route items plus the location item, tapping index 3 fails this
					// check and takes the else branch.
					if (addr.size() > which) {
						String url = getString(R.string.uri_google_transit)
								+ addr.get(which);
						showGoogleTransit(url);
					} else {
						isMoveLocation = false;
					}
				}
			});
			// OK only closes the dialog.
			dialog.setPositiveButton(getString(R.string.btn_ok), null);
			dialog.show();
		}
		c.close();
	}

	private void showGoogleTransit(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The returned CODE replaces the selected stop, and setSelectStopMarker moves latitude
			// and longitude to that stop.
			stopCode = data.getStringExtra("CODE");
			if (!stopCode.equals("")) {
				setSelectStopMarker();
			}
			// The camera moves to the picked stop at zoom 15. writePrefs must run here. onResume
			// follows and readPrefs reloads latitude and longitude from the store, which apply()
			// has already updated in memory.
			mapZoom = 15.0f;
			map.animateCamera(newCameraPosition(new LatLng(latitude, longitude), 0, mapTilt, mapZoom));
			writePrefs();
		}
	}

	/**
	 * Fetches the stop's list through XmlParserUtil off the UI thread and then shows a dialog on
	 * the UI thread that can return the stop to the caller.
	 */
	private class BusstopDialogTask
			extends AsyncTask<String, Void, Void> {

		String name, code, msg;
		TreeSet set;

		@Override
		protected void onPreExecute() {
			// Gives set a value before doInBackground runs; doInBackground then replaces it with
			// the parser's result.
			set = new TreeSet();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			name = params[0];
			code = params[1];
			XmlParserUtil parser = new XmlParserUtil(params[1]);
			set = parser.getBusstopList();
			msg = getString(R.string.txt_stop_here);
			Iterator it = set.iterator();
			while (it.hasNext()) {
				// Entries are appended in the TreeSet's sorted order, each in brackets, such as
				// "[A][B]".
				msg += "[" + it.next() + "]";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);

			dialog.setTitle(name);
			// An empty set gives a dialog with only a title and buttons.
			if (set.size() > 0) {
				dialog.setMessage(msg);
			}
			dialog.setIcon(R.drawable.busstop);
			dialog.setPositiveButton(getString(R.string.btn_select),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("NAME", name);
							intent.putExtra("CODE", code);
							// Ends this activity with the stop's name and code as its result.
							setResult(RESULT_OK, intent);
							finish();
						}
					});
			dialog.setNegativeButton(getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.show();
		}
	}

	private class GetVehicleLocation
			extends AsyncTask<Void, Void, LatLng> {

		@Override
		protected LatLng doInBackground(Void... params) {
			// vehicleCode is read when the task runs, so a code entered later is used by the next
			// poll.
			XmlParserUtil parser = new XmlParserUtil(vehicleCode);
			return parser.getVehicleLocation();
		}

		@Override
		protected void onPostExecute(LatLng point) {
			if (point != null) {
				// An identical position only logs, so the camera does not jump back while the user
				// pans.
				if (!point.equals(lastPoint)) {
					if (busMarker != null) {
						busMarker.remove();
					}
					busMarkerOptions.position(point);
					busMarkerOptions.title(vehicleCode);
					busMarker = map.addMarker(busMarkerOptions);
					// The camera follows the bus at the current zoom.
					map.animateCamera(CameraUpdateFactory.newLatLng(point));
					lastPoint = point;
				} else {
					Log.v("timer", "---");
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.txt_cannot_find_vehicle),
						Toast.LENGTH_SHORT).show();
				// A failed lookup stops polling until a new vehicle code is entered. After onDestroy
				// there is no timer left to stop.
				if (mTimer != null) {
					mTimer.cancel();
				}
			}
			super.onPostExecute(point);

		}
	}

	// Write current location to SharedPreferences
	private void writePrefs() {
		// Only the map centre is saved here, the camera's once the map is ready. Zoom and tilt
		// come from the default preferences.
		if (map != null) {
			latitude = (float) map.getCameraPosition().target.latitude;
			longitude = (float) map.getCameraPosition().target.longitude;
		}
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("LAT", latitude);
		editor.putFloat("LON", longitude);
		editor.apply();
	}

	// Read current location and map settings from SharedPreferences
	private void readPrefs() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// These defaults apply only when no centre has been saved yet.
		latitude = settings.getFloat("LAT", 21.278387f);
		longitude = settings.getFloat("LON", -157.828160f);
		settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Stored as a string in seconds; "15" becomes 15000 ms, and a non-numeric value would
		// throw NumberFormatException.
		interval = Integer.parseInt(settings.getString("prefUpdateInterval",
				"15")) * 1000;
		// Zoom and tilt are also stored as strings and parsed; defaults are 16 and 60.
		mapZoom = Float.parseFloat(settings.getString("prefMapZoomLevel", "16"));
		mapTilt = Float.parseFloat(settings.getString("prefMapTilt", "60"));
	}

}

/*
 * Shows upcoming bus arrivals for one saved stop and lets the user pick another stop or look at a
 * bus on a map. The chosen stop's name and code live in SharedPreferences. onResume reads them,
 * looks up the stop's coordinates in the local database and starts a background fetch. onPause
 * writes them back and empties the list. A search screen returns NAME and CODE through
 * onActivityResult, which updates the stop and saves it at once. Tapping an arrival opens a dialog
 * with its distance from the stop and, when the data allows, a button that opens the map for that
 * vehicle or route.
 */
package jp.tordenor.thebustime;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class TheBusTimeActivity extends ListActivity implements View.OnClickListener {

    public static final String PREFS_NAME = "TheBusPrefs";
    ArrayList<TimetableItem> arrivals = new ArrayList<TimetableItem>();
    ArrayAdapter<String> adapter;
    ArrayList<String> list;
    private SQLiteDatabase db;
    private ImageButton btnSearch;
    private ImageButton btnUpdate;
    private TextView txtTime;
    private TextView txtNow;
    /**
     * The selected stop: name and code come from preferences or a search result, latitude and
     * longitude from the stops table via setStopLatLng; an empty code means no stop is chosen yet.
     */
    private BusStop yourStop;
    private TextView txtBusStop;
    private boolean isCopyDb;
    /**
     * versionCode last recorded in preferences, raised to the installed one by setDatabase and
     * saved by writePrefs on every pause or stop selection.
     */
    private int packageVer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(ContextCompat.getColor(TheBusTimeActivity.this, R.color.white));
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = null;
                switch (item.getItemId())
                {
                    case R.id.menu_search_by_street:
                        intent = new Intent(TheBusTimeActivity.this, SearchBusStopActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case R.id.menu_hea:
                        Uri uri = Uri.parse("http://hea.thebus.org/");
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        break;
                    case R.id.menu_preference:
                        intent = new Intent(getApplicationContext(), Settings.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        isCopyDb = false;
        // Must run before readPrefs or setStopLatLng, since both query db; onCreate always
        // precedes onResume, so the handle is ready in time.
        setDatabase();

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        list = new ArrayList<String>();
        yourStop = new BusStop();

        txtBusStop = findViewById(R.id.txtBusStop);
        txtTime = findViewById(R.id.txtTime);
        txtNow = findViewById(R.id.txtNow);
        btnSearch = findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);
    }


    /**
     * Compares the saved versionCode with the installed one: saved 3 and installed 4 sets isCopyDb
     * and packageVer to 4, while saved 4 and installed 4 leaves isCopyDb false. A first run reads
     * 0, so any versionCode of 1 or more counts as newer; if the package lookup fails, ver stays
     * 1.
     */
    private void setDatabase() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        packageVer = prefs.getInt("ver", 0);

        int  ver = 1;
        try {
            ver = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The installed versionCode becomes the one writePrefs stores under "ver".
        if (ver > packageVer) {
            isCopyDb = true;
            packageVer = ver;
        }

        DatabaseHelper mySQLiteHelper = new DatabaseHelper(this, isCopyDb);
        db = mySQLiteHelper.openDatabase();
    }


    /** ボタンイベント */
    @Override
    public void onClick(View v) {
        // Compares view identity, so only the two buttons registered in onCreate are handled.
        if (v == btnSearch)
            searchBusStop();
        else if (v == btnUpdate)
            updateScheduleList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prefs are read before the refresh because updateScheduleList only fetches when
        // txtBusStop holds a name, and MakeTableTask uses yourStop's code.
        readPrefs();

        updateScheduleList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the chosen stop across restarts; clearing the list keeps stale
        // arrivals from showing when the activity returns.
        writePrefs();

        resetScheduleList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    /** リストを選択したときの処理 */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The cast relies on the list adapter holding TimetableItem objects, as both adapters set
        // in this class are built from TimetableItem lists.
        TimetableItem item =  (TimetableItem)l.getItemAtPosition(position);
        final String  vehicle = item.getVehicle();
        final String  shape= item.getShape();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.txt_vehicle_no) + vehicle);
        dialog.setIcon(R.drawable.ic_bus);
        
        // 現在の車両位置ボタン
        if ( ! vehicle.equals("???") ) 
        	dialog.setPositiveButton(getString(R.string.btn_vehicle_location), new AlertDialog.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
	        			Intent intent = new Intent(TheBusTimeActivity.this, SearchByMapActivity.class);
	        			intent.putExtra("stop", yourStop.getCode());
	        			intent.putExtra("vehicle", vehicle);
	        			intent.putExtra("shape", shape);
	        			startActivityForResult(intent, 0);
	    			}
	    		});
        else if ( ! shape.equals("") )
        	// バス経路ボタン
        	dialog.setPositiveButton(getString(R.string.btn_vehicle_route), new AlertDialog.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
	        			Intent intent = new Intent(TheBusTimeActivity.this, SearchByMapActivity.class);
	        			intent.putExtra("stop", yourStop.getCode());
	        			intent.putExtra("vehicle", "");
	        			intent.putExtra("shape", shape);
	        			startActivityForResult(intent, 0);
	    			}
	    		});
        
        // 距離（または、現在地までのGPS情報なし）
        double dist = getDistance(item.getLatitude(), item.getLongitude() );
        if (dist > 0.0 )
            dialog.setMessage(Double.toString(dist) + getString(R.string.txt_distance_unit));
        else 
            dialog.setMessage(getString(R.string.txt_no_gps));
        
        dialog.setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Distance from the selected stop to the given coordinates, rounded to one decimal. A latitude
     * string of "0" yields 0.0; otherwise both strings must parse as doubles. Unless the unit
     * string is "miles off", the value is multiplied by 1.609344, the kilometres-per-mile factor.
     * Rounding example: 2.3456 becomes Math.round(23.456) = 23, then 23 / 10 = 2.3.
     */
    private double getDistance(String slat, String slon) {
        double dist = 0.0;

        if ( ! slat.equals("0") ) {
            dist = CalcDistance.getDistance(
                    yourStop.getLatitude(), yourStop.getLongitude(),
                    Double.parseDouble(slat), Double.parseDouble(slon));
            if ( ! getString(R.string.txt_distance_unit).equals("miles off") )
                dist = dist * 1.609344;

            dist = (double)Math.round(dist*10)/10;
        }

        return dist;
    }

    /** timetableの更新処理 */
    private void updateScheduleList() {
        // An empty stop name means no stop is chosen yet, so nothing is fetched and the list stays
        // as it is.
        if (txtBusStop.getText().length() > 0) {
            Animation a = AnimationUtils.loadAnimation(this, R.anim.slidelist);
            LayoutAnimationController controller = new LayoutAnimationController(a, 1);
            getListView().setLayoutAnimation(controller);

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
            btnUpdate.startAnimation(anim);

            // A new task per refresh, since an AsyncTask can run only once; refreshes started
            // close together each replace arrivals when they finish.
            MakeTableTask task = new MakeTableTask();
            task.execute();
        }
    }

    /** timetableのクリア */
    private void resetScheduleList() {
        ArrayList<TimetableItem> emptyArrayList = new ArrayList<TimetableItem>();
        ListAdapter listadapter = new ListAdapter(getApplicationContext(), emptyArrayList);
        listadapter.clear();
        setListAdapter(listadapter);

        txtTime.setVisibility(View.GONE);
        txtNow.setVisibility(View.GONE);
    }

    /** Search画面へ遷移 */
    private void searchBusStop() {
        Intent intent;

        intent = new Intent(TheBusTimeActivity.this, SearchByMapActivity.class);
        startActivityForResult(intent, 0);
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {     
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(resultCode) {
        case RESULT_OK:
            yourStop.setName( data.getStringExtra("NAME"));
            txtBusStop.setText(yourStop.getName()); 
            yourStop.setCode(data.getStringExtra("CODE"));
            setStopLatLng();
            // Saved at once because onResume runs after this callback and calls readPrefs; without
            // this write, the stop saved at onPause would overwrite the new choice.
            writePrefs();
            break;
        default:
            break;
        }
    }

    /** GPSデータの取得 */
    private void setStopLatLng() {
        //データベースより、Lat Lonを検索して、
        if (!yourStop.getCode().equals("")) {
            // Parameter binding keeps the stop code out of the SQL text; with no matching row the
            // previous coordinates stay in yourStop.
            Cursor c = db.rawQuery("select stop_lat, stop_lon from stops where stop_code=?", new String[] { yourStop.getCode() });
            if (c.moveToFirst()) {
                yourStop.setLatitude(c.getFloat(0));
                yourStop.setLongitude(c.getFloat(1));
            }
            c.close();
        }
    }

    /** Prefよりデータの取り出し */
    private void readPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Missing keys default to empty strings, which leaves updateScheduleList idle and makes
        // setStopLatLng skip its query.
        yourStop.setName(prefs.getString("FROM", ""));
        txtBusStop.setText(yourStop.getName());
        yourStop.setCode(prefs.getString("STOP", ""));

        setStopLatLng();
    }

    /** Prefsへデータの書き込み */
    private void writePrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("FROM", yourStop.getName());
        prefsEditor.putString("STOP", yourStop.getCode());
        // Stores the versionCode whose database setDatabase made sure of.
        prefsEditor.putInt("ver", packageVer);

        // apply writes to disk asynchronously, but the in-memory values change at once, so a
        // readPrefs right after sees them.
        prefsEditor.apply();
    }

    /**
     * Fetches arrivals off the UI thread. Each task fills a list of its own, made in onPreExecute
     * and filled in doInBackground; onPostExecute makes it the arrivals shown.
     */
    private class MakeTableTask extends AsyncTask<String, Void, String> {
        private ArrayList<TimetableItem> items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            items = new ArrayList<TimetableItem>();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // APIより、バスの到着情報を取得する。
            XmlParserUtil xmlParserUtil = new XmlParserUtil(yourStop.getCode());
            // Runs off the UI thread because it opens a network connection; getTimestamp is read
            // afterwards since the timestamp is only filled while arrivals are parsed.
            items = xmlParserUtil.getArrivalList(items);

            return xmlParserUtil.getTimestamp();
        }

        @Override
        protected void onPostExecute(String stamp) {
            super.onPostExecute(stamp);

            txtTime.setText(stamp);

            // An empty stamp means no timestamp was parsed, as when the fetch fails; the current
            // list is left unchanged and only a toast is shown.
            if (stamp.length() > 0) {
                txtTime.setVisibility(View.VISIBLE);
                txtNow.setVisibility(View.VISIBLE);

                arrivals = items;
                Collections.sort(arrivals, new DataComparator(stamp));
                ListAdapter listadapter = new ListAdapter(getApplicationContext(), arrivals);
                setListAdapter(listadapter);
            }
            else {
                Toast.makeText(TheBusTimeActivity.this, getString(R.string.txt_cannot_get_infomation), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

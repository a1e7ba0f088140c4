/*
 * Lets the user search bus stops by name and returns the chosen stop's name and code to the caller
 * through setResult. Each text change encodes the query as Shift_JIS and starts a search from 0. A
 * RegExpTask downloads result pages in the background, pulls stop codes and names out of the HTML
 * with a regex, and appends them on the UI thread to code and dataList. When more results exist, a
 * final "show more" row is added; clicking it removes that row and loads the next page from st
 * while keeping the scroll position.
 */
package jp.tordenor.thebustime;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchBusStopActivity extends FragmentActivity
			implements View.OnClickListener, SearchView.OnQueryTextListener {

	private String keyword;	// 検索ワード
	/**
	 * Stop numbers kept in step with dataList, so entry i here is the code of stop row i.
	 */
	ArrayList<String> code=new ArrayList<String>();
	/**
	 * Each row map has NAME and CODE keys, which the adapter binds to the two text lines.
	 */
	List<Map<String, String>> dataList=new ArrayList<Map<String, String>>();
	SimpleAdapter adapter;
	private ListView list;
    /**
     * Scroll position saved before loading more rows and restored in onPostExecute; a new search
     * resets both to 0.
     */
    private int topPosition, topPositionY;
	private RegExpTask task;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		setToolbar();

		SearchView svKeyword = findViewById(R.id.svKeyword);
		svKeyword.setIconifiedByDefault(false);
		svKeyword.setOnQueryTextListener(this);

		list = findViewById(R.id.listBusStop);
		adapter = new SimpleAdapter(SearchBusStopActivity.this,
				dataList,android.R.layout.simple_list_item_2,
				new String[]{"NAME", "CODE"},
				new int[]{android.R.id.text1, android.R.id.text2});
		list.setAdapter(adapter);

		// リストの選択
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The cast holds because rows use simple_list_item_2, whose root view is a
				// TwoLineListItem.
				TwoLineListItem row = (TwoLineListItem) view;
				String item = row.getText1().getText().toString();
				if(item.equals(getString(R.string.txt_show_more))){
					topPosition = list.getFirstVisiblePosition();
					// The pixel offset of the first visible row is saved too, so the list does not
					// shift after the append.
					topPositionY = list.getChildAt(0).getTop();
					dataList.remove(position);
					// The last search has already advanced st by 10, so this asks for the next page
					// and appends to the list.
					getData(st);
				}else{
					Intent intent = new Intent();
					intent.putExtra("NAME", item);
					// The row position indexes code directly because the "show more" row is always
					// last and has no entry in code.
					intent.putExtra("CODE", code.get(position));
					setResult(RESULT_OK,intent);
					finish();
				}
			}
		});

	}

	// Implements View.OnClickListener interface
	@Override
	public void onClick(View v) {
	}

	private void setToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.search_bus_stop);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	// Implements SearchView.OnQueryTextListener
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to SearchView's default handling; searching already runs
		// on every text change.
		return false;
	}

	// Implements SearchView.OnQueryTextListener
	@Override
	public boolean onQueryTextChange(String query) {
		try {
			// If encoding fails, keyword keeps its previous value and that is searched again.
			keyword = URLEncoder.encode(query, "shift_jis");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		getData(0);
		return false;
	}
	private int st;
	private void getData(int startNumber) {
		st = startNumber;
		// Start 0 means a new search, so both lists are cleared and the list scrolls to the top.
		// Any other start appends. A search still running is cancelled, so its rows never show.
		if(st == 0){
			dataList.clear();
			code.clear();
			topPosition = topPositionY = 0;
		}
		adapter.notifyDataSetChanged();
		if(task != null){
			task.cancel(true);
		}
		task = new RegExpTask();
		task.execute(keyword);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	// ネットワーク接続処理
	private class RegExpTask extends AsyncTask<String, Void, Void> {
		// The task fetches from its own start and gathers its rows apart; onPostExecute hands
		// them to the shown lists on the UI thread.
		private int start = st;
		private final List<String> codes = new ArrayList<String>();
		private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			String pat;
			Pattern p;
			Matcher m;
			String html;
			boolean hasNext = false;
			byte[] byt;
			int cnt = 0;
			// Keeps fetching pages until at least 10 stops are gathered; a page without the "More
			// Stops" marker adds 10 to cnt to end the loop. Example: 4 stops and the marker give
			// cnt 4 and start 10, so the next page is fetched; 10 more give cnt 14 and the loop
			// stops.
			while(cnt < 10){
				// params[0] is the keyword already encoded, and start is the result offset of the
				// page to fetch.
				String url = "http://hea.thebus.org/?start="+Integer.toString(start)+"&q="+params[0];
				try {
					byt = WebUtil.getHttp(url);
					if(byt != null){
						html = new String(byt, "shift_jis");
						// Bold tags are removed so highlighted matches do not split the name
						// captured below.
						html = html.replaceAll("<b>","");
						html = html.replaceAll("</b>","");
						// Group 1 is the numeric stop code after "s=", group 2 the name up to the
						// first <br>.
						pat = "s=(\\d+)'>(.+?)<br>";
						p = Pattern.compile(pat);
						m = p.matcher(html);
						m.reset();
						while (m.find()){
							codes.add(m.group(1));
							Map<String, String> data = new HashMap<String, String>();
							data.put("NAME", m.group(2).trim());
							data.put("CODE", "Stop: "+m.group(1));
							rows.add(data);
							cnt++;
						}
						hasNext =checkHasNext(html);
						if(!hasNext){
							cnt = cnt+10;
						}
					}else{
						// No response: stop instead of retrying forever
						break;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// hasNext reflects only the last page fetched, so the "show more" row appears only if
			// that page had the marker.
			if(hasNext){
				Map<String, String> data = new HashMap<String, String>();
				data.put("NAME", getString(R.string.txt_show_more));
				data.put("CODE", "");
				rows.add(data);
			}
			return null;
		}

		private boolean checkHasNext(String html) {
			boolean b = false;
			String pat = "More Stops";
			Pattern p = Pattern.compile(pat);
			Matcher m = p.matcher(html);
			m.reset();
			if(m.find()){
				b = true;
				// Advancing start here makes the next loop pass, and any later page request, use
				// the next offset.
				start = start + 10;
			}
			return b;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Writing start back to st lets the next "show more" click continue where this task
			// stopped.
			st = start;
			code.addAll(codes);
			dataList.addAll(rows);
			// A list that is still empty after the append, whether no stops matched or nothing
			// could be fetched, shows a toast instead.
			if(dataList !=null && !dataList.isEmpty()){
				adapter.notifyDataSetChanged();
				list.setSelectionFromTop(topPosition, topPositionY);
			}else{
				adapter.notifyDataSetChanged();
				Toast.makeText(SearchBusStopActivity.this,
						getString(R.string.txt_no_http_data),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}

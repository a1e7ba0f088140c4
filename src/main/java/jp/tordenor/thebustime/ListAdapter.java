/*
 * Shows each TimetableItem as one row of departure time, sign and bus number, inflating the
 * timetable layout only when the list offers no view to reuse.
 */
package jp.tordenor.thebustime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends ArrayAdapter<TimetableItem>{
	private LayoutInflater mInflater;// インフレーター
	/**
	 * These fields only hold the views of the row bound last and are looked up again on every
	 * call.
	 */
	private TextView mDeparture;     // 発車時刻
	private TextView mLocation;		 // 行き先
	private TextView mBusNumber;     // 運行番号


	public ListAdapter(Context context, List<TimetableItem> objects) {
		super(context, 0, objects);
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view = convertView;
	    if (null == view) {
	        view = mInflater.inflate(R.layout.timetable, null);
	    }

	    TimetableItem item = getItem(position);
	    // With a null item the reused row keeps its previous text.
	    if(item != null){
	    	mDeparture = view.findViewById(R.id.txtDeparture);
	    	mDeparture.setText(item.getDeparture());

	    	mLocation = view.findViewById(R.id.txtLocation);
	    	mLocation.setText(item.getSign());

	    	mBusNumber = view.findViewById(R.id.txtBusNumber);
	    	mBusNumber.setText(item.getBusNumber());
	    }

	    return view;
	}

}

/*
 * Fills each hospital row with the name on top and the id below, inflating a new row only when the
 * list has no recycled view to hand over.
 */
package com.cydarix.angels_sk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.Hospital;

import java.util.Vector;

/**
 * One row per hospital: its name, and its id, which is what its QR code carries.
 */
public class HospitalRowAdapter extends ArrayAdapter<Hospital>{

	/**
	 * The same vector handed to ArrayAdapter, so the positions getView reads match the adapter's
	 * count.
	 */
	private Vector<Hospital> items;

	public HospitalRowAdapter(Context context, int textViewResourceId, Vector<Hospital> items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.hospital_list_row, null);            
		}

		Hospital o = items.get(position);
		
		// A null hospital leaves the row as it was; a recycled row would still show the hospital
		// it held before.
		if (o != null){
			((TextView) v.findViewById(R.id.toptext)).setText(o.getName());
			((TextView) v.findViewById(R.id.bottomtext)).setText(o.getId());
		}

		return v;
	}
}

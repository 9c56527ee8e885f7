/*
 * Fills each department row with the name in the top text and the description in the bottom one,
 * reusing the row view the list recycles when it passes one.
 */
package com.cydarix.angels_sk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.Department;

import java.util.Vector;

/**
 * One row per department: its name and description.
 */
public class DepartmentRowAdapter extends ArrayAdapter<Department>{

	/**
	 * The same vector handed to ArrayAdapter, so getView reads the rows the adapter counts.
	 */
	private Vector<Department> items;

	public DepartmentRowAdapter(Context context, int textViewResourceId, Vector<Department> items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.department_list_row, null);            
		}

		Department o = items.get(position);
		
		// A null entry leaves the texts untouched, which on a recycled row means the previous
		// department's texts stay shown.
		if (o != null){
			((TextView) v.findViewById(R.id.toptext)).setText(o.getName());
			((TextView) v.findViewById(R.id.bottomtext)).setText(o.getDescription());
		}

		return v;
	}
}

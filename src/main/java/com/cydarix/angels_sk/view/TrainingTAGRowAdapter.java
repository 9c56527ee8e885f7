/*
 * Fills rows of the training-tag list. Each row shows the name of the risk on the department map
 * tag that the entry refers to, the entry's message, a check icon when completed and an on or off
 * necessity icon. The convert view is reused when Android passes one, and the position indexes the
 * items vector directly.
 */
package com.cydarix.angels_sk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.DepartmentMap;
import com.cydarix.angels_sk.entity.TAG;
import com.cydarix.angels_sk.entity.TrainingTAG;

import java.util.Vector;

public class TrainingTAGRowAdapter extends ArrayAdapter<TrainingTAG>{

	private Vector<TrainingTAG> items;
	private DepartmentMap map;

	public TrainingTAGRowAdapter(Context context,DepartmentMap map, int textViewResourceId, Vector<TrainingTAG> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.map=map;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.training_tag_list_row, null);            
		}

		TrainingTAG o = items.get(position);
		
		if (o != null){
		
			ImageView iv_needed = (ImageView) v.findViewById(R.id.training_tag_row_needed);
			ImageView iv_completed = (ImageView) v.findViewById(R.id.training_tag_row_completed);
			TextView tt = (TextView) v.findViewById(R.id.training_tag_row_name);
			TextView bt = (TextView) v.findViewById(R.id.training_tag_row_description);
		
			if(tt!=null){
				
				// Looks up the map tag by the entry's stored ID. The map must hold that ID,
				// because the result is used without a null check.
				TAG actual_tag= map.getTAG(o.getDepartment_tag_id());
				tt.setText(actual_tag.getRisk_attached().getName());
			}
			
			if(bt!=null){
				
				bt.setText(o.getMessage());
			}
			
			// Clearing the icon when the entry is not completed stops a recycled row from keeping
			// a check mark from an earlier entry.
			if(o.isCompleted()) iv_completed.setImageResource(R.drawable.check_on);
			else iv_completed.setImageDrawable(null);
			
			if(o.isIs_needed()) iv_needed.setImageResource(R.drawable.necessary_on);
			else iv_needed.setImageResource(R.drawable.necessary_off);
		
		}

		return v;
	}
}

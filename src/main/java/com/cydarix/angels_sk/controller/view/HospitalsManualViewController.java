/*
 * Lists the model's hospitals for manual choice. While no data retrieval is running, a tap on a
 * valid row stores that hospital as the departments-list request in the model, shows the loading
 * layout and sends the request. The back button returns to hospital scanning.
 */
package com.cydarix.angels_sk.controller.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.entity.Hospital;
import com.cydarix.angels_sk.view.HospitalRowAdapter;

import java.util.Vector;

public class HospitalsManualViewController extends AngelsViewController {
	
	public HospitalsManualViewController(Angels40_main_metaio act) {
			super(act);
			loadListeners();
	}
	private void loadListeners() {
		View button_back = activity.findViewById(R.id.hospitals_list_manual_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.HOSPITALS_AUTO)) {
					initCurrentLayout();
				}
			}
		});		
		ListView v = (ListView) activity.findViewById(R.id.hospitals_list_manual_listview_hospitals);
		Vector<Hospital> dps = model.getHospitals();
		HospitalRowAdapter hra = new HospitalRowAdapter(activity, R.layout.hospital_list_row, dps);
		v.setAdapter(hra);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clicked_view, int position, long id) {
				onListViewClicked(position);					
			}
		});
		
	}

	private void onListViewClicked(int position) {
		// The size is read from the model at click time. Positions outside 0 to size-1 are
		// ignored, so with 3 hospitals, position 3 does nothing.
		if(!model.isDataRetrieving() && (position >= 0 && position < model.getHospitals().size())) {
			Hospital h1 = model.getHospitals().get(position);
			model.setDepartmentsListRequest(this, h1);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.showLoadingLayout(true);
					model.getDataAccessController().sendDepartmentsListRequest();	
				}
			});
		}
	}
	
}

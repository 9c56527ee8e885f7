/*
 * Lists the model's departments for manual choice. While no data retrieval is in progress, tapping
 * a row stores that department as the navigation request in the model, shows the loading layout
 * and sends the navigation request. The back button returns to department scanning.
 */
package com.cydarix.angels_sk.controller.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;
import com.cydarix.angels_sk.entity.Department;
import com.cydarix.angels_sk.view.DepartmentRowAdapter;

import java.util.Vector;

public class DepartmentsManualViewController extends AngelsViewController {
	
	public DepartmentsManualViewController(Angels40_main_metaio act) {
		super(act);
		loadEventsListeners();
	}
	
	private void loadEventsListeners() {
		View button_back = activity.findViewById(R.id.departments_list_manual_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.DEPARTMENTS_AUTO)) {
					initCurrentLayout();
				}
			}
		});
		Vector<Department> dps = model.getDepartments();
		// The adapter and the click handler both use model.getDepartments(), so a row's position
		// is the index of its department in that vector.
		DepartmentRowAdapter dra = new DepartmentRowAdapter(activity, R.layout.department_list_row, dps);
		ListView v = (ListView) activity.findViewById(R.id.departments_list_manual_listview);
		v.setAdapter(dra);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clicked_view, int position, long id) {
				onListViewClicked(position);					
			}
		});
	}

	protected void onListViewClicked(int position) {
		if(!model.isDataRetrieving()) {
			Vector<Department> dps = model.getDepartments();
			Department dp = dps.get(position);
			model.setDepartmentNavigationRequest(this, dp);
			// The target is set in the model before this runnable is posted. The view change and
			// the send then run on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.showLoadingLayout(true);
					model.getDataAccessController().sendDepartmentNavigationRequests();
				}
			});
		}
	}

}

/*
 * Controls the department training screen, where the only action is a back button that returns to
 * department navigation when the model accepts that state change; onDrawFrame does nothing.
 */
package com.cydarix.angels_sk.controller.view;

import android.view.View;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ANGELS_VISUALIZATION_STATE;

public class DepartmentTrainingViewController extends AngelsViewController  {
	
	public DepartmentTrainingViewController(Angels40_main_metaio act) {
		super(act);
		loadEventsListeners();
	}
	
	private void loadEventsListeners() {
		View back_button = activity.findViewById(R.id.department_training_button_back);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(model.switchVisualizationState(ANGELS_VISUALIZATION_STATE.DEPARTMENT_NAVIGATION)) {
					initCurrentLayout();
				}
			}
		});
	}

	public void onDrawFrame() {
		//Not used here
	}

	
}

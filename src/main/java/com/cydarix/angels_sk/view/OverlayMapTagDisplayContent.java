/*
 * Binds a map tag's list position to a click. Clicking asks the department navigation controller
 * to open the risk tag content at that stored position.
 */
package com.cydarix.angels_sk.view;

import android.view.View;

import com.cydarix.angels_sk.controller.view.DepartmentNavigationViewController;

public class OverlayMapTagDisplayContent implements View.OnClickListener{

	private DepartmentNavigationViewController view_ctrl;
	private int position;
	
	public OverlayMapTagDisplayContent(DepartmentNavigationViewController view_ctrl,int tag_position){
		
		this.view_ctrl=view_ctrl;
		this.position=tag_position;
		
	}
	
	@Override
	public void onClick(View v) {
		// tag visualization
		view_ctrl.openRiskTagContentView(position);

	}

	
	

}

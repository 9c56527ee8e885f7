/*
 * Sends a click on a risk-category control to the department navigation controller, and ignores it
 * while the operator is in training. The constructor flag sets the mode: either a checkbox
 * switches all categories at once, or a toggle button switches one named category.
 */
package com.cydarix.angels_sk.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.cydarix.angels_sk.controller.view.DepartmentNavigationViewController;

public class RiskCategoryListener implements View.OnClickListener{
	
	private DepartmentNavigationViewController view_ctrl;
	private String risk_category;
	private boolean enable_all_categories;

	
   public RiskCategoryListener(DepartmentNavigationViewController view_ctrl, boolean enable_all,String risk_category){
	   
	   this.risk_category=risk_category;
	   this.view_ctrl=view_ctrl;
	   this.enable_all_categories=enable_all;
	  
   }
   
  
	@Override
	public void onClick(View v) {
					
		if(view_ctrl.isOperatorInTraining()==false){
		
			if(enable_all_categories){
			
				// The cast expects the clicked view to match the flag: a CheckBox in
				// all-categories mode, a ToggleButton otherwise. Any other view throws
				// ClassCastException.
				CheckBox b = ((CheckBox)v);
							
				view_ctrl.enableAllRiskCategories(b.isChecked());
			}
			else{

				ToggleButton b = ((ToggleButton)v);
				view_ctrl.enableRiskCategory(b.isChecked(),risk_category);
			}								
		}
	}
}

/*
 * Copies the checkbox's checked state into the wrapped visual content's display-in-AR flag each
 * time the box is toggled, and does nothing else.
 */
package com.cydarix.angels_sk.view;

import android.widget.CompoundButton;

import com.cydarix.angels_sk.entity.VisualContent;

public class CheckBoxARDisplayContent implements CompoundButton.OnCheckedChangeListener {
	
	
	private VisualContent v;
	
	public CheckBoxARDisplayContent(VisualContent v){
	
		this.v=v;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		v.setDisplayInAR(isChecked);
		
		
	}

}

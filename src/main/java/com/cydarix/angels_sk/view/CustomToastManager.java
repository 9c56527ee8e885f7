/*
 * Builds feedback in the app's own layouts. One static method shows a toast with the given text,
 * duration and gravity. The other fills the custom dialog layout with a title and message and
 * returns the builder without showing it, so the caller can add buttons and must call show.
 */
package com.cydarix.angels_sk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydarix.angels_sk.R;

public class CustomToastManager{
	
	public static void showToast(Activity ctx,String msg,int duration, int gravity){
		
		LayoutInflater inflater = ctx.getLayoutInflater();
		// When the activity has no view with that id, the parent is null and inflate returns the
		// newly inflated layout without attaching it anywhere.
		View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) ctx.findViewById(R.id.custom_toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.custom_toast_text);
		text.setText(msg);

		Toast toast = new Toast(ctx.getApplicationContext());
		// The zero offsets place the toast exactly at the given gravity.
		toast.setGravity(gravity, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}
	
	public static AlertDialog.Builder initDialog(Activity act,String title, String msg){
	
		View layout = act.getLayoutInflater().inflate(R.layout.custom_dialog, null);

		TextView text = (TextView) layout.findViewById(R.id.custom_dialog_title);
		text.setText(title);

		TextView text2 = (TextView) layout.findViewById(R.id.custom_dialog_message);
		text2.setText(msg);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setView(layout);
		return builder;
	}
	
}

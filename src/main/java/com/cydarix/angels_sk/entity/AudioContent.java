/*
 * Shows an audio item as a play/pause button. The player is built and prepared from the content
 * file on the first press, toggled by later presses and released when playback completes; the next
 * press after that prepares a new player.
 */
package com.cydarix.angels_sk.entity;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.cydarix.angels_sk.IMetaioAngelsActivity;
import com.cydarix.angels_sk.R;
import com.metaio.sdk.jni.IGeometry;

import java.util.Vector;

public class AudioContent extends StreamContent {
	
	private MediaPlayer mp;

	private Button audio_button;

	private String name;

	/**
	 * True while no live player exists: at the start, after playback completes and after a failed
	 * prepare.
	 */
	private boolean released;
	
	public AudioContent(){
		super();
		mp = null;
		name = "";
		released = true;
	}
	
	public AudioContent(Vector<String[]> attributes){
		super(attributes);
		mp = null;
		released = true;
		name = "";
		for (int i = 0;i<attributes.size();i++){
			String[] par = attributes.get(i);
			// Takes the first "name" attribute; without one the button text stays empty.
			if (par[0].equals("name")){
				name = par[1];
				break;
			}
		}
	}
	
	/**
	 * A new player is built only once the previous one is released. On failure it is released and
	 * released stays true, so the next call tries again with a fresh player.
	 */
	private boolean setMediaPlayer(){
		boolean prepared = true;
		if (released){
			mp = new MediaPlayer();
			try {
				mp.setDataSource(getContentFilepath());
				mp.prepare();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Releasing here and setting released lets the next press build a fresh
						// player, since a released MediaPlayer cannot be reused.
						mp.release();
						audio_button.setBackgroundResource(R.drawable.play_button);
						released = true;
					}
				});
				released = false;
			} catch (Exception e) {
				Log.i("ANGELS",e.getMessage());
				mp.release();
				prepared = false;
			} 
		}
		return prepared;
	}
	
	@Override
	public View createView(Activity act) {
		audio_button = new Button(act);
		audio_button.setBackgroundResource(R.drawable.play_button);
		audio_button.setTextColor(Color.BLACK);
		audio_button.setText(name);
		audio_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failed prepare ends the press without toggling playback; the next press
				// retries.
				if(!setMediaPlayer()) return;
				if(mp.isPlaying()){
					v.setBackgroundResource(R.drawable.play_button);
                    mp.pause();
                }else{
                    v.setBackgroundResource(R.drawable.pause_button);
                    mp.start();
                }
			}
		});
		return audio_button;
	}

	@Override
	public IGeometry createGeometry(IMetaioAngelsActivity activity) {
		// No 3D geometry is built for audio, so null is returned.
		return null;
	}
}

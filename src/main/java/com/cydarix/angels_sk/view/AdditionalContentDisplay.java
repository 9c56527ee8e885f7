package com.cydarix.angels_sk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydarix.angels_sk.Angels40_main_metaio;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.entity.ImageContent;
import com.cydarix.angels_sk.entity.VisualContent;
import com.metaio.sdk.jni.IGeometry;
import com.metaio.sdk.jni.Rotation;
import com.metaio.sdk.jni.Vector3d;

/**
 * Shows one VisualContent according to content_type, which must be "VIDEO", "IMAGE" or "3D"; any
 * other value does nothing. For VIDEO and 3D the activity is cast to Angels40_main_metaio without
 * a check.
 */
public class AdditionalContentDisplay implements View.OnClickListener{

	private VisualContent content;
	private String content_type;
	private Activity activity;
	private View view_content;
	private ZoomScrollLayoutListener image_zoom_listener;
	private IGeometry video_geom;
	
	public AdditionalContentDisplay(Activity act, VisualContent content,String content_type){
		
		
		this.activity=act;
		this.content_type=content_type;
		this.content=content;
	}
	
	
	@Override
	public void onClick(View v) {
		
		if(content_type.equals("VIDEO")){
			
			 final Angels40_main_metaio act= ((Angels40_main_metaio)activity);

			 // The movie geometry is built on the render surface's thread through queueEvent, so
			 // video_geom may still be unset when this method returns and the close button is
			 // created.
			 act.getSurface().queueEvent(new Runnable()
             {
                     @Override
                     public void run()
                     {
                    	 Angels40_main_metaio act= (Angels40_main_metaio)activity;
                    	 
							try{
								 //creates the video
								 video_geom = act.getSDK().createGeometryFromMovie(content.getContentFilepath());
								 video_geom.setCoordinateSystemID(0);

								 video_geom.setTranslation(new Vector3d(0.0f, 0.0f, -100.0f));
								 video_geom.setScale(0.8f);

								 video_geom.startMovieTexture(true);
								 
							}catch(Exception e)
							{
								// After a failed load video_geom is null, and the close button
								// then skips stopping and unloading.
								video_geom=null;
							}
                     }
             });

			//hides the current layout
			act.hideCurrentLayout();


			 //set close button text
			 String close_text= activity.getResources().getString(R.string.close_button_text);
			 Button close_b = new Button(activity);

			 close_b.setText(close_text);

			 close_b.setOnClickListener(new View.OnClickListener() {

				//onclick listener
				 @Override
				 public void onClick(View clicked_view) {

					 //disable the onclick listener, for preventing a multiple click on this button
					 clicked_view.setOnClickListener(null);
					 Angels40_main_metaio act= (Angels40_main_metaio)activity;
					 // Stopping and unloading are queued on the same surface thread that created
					 // the movie geometry, after its creation, so video_geom is read there.
					 act.getSurface().queueEvent(new Runnable()
		             {
		                     @Override
		                     public void run()
		                     {
		                    	 Angels40_main_metaio act= (Angels40_main_metaio)activity;
		                    	 if(video_geom!=null)
		                    	 {
		                    		 video_geom.stopMovieTexture();
		                    		 act.getSDK().unloadGeometry(video_geom);
		                    	 }
		                     }
		             });

					 //un-hides the current layout
					 act.showCurrentLayout();
				 }
			 });

			 //my layout is a layout containing a close button
			 act.setButton(close_b);
			
		}
		else if(content_type.equals("IMAGE")){
		
			ImageView iv = new ImageView(activity);
			// The file is decoded with 1024 by 1024 as the requested size rather than at full
			// resolution.
			Bitmap bMap = ImageContent.decodeSampledBitmapFromFile(content.getContentFilepath(), 1024, 1024);
			iv.setImageBitmap(bMap);
			
			
			view_content=iv;
			image_zoom_listener= new ZoomScrollLayoutListener(activity,view_content);
			
			activity.findViewById(R.id.display_visual_content_container_close_button).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View clicked_view) {
					// Clearing the listener first turns a second tap into a no-op. This close
					// button belongs to the activity layout, so each IMAGE click sets its listener
					// again.
					clicked_view.setOnClickListener(null);
					RelativeLayout rl = (RelativeLayout)activity.findViewById(R.id.display_visual_content_container_layout);
					view_content.setOnTouchListener(null);
					image_zoom_listener=null;
					((ImageView)view_content).setImageBitmap(null);
					rl.removeView(view_content);
					rl.setVisibility(View.GONE);
					
				}
				
			});
			
			RelativeLayout rl = (RelativeLayout)activity.findViewById(R.id.display_visual_content_container_layout);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			// Centred at its own size. It is added at index 0 below, so the container's other
			// children, such as the close button, draw over it.
			view_content.setLayoutParams(rlp);
			
			//covers also the Metaio Layout
			rl.addView(view_content,0);
			rl.setVisibility(View.VISIBLE);
			
			
		}
		else if (content_type.equals("3D")){


			 final Angels40_main_metaio act= ((Angels40_main_metaio)activity);
			 act.hideCurrentLayout();
			 // Unlike VIDEO, the model is created directly on the calling thread. It reuses the
			 // video_geom field, so one instance tracks only the last geometry it created.
			 // A model file that can't be loaded gives null, and only the close button shows.
			 video_geom = act.getSDK().createGeometry(content.getContentFilepath());
			 if(video_geom!=null)
			 {
				 video_geom.setCoordinateSystemID(0);

				 video_geom.setTranslation(new Vector3d(0.0f, 0.0f, -100.0f));
				 // The angles are in radians: PI/4 is 45 degrees and PI is 180 degrees.
				 video_geom.setRotation(new Rotation(new Float(Math.PI / 4), 0.0f, new Float( Math.PI)));
				 video_geom.setScale(0.5f);
			 }

			 //set close button text
			 String close_text= activity.getResources().getString(R.string.close_button_text);
			 Button close_b = new Button(activity);

			 close_b.setText(close_text);

			 close_b.setOnClickListener(new View.OnClickListener() {

				//onclick listener
				 @Override
				 public void onClick(View clicked_view) {

					 //disable the onclick listener, for preventing a multiple click on this button
					 clicked_view.setOnClickListener(null);
					 
					 Angels40_main_metaio act= ((Angels40_main_metaio)activity);
					 // Unloads on the same thread that created the model.
					 if(video_geom!=null)
						 act.getSDK().unloadGeometry(video_geom);
					 
					 
					 act.showCurrentLayout();
				 }
			 });

			 //my layout is a layout containing a close button
			 act.setButton(close_b);
			
			
		}
		
	}

	
}

/*
 * Presents a video stream in two forms: a small thumbnail that opens the video through
 * AdditionalContentDisplay when tapped, and a movie-textured geometry for the AR scene. Playback
 * settings come from the StreamContent attribute constructor.
 */
package com.cydarix.angels_sk.entity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.cydarix.angels_sk.IMetaioAngelsActivity;
import com.cydarix.angels_sk.view.AdditionalContentDisplay;
import com.metaio.sdk.jni.IGeometry;

import java.util.Vector;

/**
 * Handles video visual content.
 */
public class VideoContent extends StreamContent
{

    public VideoContent()
    {

    }

    public VideoContent(Vector<String[]> attributes)
    {
        super(attributes);
    }

    /**
     * Creates a view for the VisualContent depending on its type (text, image, video, etc.)
     */
    @Override
    public View createView(Activity act)
    {
        // The thumbnail is taken from the downloaded file at MICRO_KIND size, so the content file
        // must exist first.
        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(getContentFilepath(), MediaStore.Images.Thumbnails.MICRO_KIND);
        ImageView iv = new ImageView(act);
        iv.setImageBitmap(bMap);
        iv.setOnClickListener(new AdditionalContentDisplay(act, this, "VIDEO"));

        return iv;
    }

    @Override
    public IGeometry createGeometry(IMetaioAngelsActivity act)
    {
        IGeometry m = act.getSDK().createGeometryFromMovie(getContentFilepath());
        if (m != null)
        {
            m.setScale(6);
            // The movie texture starts here, apart from the playing flag kept by StreamContent.
            m.startMovieTexture(true);
        }

        return m;
    }
}

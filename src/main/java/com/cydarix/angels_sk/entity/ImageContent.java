package com.cydarix.angels_sk.entity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydarix.angels_sk.IMetaioAngelsActivity;
import com.cydarix.angels_sk.view.AdditionalContentDisplay;
import com.metaio.sdk.jni.IGeometry;

import java.util.Vector;

/**
 * Handles image visual content: tag icons, department maps and the images of a tag.
 */
public class ImageContent extends VisualContent
{

    public ImageContent()
    {

    }

    public ImageContent(Vector<String[]> attributes)
    {
        super(attributes);
    }

    /**
     * Decodes the file sampled down by a power of two, so that both sides stay at least as large as
     * the requested size. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int req_width, int req_height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sample_size = 1;
        while (options.outWidth / (sample_size * 2) >= req_width && options.outHeight / (sample_size * 2) >= req_height)
            sample_size *= 2;

        options.inJustDecodeBounds = false;
        options.inSampleSize = sample_size;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Creates a view for the VisualContent depending on its type (text, image, video, etc.)
     */
    @Override
    public View createView(Activity act)
    {
        ImageView iv = new ImageView(act);
        iv.setImageBitmap(decodeSampledBitmapFromFile(getContentFilepath(), 3 * 32, 3 * 32));
        iv.setLayoutParams(new ViewGroup.LayoutParams(3 * 32, 3 * 32));
        // A tap opens the image full screen through AdditionalContentDisplay with the type "IMAGE".
        iv.setOnClickListener(new AdditionalContentDisplay(act, this, "IMAGE"));

        return iv;
    }

    @Override
    public IGeometry createGeometry(IMetaioAngelsActivity act)
    {
        IGeometry m = act.getSDK().createGeometryFromImage(getContentFilepath());
        if (m != null)
            m.setScale(2.0f);

        return m;
    }
}

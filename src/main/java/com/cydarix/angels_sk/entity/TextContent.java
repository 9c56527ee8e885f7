/*
 * Shows a text file's contents in two forms: as an Android TextView, and as a PNG image that the
 * Metaio SDK turns into a geometry for the AR scene. createGeometry calls createTexture, which
 * renders the file line by line onto a bitmap and saves it in the activity's cache directory. Both
 * paths read the file named by getContentFilepath, so that file must be downloaded before either
 * is called.
 */
package com.cydarix.angels_sk.entity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cydarix.angels_sk.IMetaioAngelsActivity;
import com.metaio.sdk.MetaioDebug;
import com.metaio.sdk.jni.IGeometry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Handles textual visual content.
 */
public class TextContent extends VisualContent
{
    private boolean has_fixed_size = false;

    public TextContent()
    {
    }

    public TextContent(Vector<String[]> attributes)
    {
        super(attributes);

        // Only has_fixed_size is read here; Boolean.parseBoolean accepts "true" in any case and
        // treats everything else as false.
        for (int i=0;i<attributes.size();i++)
        {
            String[] par = attributes.get(i);
            if (par[0].equals("has_fixed_size"))
                setFixedSize( Boolean.parseBoolean(par[1]) );
        }
    }

    public boolean hasFixedSize() {
        return has_fixed_size;
    }

    public void setFixedSize(boolean has_fixed_size) {
        this.has_fixed_size = has_fixed_size;
    }

    /**
     * Creates a view for the VisualContent depending on its type (text, image, video, etc.)
     */
    @Override
    public View createView(Activity act)
    {
        StringBuilder text=new StringBuilder();//use StringBuilder to add efficiency

        try
        {
            // Get the file
            BufferedReader br = new BufferedReader(new FileReader(getContentFilepath()));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch(IOException ioe)
        {
            // A missing or unreadable file leaves the view without text rather than failing.
            text = null;
        }

        // Create a Text View and set the scroll behavior
        TextView t = new TextView(act.getApplicationContext());
        if (text!=null)
            t.setText(text);
        // The background is white with alpha 0xAA, so whatever lies behind the view shows through
        // the black text.
        t.setBackgroundColor(0xAAFFFFFF);
        t.setTextColor(0xFF000000);

        // A fixed-size view shows at most 15 lines and scrolls the rest.
        if (has_fixed_size)
        {
            t.setVerticalScrollBarEnabled(true);
            t.setMaxLines(15);
            t.setMovementMethod(new ScrollingMovementMethod());
        }

        return t;
    }

    private String createTexture(Activity activity)
    {
        String s;
        try
        {
            // Get the content text
            String tmp_filename = new File(getContentFilepath()).getName();
            // For a content file named notes.txt the texture goes to <cache
            // dir>/notes.txt_texture.png, so each file gets its own texture path and a later call
            // overwrites it.
            s = activity.getCacheDir() + "/" + tmp_filename + "_texture.png";

            // Settings
            Paint mPaint = new Paint();
            Bitmap billboard = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(billboard);
            c.drawARGB(200, 30, 30, 30);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(12);
            mPaint.setTypeface(Typeface.DEFAULT);

            String line;
            float y = 5;
            float x = 5;
            BufferedReader br = new BufferedReader(new FileReader(getContentFilepath()));
            while ((line = br.readLine()) != null)
            {
                c.drawText(line, x, y, mPaint);
                // Lines step down 16 px from a baseline of 5 with no wrapping, so on the 300 px
                // canvas the 19th line sits at 293 and the 20th, at 309, falls outside; wide lines
                // are cut at 400 px.
                y = y + 16;
            }
            br.close();

            try
            {
                FileOutputStream out = new FileOutputStream(s);
                billboard.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                MetaioDebug.log("Texture file is saved to " + s);
            }
            catch (Exception e) {
                // If the PNG cannot be written, the bitmap is freed and null is returned; a read
                // failure above also yields null.
                billboard.recycle();
                return null;
            }
        }
        catch (Exception e)
        {
            s = null;
        }

        return s;
    }

    @Override
    public IGeometry createGeometry(IMetaioAngelsActivity act)
    {
        IGeometry geometry;
        try {
            String texture_tmp_file = createTexture(act.getActivity());
            geometry = act.getSDK().createGeometryFromImage(texture_tmp_file);
            geometry.setScale(2.0f);
        }
        catch (Exception ex)
        {
            Log.i("ANGELS",ex.getMessage());
            geometry = null;
        }
        return geometry;
    }
}

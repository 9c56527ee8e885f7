/*
 * Represents 3D model content. In the content list it appears as a 96 by 96 pixel tile showing the
 * model's name, while createGeometry loads the model file itself into the Metaio SDK for the AR
 * scene. The attribute constructor reads the shared keys through VisualContent, then is_navigable
 * and name.
 */
package com.cydarix.angels_sk.entity;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydarix.angels_sk.IMetaioAngelsActivity;
import com.cydarix.angels_sk.R;
import com.cydarix.angels_sk.view.AdditionalContentDisplay;
import com.metaio.sdk.jni.IGeometry;

import java.util.Vector;

/**
 * Handles 3D visual content.
 */
public class ThreeDContent extends VisualContent
{
    private boolean is_navigable = false;
    private String name = "";

    private Object content;

    public ThreeDContent()
    {
        content = null;
    }

    public ThreeDContent(Vector<String[]> attributes)
    {
        super(attributes);

        for (int i=0;i<attributes.size();i++)
        {
            String[] par = attributes.get(i);
            // Both keys are checked on every entry; is_navigable is true only for the exact string
            // "true", and a repeated name keeps its last value.
            if (par[0].equals("is_navigable"))
                setIsNavigable( par[1].equals("true") );
            if (par[0].equals("name"))
                name = par[1];
        }

        content = null;
    }

    public boolean Isnavigable() {
        return is_navigable;
    }

    public Object getContent() {
        return content;
    }


    public void setIsNavigable(boolean is_navigable)
    {
        this.is_navigable = is_navigable;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    /**
     * Creates a view for the VisualContent depending on its type (text, image, video, etc.)
     */
    @Override
    public View createView(Activity act)
    {
        TextView iv = new TextView(act);
        iv.setText(name);
        iv.setGravity(Gravity.CENTER);
        // The tile is 3 * 32 = 96 pixels on each side.
        iv.setLayoutParams(new ViewGroup.LayoutParams(3 * 32, 3 * 32));
        iv.setTextColor(act.getResources().getColor(R.color.text_color));
        iv.setBackgroundResource(R.drawable.summary_item_background);
        // A tap shows the model through AdditionalContentDisplay with the type "3D".
        iv.setOnClickListener(new AdditionalContentDisplay(act, this, "3D"));

        return iv;
    }

    @Override
    public IGeometry createGeometry(IMetaioAngelsActivity act)
    {
        IGeometry m = act.getSDK().createGeometry(getContentFilepath());
        // A null geometry from the SDK is passed back unscaled; otherwise the model is scaled by
        // 6.
        if (m != null)
            m.setScale(6);

        return m;
    }
}

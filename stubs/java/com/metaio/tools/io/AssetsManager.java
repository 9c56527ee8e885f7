// Stand-in for the AR engine's asset helper (the engine itself can't be had): copies the app's assets
// to the app's storage, where the engine reads files by path.
package com.metaio.tools.io;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsManager
{
	private static File assets_dir = null;

	public static void extractAllAssets(Context context, boolean overwrite) throws IOException
	{
		assets_dir = new File(context.getFilesDir(), "assets");
		extract(context.getAssets(), "", overwrite);
	}

	/**
	 * The path of the extracted copy, or null when it isn't there.
	 */
	public static String getAssetPath(String asset)
	{
		if (assets_dir == null)
			return null;
		File f = new File(assets_dir, asset);
		return f.isFile() ? f.getAbsolutePath() : null;
	}

	private static void extract(AssetManager assets, String path, boolean overwrite) throws IOException
	{
		String[] children = assets.list(path);
		if (children != null && children.length > 0)
		{
			for (String child : children)
				extract(assets, path.isEmpty() ? child : path + "/" + child, overwrite);
			return;
		}
		File target = new File(assets_dir, path);
		if (target.exists() && !overwrite)
			return;
		target.getParentFile().mkdirs();
		InputStream in = assets.open(path);
		OutputStream out = new FileOutputStream(target);
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}
}

/*
 * Base class for each kind of content: it holds the critical and priority levels, the alert flag,
 * dates and the local file path, and fetches the content file to external storage. createView and
 * createGeometry return null here and are overridden by the subclasses, which read the local file
 * through getContentFilepath. download must run first: it fills content_filepath and, when
 * main_filename was given, unpacks the archive and points content_filepath at the main file inside
 * it.
 */
package com.cydarix.angels_sk.entity;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.cydarix.angels_sk.IMetaioAngelsActivity;
import com.metaio.sdk.jni.IGeometry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VisualContent
{
    /**
     * These initializers also apply under the attribute constructor, so absent or unmatched keys
     * leave NOT_CRITICAL, NORMAL, the build time and empty paths in place.
     */
    private CONTENT_CRITICAL_LEVEL critical_level = CONTENT_CRITICAL_LEVEL.NOT_CRITICAL;
    private boolean is_global_alert = false;
    private CONTENT_PRIORITY_LEVEL priority_level = CONTENT_PRIORITY_LEVEL.NORMAL;
    private Date creation_datetime = new Date();

    private String content_filepath = "";
    private String content_filename = "";
    /**
     * Stays null until a modified_date attribute parses; while it is null, download fetches the
     * file every time.
     */
    private Date last_modified_date = null;

    private boolean display_in_ar = false;

    protected VisualContent()
    {
        critical_level = CONTENT_CRITICAL_LEVEL.NOT_CRITICAL;
        is_global_alert = false;
        priority_level = CONTENT_PRIORITY_LEVEL.NORMAL;
        creation_datetime = new Date();
        content_filepath = "";
        content_filename = "";
        last_modified_date = null;
        display_in_ar = false;
    }

    protected VisualContent(Vector<String[]> attributes)
    {
        for (int i=0;i<attributes.size();i++)
        {
            String[] par = attributes.get(i);
            if (par[0].equals("critical_level"))
            {
                // Critical levels "0" to "4" map onto NOT_CRITICAL through VERY_HIGH; any other
                // value leaves the current level.
                if (par[1].equals("0"))
                    setCriticalLevel( CONTENT_CRITICAL_LEVEL.NOT_CRITICAL );
                if (par[1].equals("1"))
                    setCriticalLevel( CONTENT_CRITICAL_LEVEL.LOW );
                if (par[1].equals("2"))
                    setCriticalLevel( CONTENT_CRITICAL_LEVEL.MEDIUM );
                if (par[1].equals("3"))
                    setCriticalLevel( CONTENT_CRITICAL_LEVEL.HIGH );
                if (par[1].equals("4"))
                    setCriticalLevel( CONTENT_CRITICAL_LEVEL.VERY_HIGH );
            }
            else if (par[0].equals("priority_level"))
            {
                // Priority "0", "1" and "2" map to LOW, NORMAL and HIGH; other values are ignored.
                if (par[1].equals("0"))
                    setPriorityLevel( CONTENT_PRIORITY_LEVEL.LOW );
                if (par[1].equals("1"))
                    setPriorityLevel( CONTENT_PRIORITY_LEVEL.NORMAL );
                if (par[1].equals("2"))
                    setPriorityLevel( CONTENT_PRIORITY_LEVEL.HIGH );
            }
            else if (par[0].equals("is_global_alert"))
                setGlobalAlert( par[1].equals("true") );
            else if (par[0].equals("modified_date"))
                setLastModifiedDatetime(par[1]);
            else if (par[0].equals("main_filename"))
                content_filename = par[1];
        }
    }

    public boolean isGlobalAlert() {
        return is_global_alert;
    }

    public Date getCreationDatetime()
    {
        return creation_datetime;
    }

    public CONTENT_CRITICAL_LEVEL getCriticalLevel() {
        return critical_level;
    }

    public CONTENT_PRIORITY_LEVEL getPriorityLevel() {
        return priority_level;
    }

    public void setGlobalAlert(boolean is_global_alert) {
        this.is_global_alert = is_global_alert;
    }

    public void setCriticalLevel(CONTENT_CRITICAL_LEVEL new_critical_level) {
        this.critical_level = new_critical_level;
    }

    public void setPriorityLevel(CONTENT_PRIORITY_LEVEL priority_level) {
        this.priority_level = priority_level;
    }

    public void setCreation_datetime(Date new_creation_datetime){
        if(new_creation_datetime != null)
            this.creation_datetime = new_creation_datetime;
    }

    /**
     * Parses the string into the last modified date; an unparsable string clears it.
     * @param tag_image_date
     */
    public void setLastModifiedDatetime(String tag_image_date)
    {
        // An empty string changes nothing, and the previous date, possibly null, stays.
        if(!tag_image_date.isEmpty())
        {
            // The pattern expects a two-digit day and month, a four-digit year, an underscore,
            // then an hour from 1 to 24 (kk), minutes and seconds, read in the device's default
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_kkmmss", Locale.getDefault());
            try
            {
                last_modified_date = sdf.parse(tag_image_date);
            }
            catch (ParseException ex)
            {
                Log.i("ANGELS", ex.getMessage());
                last_modified_date = null;
            }
        }
    }

    public void setDisplayInAR(boolean b)
    {
        display_in_ar = b;
    }

    public boolean mustDisplayInAR()
    {
        return display_in_ar;
    }

    /**
     * Saves the file under angels_server on external storage, mirroring the URL path. Either way,
     * content_filepath ends up pointing at that local file, or at the main file of an archive.
     */
    public void download(URL content_url, CachedContents cache)
    {
        try
        {
            // Set folder
            File SDCardRoot = Environment.getExternalStorageDirectory();
            // For a URL path /media/a.zip the local file is <external
            // storage>/angels_server/media/a.zip, so the server's folders are mirrored on the
            // device.
            File file = new File(SDCardRoot, "angels_server");
            File content_file = new File(file, content_url.getPath());
            // The file is fetched when no modification date is known, or when cache.isBefore
            // returns true for this path and date; otherwise the stored copy is reused.
            if (last_modified_date==null || cache.isBefore(content_file.getPath(),last_modified_date))
            {
                File dir = new File(content_file.getParent());
                dir.mkdirs();

                HttpURLConnection urlConnection = (HttpURLConnection) content_url.openConnection();
                FileOutputStream fileOutput = null;
                try
                {
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.connect();

                    // The stored copy is replaced only once the server has answered with the file.
                    InputStream inputStream = urlConnection.getInputStream();
                    fileOutput = new FileOutputStream(content_file);

                    byte[] buffer = new byte[1024];
                    int bufferLength;
                    // read returns -1 at the end of the stream, which ends the copy; each chunk of
                    // up to 1024 bytes is written as it arrives.
                    while ((bufferLength = inputStream.read(buffer)) > 0)
                        fileOutput.write(buffer, 0, bufferLength);
                    inputStream.close();
                }
                finally
                {
                    // Disconnecting also closes the input stream when the copy fails.
                    if (fileOutput != null)
                        fileOutput.close();
                    urlConnection.disconnect();
                }

                // Reached only after a complete copy; an exception above skips both the path
                // update and the cache entry, so content_filepath keeps its previous value.
                content_filepath = content_file.getPath();
                // A fresh download takes the current time as its creation time, while a reused
                // copy takes last_modified_date.
                setCreation_datetime(new Date());

                cache.add( content_file.getAbsolutePath() );
            }
            else
            {
                content_filepath = content_file.getPath();
                setCreation_datetime(last_modified_date);
            }

            // A content with a main file comes as an archive, extracted beside it.
            if (!content_filename.isEmpty())
                unzipFile(content_file.getParent() + File.separator);
        }
        catch (MalformedURLException e) { }
        catch (IOException e) {
            // An IOException is only logged, and a MalformedURLException is dropped without a log;
            // either way the caller gets no error.
            Log.i("ANGELS", e.getMessage());
        }
    }

    /**
     * Creates a view for the VisualContent depending on its type (text, image, video, etc.)
     * @param act
     * @return
     */
    public View createView(Activity act)
    {
        return null;
    }

    public IGeometry createGeometry(IMetaioAngelsActivity act)
    {
        return null;
    }

    public String getContentFilepath()
    {
        return content_filepath;
    }

    private boolean isInsideBaseDir(String base_dir, String name) throws IOException
    {
        // Both paths are made canonical, which resolves ".." and symbolic links, so an entry named
        // ../x under the base /data/c/ resolves to /data/x and is rejected. An empty base falls
        // back to the working directory.
        String base = new File(base_dir.isEmpty() ? "." : base_dir).getCanonicalPath();
        String target = new File(base_dir + name).getCanonicalPath();
        // Appending the separator stops a sibling such as /data/cx from passing as being inside
        // /data/c.
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private void _dirChecker(String base_dir, String dir)
    {
        File f = new File(base_dir + dir);
        if(!f.isDirectory())
            f.mkdirs();
    }

    private void unzipFile(String base_dir)
    {
        try
        {
            FileInputStream fin = new FileInputStream(content_filepath);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null)
            {
                Log.v("ANGELS", "Unzipping " + ze.getName());

                // Entries that would land outside base_dir are logged and skipped, and the rest
                // are extracted.
                if (!isInsideBaseDir(base_dir, ze.getName()))
                {
                    Log.w("ANGELS", "Skipping zip entry outside target folder: " + ze.getName());
                    continue;
                }

                if(ze.isDirectory())
                    _dirChecker(base_dir, ze.getName());
                else
                {
                    byte[] buffer = new byte[2048];
                    // The entry path is relative to the archive's own folder, so the zip is
                    // unpacked beside the downloaded file and an existing file of the same name is
                    // overwritten.
                    FileOutputStream fout = new FileOutputStream(base_dir + ze.getName());
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout,buffer.length);
                    int size;
                    // zin.read returns -1 at the end of the current entry, not of the whole
                    // archive, so each pass of this loop copies one entry.
                    while ((size = zin.read(buffer, 0, buffer.length)) != -1)
                        bufferOut.write(buffer, 0, size);

                    bufferOut.flush();
                    bufferOut.close();
                }
            }
            zin.close();

            // Set only after every entry has been extracted; on any failure the path keeps
            // pointing at the archive itself.
            content_filepath = base_dir + content_filename;
        }
        catch(Exception e)
        {
            Log.e("ANGELS", "unzip", e);
        }

    }
}

/*
 * Adds playback settings and state to VisualContent for audio or video streams. The attribute
 * constructor lets the base class read the shared keys first, then scans the same key/value pairs
 * for loop, autoplay, duration, volume, stream type and rendering method. play, pause and stop
 * only change the playing flag and the position; they drive no player themselves.
 */
package com.cydarix.angels_sk.entity;

import java.util.Vector;

public class StreamContent extends VisualContent
{
    private boolean loop = false;
    private boolean autoplay = false;
    private boolean playing = false;
    private int volume = 3;
    private int duration = 0;
    private int current_position = 0;
    private boolean is_video_stream = false;
    private short video_rendering_method = 0;

    private Object content;

    public StreamContent()
    {
        super();
    }

    public StreamContent(Vector<String[]> attributes)
    {
        super(attributes);

        // Each entry is a key at index 0 and a value at index 1; keys not listed here are ignored,
        // and a later duplicate key overwrites an earlier one.
        for (int i=0;i<attributes.size();i++)
        {
            String[] par = attributes.get(i);
            // Booleans match only the exact lowercase "true", so "TRUE" yields false. Numeric
            // values go through parseInt or parseShort, so a value such as "3s" throws
            // NumberFormatException out of the constructor.
            if (par[0].equals("loop"))
                setLoop( par[1].equals("true") );
            else if (par[0].equals("autoplay"))
                setAutoplay( par[1].equals("true") );
            else if (par[0].equals("duration"))
                setDuration( Integer.parseInt(par[1]) );
            else if (par[0].equals("volume"))
                setVolume( Integer.parseInt(par[1]) );
            else if (par[0].equals("stream_type"))
                setIsVideoStream( par[1].equals("video") );
            else if (par[0].equals("video_rendering_method"))
                setVideoRenderingMethod( Short.parseShort(par[1]) );
        }
    }

    public boolean mustLoop() {
        return loop;
    }

    public boolean mustAutoplay() {
        return autoplay;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getVolume() {
        return volume;
    }

    public int getDuration() {
        return duration;
    }

    public int getCurrentPosition() {
        return current_position;
    }

    public boolean isVideoStream() {
        return is_video_stream;
    }

    public short getVideoRenderingMethod() {
        return video_rendering_method;
    }

    public Object getContent() {
        return content;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setIsVideoStream(boolean is_video_stream) {
        this.is_video_stream = is_video_stream;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public void play()
    {
        playing = true;
    }

    public void pause()
    {
        playing = false;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setCurrentPosition(int current_position) {
        this.current_position = current_position;
    }

    public void setVideoRenderingMethod(short video_rendering_method) {
        this.video_rendering_method = video_rendering_method;
    }

    public void stop()
    {
        // Stopping is a pause followed by a rewind: playing becomes false and the position returns
        // to 0.
        pause();
        setCurrentPosition(0);
    }
}

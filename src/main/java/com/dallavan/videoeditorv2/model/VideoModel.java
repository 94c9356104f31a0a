/*
 * Holds one video as an immutable record that can travel between components as a Parcelable. The
 * four strings are written and read back in one fixed order.
 */
package com.dallavan.videoeditorv2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video file: path, display name, duration in ms (as a String) and resolution "WxH" (null when
 * unknown).
 */
public class VideoModel implements Parcelable {

    private final String path;
    private final String name;
    /**
     * Kept as text; MusicRepository.loadVideos writes the decimal millisecond count, "0" when
     * unknown.
     */
    private final String duration;
    private final String resolution;

    public VideoModel(String path, String name, String duration, String resolution) {
        this.path = path;
        this.name = name;
        this.duration = duration;
        this.resolution = resolution;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them. Since all four are
     * strings, swapping two reads would silently swap their values.
     */
    protected VideoModel(Parcel in) {
        path = in.readString();
        name = in.readString();
        duration = in.readString();
        resolution = in.readString();
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(resolution);
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild instances.
     */
    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };
}

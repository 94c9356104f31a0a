/*
 * Holds one audio file as an immutable value; MusicRepository.loadMusic builds these and
 * MusicRepository.search filters them by name.
 */
package com.dallavan.videoeditorv2.model;

/**
 * An audio file: path, display name and duration in ms.
 */
public class MusicModel {

    private final String path;
    private final String name;
    /**
     * In milliseconds, 0 when MediaStore has no value.
     */
    private final long duration;

    public MusicModel(String path, String name, long duration) {
        this.path = path;
        this.name = name;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getDuration() {
        return duration;
    }
}

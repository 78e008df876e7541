/*
 * Plain holder for one heart-rate result: an id, the BPM value, a user-given name and a date
 * string, set and read only through accessors that check nothing.
 */
package com.obvorio.realbpm;

/**
 * One saved measurement. BPMData keeps a list of these as JSON through Gson.
 */
public class BPMEntry {
    private int id;
    private int bpm;
    private String name;
    /**
     * Stored as ready-made text. The tests expect the form 18/12/2026 10:02, and nothing here
     * parses or validates it.
     */
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}

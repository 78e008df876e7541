/*
 * Keeps the saved BPM entries as one JSON string under the "bpmlist" preference key, converted
 * with Gson on each Load and Save, plus simple counters and flags in the same default preferences.
 * The constructor loads at once, so getBpms returns a list right after construction. Load replaces
 * the list object, so callers holding the old list stop seeing later changes.
 */
package com.obvorio.realbpm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BPMData {
    private List<BPMEntry> bpms;
    private Context context;
    SharedPreferences mPrefs;


    public BPMData(Context context) {
        this.context = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Load();
    }

    public List<BPMEntry> getBpms() {
        return bpms;
    }

    public void setBpms(List<BPMEntry> bpms) {
        this.bpms = bpms;
    }

    public void AddnewBPM(BPMEntry bpm)
    {
        // Reloading first keeps entries that another instance deleted from coming back.
        // Inserting at index 0 keeps the newest entry first.
        Load();
        bpms.add(0,bpm);
        Save();
    }

    public void Save()
    {
        Gson gson = new Gson();
        String json = gson.toJson(bpms);
        mPrefs.edit().putString("bpmlist", json).apply();
    }
    /**
     * Removes the first entry whose id matches and returns the index it had. If none matches, it
     * returns the list size and saves the unchanged list.
     */
    public int Delete(int bpmid)
    {
        int deleteditem=bpms.size();
        for (int i = 0; i < bpms.size(); i++) {
            if(bpms.get(i).getId()==bpmid) {
                deleteditem = i;
                bpms.remove(i);
                break;
            }
        }
        Save();
        return deleteditem;
    }
    public void Load()
    {
        Gson gson = new Gson();
        String json = mPrefs.getString("bpmlist", null);
        // With nothing stored yet, starts from an empty list.
        if(json==null)
        {
            bpms =new ArrayList<>();
        }
        else {
            Type type = new TypeToken<List<BPMEntry>>() {}.getType();
            bpms = gson.fromJson(json, type);
        }
    }

    public int GetLastID()
    {
        // The stored counter starts at 0, so the first call returns 1, then 2, 3, and each value
        // is written back at once.
        int lastid= mPrefs.getInt("lastid",0)+1;
        mPrefs.edit().putInt("lastid",lastid).apply();
        return lastid;
    }

    public boolean showIntro()
    {
        return mPrefs.getBoolean("intro",true);
    }

    public void skipIntro()
    {
        mPrefs.edit().putBoolean("intro",false).apply();
    }
    public boolean showAd()
    {
        int usecount= mPrefs.getInt("usecount",0)+1;
        mPrefs.edit().putInt("usecount",usecount).apply();
        // True on every third call: counts 1 and 2 give false, 3 gives true, then 6, 9 and so on.
        if(usecount%3==0)
            return true;
        else return false;

    }
}

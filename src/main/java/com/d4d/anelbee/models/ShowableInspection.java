/*
 * Holds an inspection summary (apiary, date, hive numbers) for display.
 */
package com.d4d.anelbee.models;

import android.content.Context;

import com.d4d.anelbee.controllers.DataManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Structure that hold the parameter of each inspection
 * to be shown
 */
public class ShowableInspection implements Serializable {

    public int apiaryId;

    public Calendar date;

    public LinkedList<Integer> behivesNumberList = new LinkedList<>();

    /**
     * Linear search of DataManager's apiaries by id; returns an empty name when no apiary matches.
     */
    public String getName(Context context) {

        String name = "";
        for (Apiary apiary : DataManager.getInstance().getApiaries(context)) {
            if (apiary.id == apiaryId) {
                name = apiary.name;
                break;
            }
        }

        return name;
    }
}

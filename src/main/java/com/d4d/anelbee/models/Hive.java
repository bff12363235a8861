/*
 * Serializable hive record tied to an apiary through apiaryId, with coded inspection fields that
 * default to -1. Helper methods turn those codes into localized text or a year through the given
 * Context, order hives by number, and give local hives negative temporary ids. Disease and
 * treatment codes are named through Parameter.
 */
package com.d4d.anelbee.models;

import android.content.Context;

import com.d4d.anelbee.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.stream.Collectors;

public class Hive implements Serializable {
    public int id;
    /**
     * Set true only by the two-argument constructor.
     */
    public boolean isLocal = false;
    public int apiaryId;
    public String number;
    /**
     * Codes 0 to 2 are read by getQueenStateString; -1 and any other value give empty text.
     */
    public Integer queen = -1;
    /**
     * Colour code read by getQueenColor and getQueenAge; values below 0 make getQueenAge return
     * null.
     */
    public Integer queen_age = -1;
    public Integer population_frames_number = -1;
    public Integer brood_frames_number = -1;
    public Integer honeycomb_frames_number = -1;
    public Integer food_availability = -1;
    public Double weight = Double.valueOf(-1);
    public Integer pollen_frames_number = -1;
    public ArrayList<Integer> diseases = new ArrayList<>();
    public ArrayList<Integer> treatments = new ArrayList<>();
    public myTag tag = null;

    public Hive() { }

    public Hive(String number, int apiaryId) {
        isLocal = true;
        this.number = number;
        this.apiaryId = apiaryId;
    }

    /**
     * Same rule as Apiary: one below the smallest id, with 0 as the ceiling, so [5, -1, -4] gives
     * -5 and an empty list gives -1.
     */
    public void setTemporaryId(ArrayList<Hive> hives){

        int lowestId=0;
        for(Hive h: hives)
            if(h.id<lowestId)
                lowestId=h.id;
        id = Math.subtractExact(lowestId, 1);
    }

    /**
     * Not Comparable. When both numbers parse it compares them numerically, so "9" comes before
     * "10". If either fails to parse it falls back to string order, where "10" comes before "9". A
     * null number ends in NullPointerException.
     */
    public int compareTo(Hive h) {
        try {
            Integer thisNumber = Integer.parseInt(this.number);
            Integer otherNumber = Integer.parseInt(h.number);
            return thisNumber.compareTo(otherNumber);
        }
        catch (NumberFormatException ex) { return this.number.compareTo(h.number); }
    }

    public String getQueenStateString(Context ctx){

        if(queen == null)
            return "";

        switch (this.queen) {
            case 0:
                return ctx.getString(R.string.queen_param_orphan);
            case 1:
                return ctx.getString(R.string.queen_param_unfertilized);
            case 2:
                return ctx.getString(R.string.queen_param_fertilized);
            default:
                return "";
        }
    }

    public String getQueenColor(Context ctx){


        if (queen_age == null)
            return "";

        // Only the last digit counts, so 13 and 3 both give yellow. Digits 5 to 9 and negative
        // remainders such as -1 % 10 give empty text.
        switch (queen_age%10) {
            case 0:
                return ctx.getString(R.string.green_queen_color);
            case 1:
                return ctx.getString(R.string.blue_queen_color);
            case 2:
                return ctx.getString(R.string.white_queen_color);
            case 3:
                return ctx.getString(R.string.yellow_queen_color);
            case 4:
                return ctx.getString(R.string.red_queen_color);
            default:
                return "";
        }
    }

    // Maps the queen colour code to a birth year within the five-year cycle counted from 2018
    public Integer getQueenAge(){

        // A null queen_age throws NullPointerException when unboxed here.
        if(queen_age < 0)
            return null;


        Calendar c = Calendar.getInstance();
        Integer today_year = c.get(Calendar.YEAR);

        // Uses k = (year - 2018) % 5 and r = queen_age % 5, and returns year - ((k - r - 1) mod
        // 5). For example, in 2025 k is 2, so code 12 (r = 2) gives 2021 and code 1 gives 2025.
        switch ((today_year - 2018) % 5) {
            case 0:
                switch (queen_age % 5) {
                    case 0: return today_year - 4;
                    case 1: return today_year - 3;
                    case 2: return today_year - 2;
                    case 3: return today_year - 1;
                    case 4: return today_year;
                }
                break;
            case 1:
                switch (queen_age % 5) {
                    case 0: return today_year;
                    case 1: return today_year - 4;
                    case 2: return today_year - 3;
                    case 3: return today_year - 2;
                    case 4: return today_year - 1;
                }
                break;
            case 2:
                switch (queen_age % 5) {
                    case 0: return today_year - 1;
                    case 1: return today_year;
                    case 2: return today_year - 4;
                    case 3: return today_year - 3;
                    case 4: return today_year - 2;
                }
                break;
            case 3:
                switch (queen_age % 5) {
                    case 0: return today_year - 2;
                    case 1: return today_year - 1;
                    case 2: return today_year;
                    case 3: return today_year - 4;
                    case 4: return today_year - 3;
                }
                break;
            case 4:
                switch (queen_age % 5) {
                    case 0: return today_year - 3;
                    case 1: return today_year - 2;
                    case 2: return today_year - 1;
                    case 3: return today_year;
                    case 4: return today_year - 4;
                }
                break;
        }
        // Reached only when the year is before 2018, because the offset is then negative and
        // matches no case.
        return -1;
    }

    public String getFoodAvailability(Context ctx){

        if (food_availability == null)
            return "";

        // 1 gives yes and 0 gives no; -1 and any other code give empty text.
        switch (food_availability) {
            case 1:
                return ctx.getString(R.string.yes);
            case 0:
                return ctx.getString(R.string.no);
            default:
                return "";
        }
    }

    public String getDiseasesString(Context ctx) {
        ArrayList<String> dis = new ArrayList<>();
        // Each code is named through Parameter.getDiseaseName and the names are joined one per
        // line; an empty list gives an empty string.
        dis.addAll(diseases.stream().map(item -> Parameter.getDiseaseName(ctx, item)).collect(Collectors.toList()));
        return String.join("\n", dis);
    }

    public String getTreatmentsString(Context ctx) {
        ArrayList<String> names = new ArrayList<>();
        // Joined one per line like diseases; an empty list gives an empty string.
        names.addAll(treatments.stream().map(item -> Parameter.getTreatmentName(ctx, item)).collect(Collectors.toList()));
        return String.join("\n", names);
    }
}

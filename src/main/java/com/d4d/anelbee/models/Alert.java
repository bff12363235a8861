/*
 * Serializable alert record with the affected hive ids, creation time and resolution state;
 * getTitle turns an alert type into a localized title.
 */
package com.d4d.anelbee.models;

import android.content.Context;

import com.d4d.anelbee.R;
import com.d4d.anelbee.enums.AlertType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Alert implements Serializable {
    public AlertType alertType = null;
    public ArrayList<String> afectedHives = new ArrayList<>();
    public Calendar dateOfCreation = null;
    public boolean resolved = false;
    public ArrayList<Integer> resolvedHives = new ArrayList<>();

    public String getTitle(AlertType code, Context context) {
        // Type value 1 picks element 0 of the alert_type_titles array; a value of 0 or one past
        // the array length throws. Uses the code argument, not the alertType field.
        return context.getResources().getStringArray(R.array.alert_type_titles)[code.getValue() - 1];
    }
}

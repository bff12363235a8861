/*
 * Serializable apiary record with location, coordinates and hive count. The no-argument
 * constructor leaves text fields empty and marks the apiary non-local; the other constructor
 * builds a local apiary with zero hives. setTemporaryId gives new entries a negative id.
 */
package com.d4d.anelbee.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Apiary implements Serializable {
    public int id;
    public boolean isLocal;
    public String name;
    public String location;
    public double latitude;
    public double longitude;
    public String municipality;
    public String prefecture;
    public int totalHives;

    public Apiary() {
        name = "";
        location = "";
        municipality = "";
        prefecture = "";
        isLocal = false;
    }

    public Apiary(String name, String location, double latitude, double longitude,
                  String municipality, String prefecture) {

        isLocal = true;
        this.name = name;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.municipality = municipality;
        this.prefecture = prefecture;
        totalHives = 0;
    }


    /**
     * Result is one below the smallest id in the list, with 0 as the ceiling. For ids [3, -2] that
     * is -3, and an empty list gives -1. subtractExact throws ArithmeticException instead of
     * wrapping below Integer.MIN_VALUE.
     */
    public void setTemporaryId(ArrayList<Apiary> apiaries){

        int lowestId=0;
        for(Apiary a: apiaries)
            if(a.id<lowestId)
                lowestId=a.id;
        id = Math.subtractExact(lowestId, 1);
    }
}

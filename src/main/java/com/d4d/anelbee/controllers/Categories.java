/*
 * Turns a list of integer category ids into Parameter objects, in the order given, each built with
 * the application context from MyApplication. Only ids 1 to 3 produce a Parameter; the other known
 * ids add nothing, and unknown ids are logged and skipped.
 */
package com.d4d.anelbee.controllers;

import android.util.Log;

import com.d4d.anelbee.misc.MyApplication;
import com.d4d.anelbee.models.Parameter;

import java.util.ArrayList;
import java.util.List;

public class Categories {

    public static final int POPULATION = 1;
    public static final int OFFSPRING = 2;
    public static final int QUEEN = 3;
    public static final int DISEASES = 4;
    public static final int FOODS = 5;
    public static final int AGGRESSIVENESS = 6;
    public static final int CLUSTERING = 7;
    public static final int HARVEST = 8;

    /**
     * Duplicate ids give duplicate Parameters, and an empty list gives an empty result. A null
     * element throws NullPointerException when it is unboxed to int.
     */
    public static List<Parameter> getParams(ArrayList<Integer> params) {
        List<Parameter> out = new ArrayList<>();

        for (int param : params) {
            switch (param) {
                case POPULATION:
                    out.add(new Parameter(Parameter.ParameterType.PopulationFrames,"small_numbers", MyApplication.getContext()));
                    break;
                case OFFSPRING:
                    out.add(new Parameter(Parameter.ParameterType.Brood,   "small_numbers_20",   MyApplication.getContext()));
                    break;
                case QUEEN:
                    out.add(new Parameter(Parameter.ParameterType.QueenAge,  "color", MyApplication.getContext()));
                    break;
                // Ids 4 to 8 are accepted but add nothing, so the result can be shorter than the
                // input; for example, [1, 4, 2] gives two Parameters.
                case DISEASES:
                    break;
                case FOODS:
                    break;
                case AGGRESSIVENESS:
                    break;
                case CLUSTERING:
                    break;
                case HARVEST:
                    break;
                default:
                    // An unknown id is only logged, not thrown, so the loop goes on to the
                    // remaining ids.
                    Log.e("paramError", "Unknown parameter id specified.");
            }
        }

        return out;
    }

}

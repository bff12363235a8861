/*
 * A serializable tag linking an NFC id and user to a hive.
 */
package com.d4d.anelbee.models;

import java.io.Serializable;

public class myTag implements Serializable{


    public String id;
    public String user_id;
    public int beehive_id;
    public String nfc_id;

    public boolean isLocal;

    public Hive hive;

    /**
     * A default tag has an empty id, is not local, and has no Hive.
     */
    public myTag(){
        id = "";
        isLocal = false;
        hive = null;
    }

    /**
     * A tag built from explicit fields is marked local, and hive still stays null.
     */
    public myTag(String id, String user_id, int beehive_id, String nfc_id){
        hive = null;
        this.id = id;
        this.user_id = user_id;
        this.beehive_id = beehive_id;
        this.nfc_id = nfc_id;
        this.isLocal = true;
    }

}

/*
 * Read-only summary of one track for the list, built from one server record by the track list
 * parser and read through getters; only the length has a formatted form.
 */
package com.garsarex.app;

import java.text.DecimalFormat;

/**
 * Holds info about a track.
 */
public class TrackInfo {
    //private variables
    private int _id;
    private String _name;
    private double _length;
    private String _time;
    private String _difficulty;
    private String _judet;
     
    // constructor
    public TrackInfo(int id, String name, String judet, double length, String time, String difficulty){
        this._id = id;
        this._name = name;
        this._length = length;
        this._time = time;
        this._difficulty = difficulty;
        this._judet = judet;
   }
    public int getId(){
        return _id;
    }
   
    public String getName(){
        return _name;
    }
    
    public String getJudet()
    {
    	return _judet;
    }
    
    public double getLength(){
        return _length;
    }

    /**
     * Shows at most two decimals and drops trailing zeros, using the default locale's separator:
     * 3.5 gives "3.5 Km" and 12.0 gives "12 Km".
     */
    public String getLengthString(){
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(_length) + " Km";
    }

    public String getTime(){
        return _time;
    }
    
    public String getDifficulty(){
        return _difficulty;
    }

}

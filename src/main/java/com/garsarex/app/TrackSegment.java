package com.garsarex.app;

// Hold info about the type and difficulty of the track
 public class TrackSegment {
	 /**
	  * Filled from [index1,index2,descriere] groups; color is set later by matching descriere.
	  */
	 public int index1;
	 public int index2;
	 public String descriere;
	 public String color;
}

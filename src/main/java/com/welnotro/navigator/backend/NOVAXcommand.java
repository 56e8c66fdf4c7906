/*
 * Defines fixed three-character command prefixes, each made of the two sync characters followed by
 * one command letter.
 */
package com.welnotro.navigator.backend;

public class NOVAXcommand {
	
	/**
	 * The sync characters are read once, when the arrays below are built at class initialization,
	 * so reassigning them later changes no prefix.
	 */
	public static char sync1='&';
	public static char sync2='$';
	
	// get
	
	public final static char[] getAltitudeParam = new char[]{sync1,sync2,0x41};
	/**
	 * The hex codes in the get group are the uppercase letters A, M, G and P; most set prefixes
	 * use the lowercase letter instead.
	 */
	public final static char[] getMidstickParam = new char[]{sync1,sync2,0x4D};
	public final static char[] getGPSParam = new char[]{sync1,sync2,0x47};
	public final static char[] getProtocolParam = new char[]{sync1,sync2,0x50};
	public final static char[] getBankParam = new char[]{sync1,sync2,'b'};
	
	// set
	
	public final static char[] setAltitudeParam = new char[]{sync1,sync2,'a'};
	public final static char[] setMidstickParam = new char[]{sync1,sync2,'m'};
	public final static char[] setGPSParam = new char[]{sync1,sync2,'g'};
	public final static char[] setProtocolParam = new char[]{sync1,sync2,'p'};
	public final static char[] setBankParam = new char[]{sync1,sync2,'b'};
	
	public final static char[] setDebug = new char[]{sync1,sync2,'d'};
	public final static char[] getVersion =  new char[]{sync1,sync2,'V'};
	
	public final static char[] callibrateCompass = new char[]{sync1,sync2,'C'};
	public final static char[] callibrateACC = new char[]{sync1,sync2,'X'};
	public final static char[] callibrateTx = new char[]{sync1,sync2,'T'};
	
	public final static char[] reset= new char[]{sync1,sync2,'R'};
	public final static char[] factoryReset = new char[]{sync1,sync2,'F'};
	public final static char[] AdjustParameter = new char[]{sync1,sync2,'j'};

}

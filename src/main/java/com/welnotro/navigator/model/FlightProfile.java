/*
 * Plain holder for one flight-bank profile, which DatabaseManager fills from a profile row and
 * saves back column by column. No setter checks its value.
 */
package com.welnotro.navigator.model;

/**
 * One flight bank profile, stored under its page index (id). The flight mode is 4 for I.R.P.C
 * and 0 for normal.
 */
public class FlightProfile {

	/**
	 * createOrUpdateProfile takes the id as a separate argument, so this field is filled on
	 * reading but not used on saving.
	 */
	private int id;
	private String name;
	private float maxAngle;
	private float maxRotate;
	private float maxClimb;
	private float midDeadBand;
	private float slowDownAcc;
	/**
	 * Stored as an INTEGER column and narrowed back with a byte cast on reading.
	 */
	private byte flightmode;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getMaxAngle() {
		return maxAngle;
	}

	public void setMaxAngle(float maxAngle) {
		this.maxAngle = maxAngle;
	}

	public float getMaxRotate() {
		return maxRotate;
	}

	public void setMaxRotate(float maxRotate) {
		this.maxRotate = maxRotate;
	}

	public float getMaxClimb() {
		return maxClimb;
	}

	public void setMaxClimb(float maxClimb) {
		this.maxClimb = maxClimb;
	}

	public float getMidDeadBand() {
		return midDeadBand;
	}

	public void setMidDeadBand(float midDeadBand) {
		this.midDeadBand = midDeadBand;
	}

	public float getSlowDownAcc() {
		return slowDownAcc;
	}

	public void setSlowDownAcc(float slowDownAcc) {
		this.slowDownAcc = slowDownAcc;
	}

	public byte getFlightmode() {
		return flightmode;
	}

	public void setFlightmode(byte flightmode) {
		this.flightmode = flightmode;
	}

}

package com.welnotro.navigator.model;

/**
 * A paired Novax device: the name shown in the pairing list and its Bluetooth address.
 */
public class NovaxDevice {

	private String name;
	/**
	 * The table key. It has no setter, unlike the name, which updateDevice can change.
	 */
	private String address;

	public NovaxDevice(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

}

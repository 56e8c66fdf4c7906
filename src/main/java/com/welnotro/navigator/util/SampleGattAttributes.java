package com.welnotro.navigator.util;

/**
 * UUIDs of the Novax flight controller's GATT service, its characteristics and the client
 * configuration descriptor. The device stand-in offers these same values.
 */
public class SampleGattAttributes {

	/**
	 * The four Novax UUIDs differ only in the last digit of the first group.
	 */
	public static final String NOVAX_SERVICE_V = "6e0a7c31-52d4-4b8e-9f13-c2a85d40e719";
	public static final String NOVAX_COMMAND = "6e0a7c32-52d4-4b8e-9f13-c2a85d40e719";
	public static final String NOVAX_READ = "6e0a7c33-52d4-4b8e-9f13-c2a85d40e719";
	public static final String NOVAX_WRITE = "6e0a7c34-52d4-4b8e-9f13-c2a85d40e719";
	/**
	 * The standard client characteristic configuration descriptor, which setReadChar writes to
	 * turn notifications on.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

}

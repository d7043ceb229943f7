/*
 * Contract for a device sensor that is opened before use and closed after.
 */
package com.lorrezo.soslight.sensors;

public interface SensorInterface {
	public void open();
	public void close();
}

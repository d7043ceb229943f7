/*
 * Unchecked exception for a sensor that cannot be used; callers need not declare it.
 */
package com.lorrezo.soslight.sensors;

public class SensorNotSupportedException extends RuntimeException{
	
}

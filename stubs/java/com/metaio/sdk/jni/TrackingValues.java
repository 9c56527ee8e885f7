// Stand-in for one tracking result of the AR engine (the engine itself can't be had).
package com.metaio.sdk.jni;

public class TrackingValues
{
	private String additional_values;

	public TrackingValues(String additional_values)
	{
		this.additional_values = additional_values;
	}

	/**
	 * For a QR code, its text.
	 */
	public String getAdditionalValues()
	{
		return additional_values;
	}
}

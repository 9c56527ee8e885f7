// Stand-in for the AR engine's vector (the engine itself can't be had).
package com.metaio.sdk.jni;

public class Vector3d
{
	private float x, y, z;

	public Vector3d()
	{
	}

	public Vector3d(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() { return x; }
	public float getY() { return y; }
	public float getZ() { return z; }
	public void setX(float x) { this.x = x; }
	public void setY(float y) { this.y = y; }
	public void setZ(float z) { this.z = z; }
}

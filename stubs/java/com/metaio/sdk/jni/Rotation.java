// Stand-in for the AR engine's rotation (the engine itself can't be had): keeps Euler angles in radians.
package com.metaio.sdk.jni;

public class Rotation
{
	private Vector3d euler_radians = new Vector3d();

	public Rotation()
	{
	}

	public Rotation(float x, float y, float z)
	{
		euler_radians = new Vector3d(x, y, z);
	}

	public void setFromEulerAngleRadians(Vector3d angles)
	{
		euler_radians = new Vector3d(angles.getX(), angles.getY(), angles.getZ());
	}

	public void setFromEulerAngleDegrees(Vector3d angles)
	{
		euler_radians = new Vector3d((float) Math.toRadians(angles.getX()), (float) Math.toRadians(angles.getY()), (float) Math.toRadians(angles.getZ()));
	}

	public Vector3d getEulerAngleRadians()
	{
		return euler_radians;
	}
}

/*
 * Resolves resource ids through the given Context's Resources, always searching the package name
 * captured once in the constructor, so one instance serves every lookup for that context.
 */
package cameraoverlay.awinta.de.cameraoverlay;

import android.content.Context;

/**
 * Looks resources up by name in the running app's own package, so the classes keep working when
 * they are dropped into another app, where no R of this package exists.
 */
public class FakeR
{
	private Context context;
	private String packageName;

	public FakeR(Context context)
	{
		this.context = context;
		packageName = context.getPackageName();
	}

	//returns the id of the resource of the given type ("layout", "id", "mipmap") and name, or 0
	public int getId(String type, String name)
	{
		return context.getResources().getIdentifier(name, type, packageName);
	}
}

/*
 * Holds one fixed integer resource identifier as a shared constant.
 */
package app.resources;

public abstract class ResourceIds {

	public static final int resourceId = 0x7f080056;
}

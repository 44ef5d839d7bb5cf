/*
 * Receives the place name from a background NameThisLocation lookup.
 */
package cc.lorrero.androidutilities;

public interface NamedThisLocation {
	public abstract void onLocationNamed(String locationName);
}

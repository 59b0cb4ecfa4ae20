/*
 * Callbacks from ProfileData: onBeforeSave before writing, onLoaded after loading or finishing.
 */
package com.zendeno.core.model2;

public interface SessionListener {

	void onBeforeSave(ProfileData data);
	void onLoaded(ProfileData data);

}

/*
 * Puts a controller built on the legacy android.hardware.Camera into the OnyxFragment. It is built
 * only on the first view creation, then its reticle is passed as the reticle view before the base
 * fragment builds the view.
 */
package com.talretor.onyxcamera.ui;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@Keep
public class LegacyCameraFragment extends OnyxFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once: the instance is retained, so a rebuilt view reuses the same controller.
		if (getCameraLayoutController() == null) {
			LegacyCameraLayoutController controller = new LegacyCameraLayoutController(getActivity());
			// One object is passed as both arguments.
			createOnyxFragment(controller, controller);
			setReticleView(controller.getReticle());
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}

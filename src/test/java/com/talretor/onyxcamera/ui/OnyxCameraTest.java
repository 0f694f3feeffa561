package com.talretor.onyxcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talretor.onyxcamera.firebase.RemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OnyxCameraTest {

	private ActivityController<Activity> activityController;
	private Activity activity;
	private final List<OnyxFragment.ErrorCallback.Error> errors = new ArrayList<>();
	private final Map<String, Object> results = new HashMap<>();
	private boolean fingerAnswer = true;
	private int fingerDetections;

	@Before
	public void setUp() {
		RemoteConfig.parameters.clear();
		activityController = Robolectric.buildActivity(Activity.class).setup();
		activity = activityController.get();
	}

	private void addBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	private void addCamera2(String id, int hardwareLevel) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
		shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
	}

	/** A fragment as a host makes it: reticle scale unset, error callback set, then added with a tag. */
	private OnyxFragment newFragment(OnyxFragment fragment) {
		fragment.setReticleScale(0);
		fragment.setErrorCallback(new OnyxFragment.ErrorCallback() {
			public void onError(Error error, String message, Exception exception) {
				errors.add(error);
			}
		});
		fragment.addFingerDetectedCallback(new com.talretor.onyxcamera.callbacks.FingerDetectedCallback() {
			public boolean onFingerDetected() {
				fingerDetections++;
				return fingerAnswer;
			}
		});
		return fragment;
	}

	private OnyxFragment add(OnyxFragment fragment) {
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "onyx").commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	private TextureView.SurfaceTextureListener surfaceListener(OnyxFragment fragment) {
		return ((TextureView) ((FrameLayout) fragment.getCameraLayoutController()).getChildAt(0)).getSurfaceTextureListener();
	}

	/** Adds a legacy fragment and gives its TextureView a surface, so that the preview runs. */
	private OnyxFragment showLegacy() {
		addBackCamera();
		OnyxFragment fragment = add(newFragment(new LegacyCameraFragment()));
		surfaceListener(fragment).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		return fragment;
	}

	private static Camera camera(OnyxFragment fragment) {
		return ReflectionHelpers.getField(fragment.getCameraLayoutController(), "mCamera");
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, x < width / 2 ? 0xC02020 : 0x2040C0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void factoryPicksCamera2OnlyForAUsableNonLegacyCamera() {
		OnyxFragmentFactory factory = new OnyxFragmentFactory();
		assertTrue(factory.getOnyxFragment(activity) instanceof LegacyCameraFragment);
		addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
		assertTrue(factory.getOnyxFragment(activity) instanceof LegacyCameraFragment);
		addCamera2("1", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		assertTrue(factory.getOnyxFragment(activity) instanceof Camera2Fragment);
		RemoteConfig.parameters.put(RemoteConfig.ConfigKey.LEGACY_DEVICE.getKey(), true);
		assertTrue(factory.getOnyxFragment(activity) instanceof LegacyCameraFragment);
	}

	@Test
	public void fragmentShowsTheCameraWithTheReticleOnTop() {
		addBackCamera();
		OnyxFragment upperThird = add(newFragment(new LegacyCameraFragment()));
		View camera = (View) upperThird.getCameraLayoutController();
		assertTrue(((FrameLayout) camera).getChildAt(0) instanceof TextureView);
		ViewGroup root = (ViewGroup) upperThird.getView();
		assertSame(upperThird.getReticleView(), root.getChildAt(root.getChildCount() - 1));
		assertEquals(upperThird.getView().getHeight() / 3, camera.getHeight(), 1);
		assertTrue(camera.getHeight() > 0);
		upperThird.setReticleVisibility(View.GONE);
		assertEquals(View.GONE, upperThird.getReticleView().getVisibility());

		activity.getFragmentManager().beginTransaction().remove(upperThird).commitNow();
		OnyxFragment full = newFragment(new Camera2Fragment());
		full.setLayoutPreference(OnyxFragment.LayoutPreference.FULL);
		add(full);
		View camera2 = (View) full.getCameraLayoutController();
		assertEquals(full.getView().getHeight(), camera2.getHeight());
	}

	@Test
	public void reticleScaleFollowsSavedStateThenExternalThenDefaultTimesMultiplier() {
		RemoteConfig.parameters.put(RemoteConfig.ConfigKey.RETICLE_SCALE_MULTIPLIER.getKey(), 1.5f);
		addBackCamera();
		OnyxFragment byDefault = add(newFragment(new LegacyCameraFragment()));
		assertEquals(1.5f, OnyxFragment.getReticleScale(), 0.001f);
		activity.getFragmentManager().beginTransaction().remove(byDefault).commitNow();

		OnyxFragment external = newFragment(new LegacyCameraFragment());
		external.setReticleScale(2f);
		add(external);
		assertEquals(3f, OnyxFragment.getReticleScale(), 0.001f);
		// The detach and attach of a rebuild keep the saved scale rather than multiplying again.
		activity.getFragmentManager().beginTransaction().detach(external).attach(external).commitNow();
		assertEquals(3f, OnyxFragment.getReticleScale(), 0.001f);
	}

	@Test
	public void updateRecomputesTheScaleAndRedrawsTheReticle() {
		RemoteConfig.parameters.put(RemoteConfig.ConfigKey.RETICLE_SCALE_MULTIPLIER.getKey(), 1.5f);
		addBackCamera();
		OnyxFragment fragment = newFragment(new LegacyCameraFragment());
		fragment.setReticleScale(2f);
		add(fragment);
		shadowOf(fragment.getReticleView()).clearWasInvalidated();
		fragment.update(null, null);
		assertEquals(4.5f, OnyxFragment.getReticleScale(), 0.001f);
		assertTrue(shadowOf(fragment.getReticleView()).wasInvalidated());
	}
}

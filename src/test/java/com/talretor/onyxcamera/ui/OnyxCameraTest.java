/*
 * Robolectric tests that use the camera fragments as a host app does. They cover the factory's
 * choice between the legacy Camera API and camera2, the layout and reticle scale, how
 * configuration reaches the preview state and camera, and manual and auto capture driven through
 * shadow camera callbacks. They also cover the auto-capture timeout dialog and camera failures.
 * Each test builds a fresh resumed Activity; the callbacks installed by newFragment record errors
 * and finger detections in fields that the assertions read. The main looper is paused, so delayed
 * work runs only when a test calls idle or idleFor. Private fields such as mCamera, mCaptureConfig
 * and mPreviewRequestBuilder are read by reflection, so renaming them breaks these tests.
 */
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
import org.robolectric.shadows.ShadowBitmapFactory;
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
	/**
	 * Errors in the order the fragment reports them, by kind only.
	 */
	private final List<OnyxFragment.ErrorCallback.Error> errors = new ArrayList<>();
	/**
	 * Capture outputs keyed by kind ("raw", "metrics", "processed", "enhanced", "wsq",
	 * "template"), filled by the callbacks of the manual capture test.
	 */
	private final Map<String, Object> results = new HashMap<>();
	/**
	 * What the finger-detected callback answers; false refuses a detection so the auto-capture
	 * retry can be tested.
	 */
	private boolean fingerAnswer = true;
	/**
	 * Counts calls of the finger-detected callback.
	 */
	private int fingerDetections;

	@Before
	public void setUp() {
		// As on a device, bytes that are no picture decode to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// RemoteConfig.parameters is static, so a multiplier or LEGACY_DEVICE flag put by one test
		// would otherwise reach the next.
		RemoteConfig.parameters.clear();
		// setup() takes the activity to resumed, so a fragment added later runs through its whole
		// lifecycle at once.
		activityController = Robolectric.buildActivity(Activity.class).setup();
		activity = activityController.get();
	}

	/**
	 * Registers camera 0 as back-facing for the legacy API; without it the legacy fragment cannot
	 * open a camera and reports CAMERA_FAILURE, as the camera failure test shows.
	 */
	private void addBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	/**
	 * Adds a back-facing camera2 camera with the given id and hardware level to the shadow
	 * CameraManager, which the factory and Camera2Fragment query.
	 */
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
		// Only the error kind is kept; the message and exception are dropped.
		fragment.setErrorCallback(new OnyxFragment.ErrorCallback() {
			public void onError(Error error, String message, Exception exception) {
				errors.add(error);
			}
		});
		// The answer is what lets auto capture go on or makes it focus again.
		fragment.addFingerDetectedCallback(new com.talretor.onyxcamera.callbacks.FingerDetectedCallback() {
			public boolean onFingerDetected() {
				fingerDetections++;
				return fingerAnswer;
			}
		});
		return fragment;
	}

	private OnyxFragment add(OnyxFragment fragment) {
		// commitNow runs the transaction at once; the tag "onyx" is how the camera failure test
		// finds the fragment again to remove it.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "onyx").commitNow();
		// Runs whatever the fragment posted to the main looper while it was created, before the
		// test inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	private TextureView.SurfaceTextureListener surfaceListener(OnyxFragment fragment) {
		// The camera layout controller is a FrameLayout whose first child is the TextureView; its
		// listener is how a test hands the view a surface, which Robolectric never makes by
		// itself.
		return ((TextureView) ((FrameLayout) fragment.getCameraLayoutController()).getChildAt(0)).getSurfaceTextureListener();
	}

	/** Adds a legacy fragment and gives its TextureView a surface, so that the preview runs. */
	private OnyxFragment showLegacy() {
		addBackCamera();
		OnyxFragment fragment = add(newFragment(new LegacyCameraFragment()));
		// A 640×480 surface is what starts the preview on the opened camera.
		surfaceListener(fragment).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		return fragment;
	}

	private static Camera camera(OnyxFragment fragment) {
		// The legacy Camera object the controller opened; its shadow takes focus requests and
		// fires focus callbacks.
		return ReflectionHelpers.getField(fragment.getCameraLayoutController(), "mCamera");
	}

	/**
	 * A JPEG of the given size whose two halves have colours with unequal channels, so equal
	 * channels in a processed pixel show the picture was turned gray.
	 */
	private static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// For width 200, columns 0 to 99 get the first colour and columns 100 to 199 the
				// second.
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
		// With no camera2 camera registered, the factory gives the legacy fragment.
		assertTrue(factory.getOnyxFragment(activity) instanceof LegacyCameraFragment);
		addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
		// A camera whose hardware level is LEGACY still gives the legacy fragment.
		assertTrue(factory.getOnyxFragment(activity) instanceof LegacyCameraFragment);
		addCamera2("1", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		// A second camera at level FULL is enough for the camera2 fragment.
		assertTrue(factory.getOnyxFragment(activity) instanceof Camera2Fragment);
		RemoteConfig.parameters.put(RemoteConfig.ConfigKey.LEGACY_DEVICE.getKey(), true);
		// The LEGACY_DEVICE remote flag forces the legacy fragment even with a FULL camera.
		assertTrue(factory.getOnyxFragment(activity) instanceof LegacyCameraFragment);
	}

	@Test
	public void fragmentShowsTheCameraWithTheReticleOnTop() {
		addBackCamera();
		OnyxFragment upperThird = add(newFragment(new LegacyCameraFragment()));
		View camera = (View) upperThird.getCameraLayoutController();
		assertTrue(((FrameLayout) camera).getChildAt(0) instanceof TextureView);
		ViewGroup root = (ViewGroup) upperThird.getView();
		// The reticle is the root's last child, so it is drawn over the camera.
		assertSame(upperThird.getReticleView(), root.getChildAt(root.getChildCount() - 1));
		// By default the camera takes a third of the fragment's height; the delta of 1 allows for
		// rounding, as 1000 / 3 gives 333.
		assertEquals(upperThird.getView().getHeight() / 3, camera.getHeight(), 1);
		assertTrue(camera.getHeight() > 0);
		upperThird.setReticleVisibility(View.GONE);
		assertEquals(View.GONE, upperThird.getReticleView().getVisibility());

		activity.getFragmentManager().beginTransaction().remove(upperThird).commitNow();
		OnyxFragment full = newFragment(new Camera2Fragment());
		full.setLayoutPreference(OnyxFragment.LayoutPreference.FULL);
		add(full);
		View camera2 = (View) full.getCameraLayoutController();
		// With LayoutPreference.FULL, the camera takes the whole height.
		assertEquals(full.getView().getHeight(), camera2.getHeight());
	}

	@Test
	public void reticleScaleFollowsSavedStateThenExternalThenDefaultTimesMultiplier() {
		RemoteConfig.parameters.put(RemoteConfig.ConfigKey.RETICLE_SCALE_MULTIPLIER.getKey(), 1.5f);
		addBackCamera();
		OnyxFragment byDefault = add(newFragment(new LegacyCameraFragment()));
		// The scale was set to 0 (unset), so the default is used times the multiplier: 1 × 1.5
		// gives 1.5.
		assertEquals(1.5f, OnyxFragment.getReticleScale(), 0.001f);
		activity.getFragmentManager().beginTransaction().remove(byDefault).commitNow();
		// Another instance keeps the shared scale that is already multiplied.
		OnyxFragment second = add(new LegacyCameraFragment());
		assertEquals(1.5f, OnyxFragment.getReticleScale(), 0.001f);
		activity.getFragmentManager().beginTransaction().remove(second).commitNow();

		OnyxFragment external = newFragment(new LegacyCameraFragment());
		external.setReticleScale(2f);
		add(external);
		// A scale set by the host is multiplied too: 2 × 1.5 gives 3.
		assertEquals(3f, OnyxFragment.getReticleScale(), 0.001f);
		// The detach and attach of a rebuild keep the saved scale rather than multiplying again.
		activity.getFragmentManager().beginTransaction().detach(external).attach(external).commitNow();
		// Still 3 and not 3 × 1.5 = 4.5.
		assertEquals(3f, OnyxFragment.getReticleScale(), 0.001f);
	}

	@Test
	public void updateRecomputesTheScaleAndRedrawsTheReticle() {
		RemoteConfig.parameters.put(RemoteConfig.ConfigKey.RETICLE_SCALE_MULTIPLIER.getKey(), 1.5f);
		addBackCamera();
		OnyxFragment fragment = newFragment(new LegacyCameraFragment());
		fragment.setReticleScale(2f);
		add(fragment);
		// Cleared first so that wasInvalidated below shows only the redraw caused by update.
		shadowOf(fragment.getReticleView()).clearWasInvalidated();
		fragment.update(null, null);
		// Recomputed from the host's 2 × 1.5, giving 3 again rather than 4.5.
		assertEquals(3f, OnyxFragment.getReticleScale(), 0.001f);
		assertTrue(shadowOf(fragment.getReticleView()).wasInvalidated());
	}

	@Test
	public void configurationReachesThePreviewStateAndTheCameraBeforeAndAfterTheView() {
		addBackCamera();
		OnyxFragment fragment = newFragment(new LegacyCameraFragment());
		CaptureConfiguration before = new CaptureConfiguration();
		fragment.setCaptureConfiguration(before);
		fragment.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		add(fragment);
		OnyxPreviewState state = fragment.getCameraLayoutController().getOnyxPreviewState();
		// assertSame: the preview state holds the same object the host gave before the view
		// existed, not a copy.
		assertSame(before, ReflectionHelpers.getField(state, "mCaptureConfig"));
		// A flash mode set before the view exists is applied when the camera opens.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(fragment).getParameters().getFlashMode());

		CaptureConfiguration after = new CaptureConfiguration();
		fragment.setCaptureConfiguration(after);
		fragment.setStabilityThreshold(250);
		fragment.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		// After the view exists, the setters go straight to the live preview state and camera.
		assertSame(after, ReflectionHelpers.getField(state, "mCaptureConfig"));
		// The threshold is kept as a long in the preview state.
		assertEquals(250L, (long) ReflectionHelpers.getField(state, "mStabilityThreshold"));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(fragment).getParameters().getFlashMode());
	}

	@Test
	public void manualCaptureTakesThePictureAndDeliversEachResultThatIsAskedFor() throws Exception {
		OnyxFragment fragment = showLegacy();
		CaptureConfiguration config = new CaptureConfiguration();
		config.setRawBitmapCallback(new OnyxFragment.RawBitmapCallback() {
			public void onRawBitmapReady(Bitmap bitmap, CaptureMetrics captureMetrics) {
				results.put("raw", bitmap);
				results.put("metrics", captureMetrics);
			}
		});
		config.setProcessedBitmapCallback(new OnyxFragment.ProcessedBitmapCallback() {
			public void onProcessedBitmapReady(Bitmap bitmap, CaptureMetrics captureMetrics) {
				results.put("processed", bitmap);
			}
		});
		config.setEnhancedBitmapCallback(new OnyxFragment.EnhancedBitmapCallback() {
			public void onEnhancedBitmapReady(Bitmap bitmap, CaptureMetrics captureMetrics) {
				results.put("enhanced", bitmap);
			}
		});
		config.setWsqCallback(new OnyxFragment.WsqCallback() {
			public void onWsqReady(byte[] wsq, CaptureMetrics captureMetrics) {
				results.put("wsq", wsq);
			}
		});
		config.setFingerprintTemplateCallback(new OnyxFragment.FingerprintTemplateCallback() {
			public void onFingerprintTemplateReady(com.talretor.onyx.FingerprintTemplate fingerprintTemplate) {
				results.put("template", fingerprintTemplate);
			}
		});
		fragment.setCaptureConfiguration(config);
		fragment.startOneShotManualCapture();
		Camera camera = camera(fragment);
		// Manual capture first asks the camera to focus.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// The shadow camera's picture has no bytes, which cannot be decoded.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A successful focus takes the picture; the undecodable picture gives one capture failure
		// and no outputs.
		assertEquals(List.of(OnyxFragment.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE), errors);
		assertTrue(results.isEmpty());

		((Camera.PictureCallback) fragment.getCameraLayoutController()).onPictureTaken(jpeg(200, 100), camera);
		Bitmap raw = (Bitmap) results.get("raw");
		// The raw bitmap keeps the picture's size.
		assertEquals(200, raw.getWidth());
		assertEquals(100, raw.getHeight());
		assertNotNull(results.get("metrics"));
		Bitmap processed = (Bitmap) results.get("processed");
		// The processed bitmap is expected as a 50×50 square from the 200×100 raw picture.
		assertEquals(50, processed.getWidth());
		assertEquals(50, processed.getHeight());
		int pixel = processed.getPixel(10, 25);
		// Equal red, green and blue mean the processed picture is gray.
		assertEquals(Color.red(pixel), Color.green(pixel));
		assertEquals(Color.red(pixel), Color.blue(pixel));
		assertNotNull(results.get("enhanced"));
		assertTrue(((byte[]) results.get("wsq")).length > 0);
		assertNotNull(results.get("template"));
	}

	@Test
	public void aFocusThatFailsDuringAManualCaptureIsAnAutofocusFailure() {
		OnyxFragment fragment = showLegacy();
		fragment.startOneShotManualCapture();
		shadowOf(camera(fragment)).invokeAutoFocusCallback(false, camera(fragment));
		// A failed focus during manual capture is reported as AUTOFOCUS_FAILURE, with no capture
		// failure after it.
		assertEquals(List.of(OnyxFragment.ErrorCallback.Error.AUTOFOCUS_FAILURE), errors);
	}

	@Test
	public void autoCaptureTakesThePictureWhenTheFocusHoldsForTheStabilityThreshold() {
		OnyxFragment fragment = showLegacy();
		// The focus must hold for 500 ms before auto capture takes the picture.
		fragment.setStabilityThreshold(500);
		fragment.startOneShotAutoCapture();
		Camera camera = camera(fragment);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A successful focus asks the finger-detected callback once.
		assertEquals(1, fingerDetections);
		// At 499 ms nothing has happened yet; the picture is taken when the clock reaches 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertTrue(errors.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// The picture was taken: the shadow camera's empty picture cannot be decoded.
		assertEquals(List.of(OnyxFragment.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE), errors);
	}

	/**
	 * Delivers a focus result as the device does. The shadow camera forgets a focus asked for from
	 * within its own callback, so the test takes the pending focus first.
	 */
	private static void deliverFocus(OnyxFragment fragment, boolean focused) {
		// Clears the pending request, so a later hasRequestedAutoFocus is true only if the
		// callback asked to focus again.
		camera(fragment).cancelAutoFocus();
		((Camera.AutoFocusCallback) fragment.getCameraLayoutController()).onAutoFocus(focused, camera(fragment));
	}

	@Test
	public void autoCaptureFocusesAgainWhenTheFocusFailsIsRefusedOrIsLost() {
		OnyxFragment fragment = showLegacy();
		fragment.startOneShotAutoCapture();
		deliverFocus(fragment, false);
		// A failed focus does not ask the finger callback, and focusing starts again.
		assertEquals(0, fingerDetections);
		assertTrue(shadowOf(camera(fragment)).hasRequestedAutoFocus());

		fingerAnswer = false;
		// A refused detection is counted, and focusing starts again.
		deliverFocus(fragment, true);
		assertEquals(1, fingerDetections);
		assertTrue(shadowOf(camera(fragment)).hasRequestedAutoFocus());

		fingerAnswer = true;
		deliverFocus(fragment, true);
		// Stopping the preview after an accepted detection drops the held focus, so no picture is
		// taken within the second that follows and no error comes.
		fragment.getCameraLayoutController().stopPreview();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(errors.isEmpty());
		assertFalse(fragment.getCameraLayoutController().isFocused());
	}

	@Test
	public void autoCaptureStartsAgainOnResume() {
		addBackCamera();
		OnyxFragment fragment = newFragment(new LegacyCameraFragment());
		// Asked for before the fragment is added; the request is kept until the preview runs.
		fragment.startOneShotAutoCapture();
		add(fragment);
		surfaceListener(fragment).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		assertTrue(shadowOf(camera(fragment)).hasRequestedAutoFocus());
		// Clears the pending focus so that only the resume can make the next request.
		camera(fragment).cancelAutoFocus();
		// Pausing and resuming must start auto capture again.
		activityController.pause().resume();
		assertTrue(shadowOf(camera(fragment)).hasRequestedAutoFocus());
	}

	@Test
	public void timeoutDialogChangesTheReticleOrGivesMoreTimeButNotAfterTheStateIsSaved() {
		addBackCamera();
		OnyxFragment fragment = newFragment(new LegacyCameraFragment());
		fragment.setAutoCaptureTimeoutNotify(true);
		// Added without a tag.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		View firstView = fragment.getView();
		// With timeout notification on, a dialog appears within 16 seconds of auto capture time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(com.talretor.onyxcamera.R.string.dialog_autocapture_timeout_title),
				((ShadowAlertDialog) Shadow.extract(dialog)).getTitle().toString());
		// The positive button raises the shared reticle scale to 1.2 and rebuilds the view, so
		// getView returns a new object.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.2f, OnyxFragment.getReticleScale(), 0.001f);
		assertNotSame(firstView, fragment.getView());
		// For a 100×100 area, the rebuilt reticle is expected to be 60 wide.
		assertEquals(60, fragment.getReticleView().getArea(100, 100).width());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(dialog, second);
		// The neutral button only gives more time: another dialog follows after the next 16
		// seconds.
		second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		AlertDialog third = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(second, third);
		// The negative button lowers the scale from 1.2 to 0.96.
		third.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.96f, OnyxFragment.getReticleScale(), 0.001f);

		// Once the instance state is saved, the timeout must show no more dialogs, so the latest
		// dialog stays the third.
		activityController.pause().saveInstanceState(new Bundle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertSame(third, ShadowDialog.getLatestDialog());
	}

	@Test
	public void cameraThatCannotBeOpenedOrIsLostIsACameraFailure() {
		// No camera is registered, so opening the legacy camera fails with CAMERA_FAILURE.
		add(newFragment(new LegacyCameraFragment()));
		assertEquals(List.of(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE), errors);
		errors.clear();

		addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		// Removed by the tag that add gave it, before a camera2 fragment replaces it.
		activity.getFragmentManager().beginTransaction().remove(activity.getFragmentManager().findFragmentByTag("onyx")).commitNow();
		OnyxFragment fragment = add(newFragment(new Camera2Fragment()));
		assertTrue(fragment.getCameraLayoutController().isCameraOpen());
		// The shadow CameraManager simulates losing the camera; idling the looper delivers the
		// disconnect to the fragment.
		shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE), errors);
		assertFalse(fragment.getCameraLayoutController().isCameraOpen());
	}

	@Test
	public void camera2PreviewRunsWithTheFlashModeAndAFocusTrigger() {
		addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		OnyxFragment fragment = newFragment(new Camera2Fragment());
		fragment.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		add(fragment);
		fragment.startOneShotAutoCapture();
		surfaceListener(fragment).onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		shadowOf(Looper.getMainLooper()).idle();
		CaptureRequest.Builder preview = ReflectionHelpers.getField(fragment.getCameraLayoutController(), "mPreviewRequestBuilder");
		// The legacy flash mode string set before adding is mapped to camera2's FLASH_MODE_TORCH
		// in the preview request.
		assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) preview.get(CaptureRequest.FLASH_MODE));
		// The trigger was sent, and the repeating request goes back to idle.
		assertFalse((boolean) ReflectionHelpers.getField(fragment.getCameraLayoutController(), "mFocusRequested"));
		assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_IDLE, (int) preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
		fragment.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		// After the preview runs, a flash change goes straight into the same request builder.
		assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) preview.get(CaptureRequest.FLASH_MODE));
		assertTrue(errors.isEmpty());
	}
}

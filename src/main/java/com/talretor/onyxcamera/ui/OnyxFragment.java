package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.callbacks.FingerDetectedCallback;
import com.talretor.onyxcamera.firebase.RemoteConfig;
import com.talretor.onyxcamera.ui.reticles.ReticleStyle;

import java.util.Observable;
import java.util.Observer;

/**
 * Base for the camera fragments. Much of its state is static, so the reticle scale, handler, timer
 * and "current fragment" are shared by every instance, and the last one created wins. Subclasses
 * must call createOnyxFragment and setReticleView before the view is created.
 */
@Keep
public abstract class OnyxFragment extends Fragment implements Observer {

	@Keep
	public enum LayoutPreference {
		UPPER_THIRD,
		FULL
	}

	@Keep
	public interface ProcessedBitmapCallback {
		public void onProcessedBitmapReady(Bitmap bitmap, CaptureMetrics captureMetrics);
	}

	@Keep
	public interface RawBitmapCallback {
		public void onRawBitmapReady(Bitmap bitmap, CaptureMetrics captureMetrics);
	}

	@Keep
	public interface WsqCallback {
		public void onWsqReady(byte[] wsq, CaptureMetrics captureMetrics);
	}

	@Keep
	public interface EnhancedBitmapCallback {
		public void onEnhancedBitmapReady(Bitmap bitmap, CaptureMetrics captureMetrics);
	}

	@Keep
	public interface FingerprintTemplateCallback {
		public void onFingerprintTemplateReady(FingerprintTemplate fingerprintTemplate);
	}



	private final static String TAG = OnyxFragment.class.getSimpleName();

	public static final float DEFAULT_RETICLE_SCALE = 1.0f;
	public static final float LAYOUT_ROWS = 3.0f;

	/**
	 * The timeout dialog and its buttons reach the fragment only through this field, so it must
	 * point at the live instance; onCreateView resets it.
	 */
	private static OnyxFragment mOnyxFragment;
	private static String mThisOnyxFragmentTagName;
	private static FrameLayout mOnyxLayout;
	private static Handler handler;
	private static Runnable timerRunnable;
	/**
	 * Milliseconds before the timeout dialog appears, and again after each "more time" press.
	 */
	private static int autocaptureTimeoutDelay = 16000;
	/**
	 * Zero means the scale has not been set, because the static float starts at 0. A caller
	 * setting 0 is treated the same as never set.
	 */
	private static float mReticleScale;
	private static final String RETICLE_SCALE_STATE = "reticle_scale_state";
	/**
	 * Set once the scale holds its multiplied or saved value, so that another instance or update
	 * does not multiply it again; cleared when the scale is set from outside.
	 */
	private static boolean mReticleScaleMultiplied = false;
	/**
	 * DialogFragment.show commits a transaction, which throws once state is saved, so the timer
	 * checks this flag before showing.
	 */
	private static boolean mAfterOnSaveInstanceState = false;

	//Default Capture Settings
	private CaptureConfiguration mCaptureConfig = null;
	private ErrorCallback mErrorCallback = null;
	private FingerDetectedCallback mDetectedCallback = null;
	private int mReticleVisibility = View.VISIBLE;
	private long mStabilityThreshold = 1000;
	private boolean mStartAutoCapture = false;
	//Set to true when the user has prompted to be notified if autocapture has timed out
	private boolean mAutoCaptureTimeoutNotify = false;
	//Default layout preference is set to upper third
	private LayoutPreference mLayoutPreference = LayoutPreference.UPPER_THIRD;

	private Bundle savedState = null;

	//Camera Layout Parts
	private ReticleStyle mReticleView;
	private CameraLayoutController mCameraLayoutController;
	private OnyxPreview mOnyxPreview;
	private String mFlashMode;
	private boolean mReticleScaleWasSetExternally = false;
	private float mReticleScaleMultiplier = 1.0f;

	public boolean shouldAutoCaptureTimeoutNotify() {
		return mAutoCaptureTimeoutNotify;
	}

	public void setAutoCaptureTimeoutNotify(boolean autoCaptureTimeoutNotify) {
		mAutoCaptureTimeoutNotify = autoCaptureTimeoutNotify;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static void setHandler(Handler handler) {
		OnyxFragment.handler = handler;
	}

	/**
	 * Should be called to create the fragment reference and layout, which must be passed to the OnyxFragment from
	 * the extended OnyxFragments
	 * @param cameraLayoutController
	 * @param layout
	 */
	protected void createOnyxFragment(CameraLayoutController cameraLayoutController, FrameLayout layout) {
		mOnyxFragment = this;
		OnyxFragment.mOnyxLayout = layout;
		mCameraLayoutController = cameraLayoutController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so fields survive and onCreate
		// runs once for the retained instance.
		setRetainInstance(true);
		//Remember whether the reticle scale was already set from outside (using setReticleScale()) before creation
		if(reticleScaleWasSetOnOnyxFragment() && !mReticleScaleMultiplied) {
			mReticleScaleWasSetExternally = true;
		}
		setReticleScaleMultiplier();
	}

	private void startAutoCaptureTimeoutTimer() {
		// Cleared so a freshly started timer is allowed to show its dialog.
		mAfterOnSaveInstanceState = false;
		setHandler(new Handler());
		createTimerRunnable();
		getHandler().postDelayed(timerRunnable, autocaptureTimeoutDelay);
	}

	private void createTimerRunnable() {
		timerRunnable = new Runnable() {
			public void run() {
				/*
				* AlertDialogs cannot be displayed when OnSavedInstanceState has been called, which it will do if the user
				* has pressed home or is viewing the last activity in the app history. However timer callbacks won't be
				* removed, thus it is necessary to check if OnSaveInstanceState has been called before showing the dialog
				*/
				if (!mAfterOnSaveInstanceState) {
					new TimeoutDialogFragment().show(mOnyxFragment.getActivity().getFragmentManager(), TAG);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mOnyxFragment = this;
		// Cancels any earlier timer first, so at most one timeout is pending when a new one is
		// started below.
		removeTimerRunnableCallbacks();

		if(shouldAutoCaptureTimeoutNotify()) {
			startAutoCaptureTimeoutTimer();
		}
		//Ensure the reticle gets re-drawn without unneccesarily re-creating the view
		if(getReticleView() != null) {
			getReticleView().invalidate();
		}

		// A bundle kept by onDestroyView takes precedence over the one the system passes in.
		if (savedInstanceState != null && savedState == null) {
			savedState = savedInstanceState.getBundle(TAG);
		}

		//Update the reticle scaling before onyxpreview is created or destroyed
		setReticleScaleToUse();
		// Cleared after one use so a later view creation does not reapply an old scale.
		savedState = null;

		setupOnyxPreview();
		return createCameraFragmentLayout();
	}

	private void setupOnyxPreview() {
		if(mCameraLayoutController != null) {
			// The tag is stored statically so the timeout dialog can find this fragment again with
			// findFragmentByTag when reattaching.
			if (getTag() == null || getTag().isEmpty()) {
				mThisOnyxFragmentTagName = "OnyxFragmentTagInOnyxFragmentClass";
			} else  {
				mThisOnyxFragmentTagName = getTag();
			}

			// Needs the reticle view to be set whenever a controller exists.
			getReticleView().setReticleScale(getReticleScale(), getActivity());
			getReticleView().setVisibility(getReticleVisibility());
			mOnyxPreview = mCameraLayoutController.getOnyxPreviewState();
			setCameraLayoutController(mCameraLayoutController);
			mOnyxPreview.setCaptureConfig(getCaptureConfig());
			mOnyxPreview.setErrorCallback(getErrorCallback());
			mOnyxPreview.setStabilityThreshold(getStabilityThreshold());
			mOnyxPreview.setFingerDetectedCallback(getDetectedCallback());
			mCameraLayoutController.setFlashMode(getFlashMode());
		}
	}

	/**
	 * Precedence is saved state, then the external scale times the remote multiplier, then the
	 * default times the multiplier. Example: an external 2.0 with multiplier 1.5 gives 3.0. With
	 * no multiplier configured, it stays 2.0. The multiplier is applied once.
	 */
	private void setReticleScaleToUse() {
		if(savedState != null) {
			setReticleScale(savedState.getFloat(RETICLE_SCALE_STATE));
			mReticleScaleMultiplied = true;
		} else if(mReticleScaleWasSetExternally && !mReticleScaleMultiplied) {
			setReticleScale(getReticleScale() * mReticleScaleMultiplier);
			mReticleScaleMultiplied = true;
		} else if (reticleScaleWasNotSetOnOnyxFragment()){
			setReticleScale(OnyxFragment.DEFAULT_RETICLE_SCALE * mReticleScaleMultiplier);
			mReticleScaleMultiplied = true;
		}
	}

	/**
	 * The multiplier stays 1.0 unless the remote key is present. The cast assumes the stored value
	 * is a Float.
	 */
	private void setReticleScaleMultiplier() {
		if(RemoteConfig.parameters.get(RemoteConfig.ConfigKey.RETICLE_SCALE_MULTIPLIER.getKey()) != null) {
			mReticleScaleMultiplier = (Float) RemoteConfig.parameters.get(RemoteConfig.ConfigKey.RETICLE_SCALE_MULTIPLIER.getKey());
		}
	}

	private boolean reticleScaleWasSetOnOnyxFragment() {
		return mReticleScale != 0;
	}

	private boolean reticleScaleWasNotSetOnOnyxFragment() {
		return mReticleScale == 0;
	}

	private RelativeLayout createCameraFragmentLayout() {
		//Create the parent layout for the fragment.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout cameraFragmentRelativeLayout = new RelativeLayout(getActivity());
		cameraFragmentRelativeLayout.setLayoutParams(layoutParams);

		//Configure the controller to have the onyx fragment organized in a particular manner
		if(getLayoutPreference() == LayoutPreference.UPPER_THIRD) {
			LinearLayout upperThirdLayout = createUpperThirdLayout();
			if (upperThirdLayout.getParent() != null) {
				cameraFragmentRelativeLayout.removeView(upperThirdLayout);
			}
			cameraFragmentRelativeLayout.addView(upperThirdLayout);

		} else {
			// The controller must also be a FrameLayout, or this cast throws.
			FrameLayout frameLayout = (FrameLayout) getCameraLayoutController();
			// A view may have only one parent, and addView throws if it is still attached from an
			// earlier layout.
			if (frameLayout.getParent() != null) {
				((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
			}
			cameraFragmentRelativeLayout.addView(frameLayout, layoutParams);
		}

		//Detach the reticle view from any previous parent before adding it on top
		if (getReticleView().getParent() != null) {
			((ViewGroup) getReticleView().getParent()).removeView(getReticleView());
		}
		// Added last so the reticle draws on top of the camera view.
		cameraFragmentRelativeLayout.addView(getReticleView(), layoutParams);

		//Get the final combined fragment layout
		return cameraFragmentRelativeLayout;
	}

	private LinearLayout createUpperThirdLayout() {
		LinearLayout upperThirdLinearLayout = new LinearLayout(getActivity());
		upperThirdLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		upperThirdLinearLayout.setOrientation(LinearLayout.VERTICAL);
		// Both children use MATCH_PARENT height, so the space they overflow by is shared out by
		// weight. That inverts the ratio: on a 900 px column, the camera with weight 2 gets 900 −
		// 600 = 300 px at the top, and the spacer gets 600 px.
		upperThirdLinearLayout.setWeightSum(LAYOUT_ROWS);

		//Create the two sections needed for splitting the camera frame into the correct proportions for the linear layout
		FrameLayout frameLayout = (FrameLayout) getCameraLayoutController();
		LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2);
		View emptyView = new View(getActivity());
		LinearLayout.LayoutParams layoutParamsEmptyView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

		//Add frame layouts
		if (frameLayout.getParent() != null) {
			((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
		}
		upperThirdLinearLayout.addView(frameLayout, cameraLayoutParams);
		upperThirdLinearLayout.addView(emptyView, layoutParamsEmptyView);
		return upperThirdLinearLayout;
	}

	public CaptureConfiguration getCaptureConfig() {
		return mCaptureConfig;
	}

	private void setCaptureConfig(CaptureConfiguration captureConfig) {
		mCaptureConfig = captureConfig;
	}

	public ErrorCallback getErrorCallback() {
		return mErrorCallback;
	}

	public FingerDetectedCallback getDetectedCallback() {
		return mDetectedCallback;
	}

	private void setDetectedCallback(FingerDetectedCallback detectedCallback) {
		mDetectedCallback = detectedCallback;
	}

	public static float getReticleScale() {
		return mReticleScale;
	}

	public int getReticleVisibility() {
		return mReticleVisibility;
	}

	public long getStabilityThreshold() {
		return mStabilityThreshold;
	}

	public String getFlashMode() {
		return mFlashMode;
	}

	public boolean isStartAutoCapture() {
		return mStartAutoCapture;
	}

	private void setStartAutoCapture(boolean startAutoCapture) {
		mStartAutoCapture = startAutoCapture;
	}

	public LayoutPreference getLayoutPreference() {
		return mLayoutPreference;
	}

	public ReticleStyle getReticleView() {
		return mReticleView;
	}

	public CameraLayoutController getCameraLayoutController() {
		return mCameraLayoutController;
	}

	private void setCameraLayoutController(CameraLayoutController cameraLayoutController) {
		mCameraLayoutController = cameraLayoutController;
	}

	public void setCaptureConfiguration(CaptureConfiguration captureConfiguration) {
		setCaptureConfig(captureConfiguration);
		// Applied immediately when a controller exists. Otherwise it is picked up in
		// setupOnyxPreview when the view is created.
		if(getCameraLayoutController()!=null) mOnyxPreview.setCaptureConfig(getCaptureConfig());
	}

	public void setErrorCallback(ErrorCallback callback) {
		mErrorCallback = callback;
		if(getCameraLayoutController()!=null) mOnyxPreview.setErrorCallback(getErrorCallback());
	}

	public void setStabilityThreshold(long threshold) {
		mStabilityThreshold = threshold;
		if(getCameraLayoutController()!=null) mOnyxPreview.setStabilityThreshold(threshold);
	}

	/**
	 * The flag is kept so that resumeCapture in onResume also restarts autocapture.
	 */
	public void startOneShotAutoCapture() {
		setStartAutoCapture(true);
		if(getCameraLayoutController() != null && isStartAutoCapture()) {
			getCameraLayoutController().startAutoCapture();
		}
	}

	public void startOneShotManualCapture() {
		if(getCameraLayoutController() != null) {
			getCameraLayoutController().startManualCapture();
		}
	}

	public void addFingerDetectedCallback(FingerDetectedCallback fingerDetectedCallback) {
		setDetectedCallback(fingerDetectedCallback);
		if(getCameraLayoutController() != null) mOnyxPreview.setFingerDetectedCallback(getDetectedCallback());
	}

	public void setReticleView(ReticleStyle reticleView) {
		Log.d(TAG, "setReticleView()");
		mReticleView = reticleView;
	}

	public void setReticleScale(float reticle_scale) {
		mReticleScale = reticle_scale;
		mReticleScaleMultiplied = false;
	}

	public void setReticleVisibility(int reticleVisibility) {
		mReticleVisibility = reticleVisibility;
		if(getReticleView() != null) {
			getReticleView().setVisibility(reticleVisibility);
		}
	}

	public void setFlashMode(String flashMode) {
		mFlashMode = flashMode;
		if(getCameraLayoutController() != null) {
			getCameraLayoutController().setFlashMode(flashMode);
		}
	}

	public void setLayoutPreference(LayoutPreference layoutPreference) {
		mLayoutPreference = layoutPreference;
	}

	/**
	 * Marks that the state has been saved, so that a pending timeout callback no longer shows the alertdialog
	 * @param outState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Set before anything else so a timer firing after this point does not try to show the
		// dialog.
		mAfterOnSaveInstanceState = true;
		outState.putBundle(TAG, saveState());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Keeps the current scale so the next onCreateView restores it instead of recomputing it.
		savedState = saveState();
		removeTimerRunnableCallbacks();
	}

	/**
	 * Cancels a pending timeout callback so that no dialog is shown
	 */
	public static void removeTimerRunnableCallbacks() {
		if(getHandler() != null) {
			// Removal needs the same Runnable object that was posted, so this must run before the
			// field is nulled.
			getHandler().removeCallbacks(timerRunnable);
		}
		timerRunnable = null;
	}

	private static Bundle saveState() {
		Bundle state = new Bundle();
		state.putFloat(RETICLE_SCALE_STATE, getReticleScale());
		return state;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		resumeCamera();
	}

	private void resumeCamera() {
		// Requires a controller. A subclass that never called createOnyxFragment fails here.
		getCameraLayoutController().resumeCapture(isStartAutoCapture(), getErrorCallback());
	}

	/**
	 * Called when an observed value changes; recomputes the reticle scale and redraws the reticle.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Reapplies the precedence rules in setReticleScaleToUse, then redraws the reticle with
		// the result.
		setReticleScaleToUse();
		getReticleView().invalidate();
	}


	/**
	 * A public static nested class, so the system can recreate the dialog without an enclosing
	 * fragment instance.
	 */
	public static class TimeoutDialogFragment extends DialogFragment {

		Activity activity;

		/**
		 * After the reticle size is changed, the fragment is detached and then attached again, which simulates the
		 * fragment reaching a paused state and then resuming, so that autocapture picks up again
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			activity = getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setTitle(getResources().getString(R.string.dialog_autocapture_timeout_title))
					.setMessage(getResources().getString(R.string.dialog_autocapture_timeout_message))
					.setPositiveButton(getResources().getString(R.string.dialog_autocapture_timeout_increase_reticle_size), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//increase mReticleScale size by 20%
							mOnyxFragment.setReticleScale(getReticleScale() + (getReticleScale() * 0.2f));
							// Recreating the view reapplies the new scale and, if notification is
							// on, restarts the timeout.
							reattachFragment();
						}
					})
					.setNeutralButton(getResources().getString(R.string.dialog_autocapture_timeout_more_time), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(getHandler() != null) {
								// Reposts the same static runnable for another full delay on the
								// shared handler.
								getHandler().postDelayed(timerRunnable, autocaptureTimeoutDelay);
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.dialog_autocapture_timeout_decrease_reticle_size), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//decrease mReticleScale size by 20%
							mOnyxFragment.setReticleScale(getReticleScale() - (getReticleScale() * 0.2f));
							reattachFragment();
						}
					});

			return builder.create();
		}

		private void reattachFragment() {
			Fragment currentFragment = getFragmentManager().findFragmentByTag(mThisOnyxFragmentTagName);
			// A fragment added without a tag is not found by the stored name.
			if (currentFragment == null) currentFragment = mOnyxFragment;
			FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
			// Detach then attach in one transaction tears down and rebuilds the fragment's view,
			// running onDestroyView and onCreateView again.
			fragTransaction.detach(currentFragment);
			fragTransaction.attach(currentFragment);
			fragTransaction.commit();
			// The dialog is dismissed explicitly because the fragment rebuild does not close it.
			if(getDialog() != null) {
				getDialog().dismiss();
			}
		}
	}

	@Keep
	public interface ErrorCallback {
		@Keep
		enum Error {
			AUTOFOCUS_FAILURE,
			CAMERA_FAILURE,
			LICENSING_FAILURE,
			FINGERPRINT_CAPTURE_FAILURE,
			FINGERPRINT_TOO_LOW_QUALITY
		}

		void onError(Error error, String message, Exception exception);
	}

	@Keep
	public interface CaptureAnimationCallback {
		void onCapturing(boolean isCapturing);
	}
}

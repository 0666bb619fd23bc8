/*
 * Runs the camera screen. It opens a camera, puts a live preview with a slice-lines overlay into
 * the layout, and takes a JPEG. A confirmation fragment shows the JPEG before it is written into
 * the current session folder and recorded in the database. Control runs from onPermissionsGranted
 * through initCamera, then CameraPreview.surfaceChanged configures and starts the preview, and
 * takePicture, the mPicture callback, showPictureForConfirmation and onConfirmPressed lead to
 * savePicture and updateDB. The static camera and its CameraInfo are shared by the preview, the
 * orientation helpers and the capture path, and releaseCamera clears them on pause and destroy.
 */
package com.ixvonix.slices;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvonix.slices.fragments.PictureConfirmFragment;
import com.ixvonix.slices.fragments.SessionNameDialogFragment;
import com.ixvonix.slices.tutorial.TutorialHelper;
import com.ixvonix.slices.utils.AppAnalyticsController;
import com.ixvonix.slices.utils.AppRater;
import com.ixvonix.slices.utils.DefaultValues;
import com.ixvonix.slices.utils.EulaHelper;
import com.ixvonix.slices.utils.PicturePathProvider;
import com.ixvonix.slices.utils.XMLsHelper;
import com.ixvonix.slices.views.SliceLinesView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SlicesActivity extends ActiveSessionActivity implements
		SessionNameDialogFragment.SessionNameDialogListener,
		PictureConfirmFragment.PictureConfirmDialogFragmentListener {

	/**
	 * Also serves as the fragment tag of the picture confirmation fragment, so
	 * showPictureForConfirmation and onCancelPressed find the same instance; CameraPreview shadows
	 * it with its own TAG.
	 */
	private static final String TAG = "SlicesActivityCamera";
	/**
	 * Fragment tag that lets showDialog skip opening a second session-name dialog while one is
	 * already shown.
	 */
	private static final String SAVE_TAG = "SessionNameDialogFragment";
	/**
	 * File extension handed to getOutputMediaFile when a confirmed picture is saved.
	 */
	private static final String MEDIA_TYPE_IMAGE = ".jpg";
	/**
	 * Screen name set in onStart and cleared again in onStop.
	 */
	private static final String SCREEN_LABEL = "Slices Screen";

	private View mTakePictureButton;
	private View mNewSession;
	private ViewGroup mPreviewHolder;
	private CameraPreview mPreview;
	private AlarmManager mAlarm;
	private PendingIntent mStandbyIntent;

	/**
	 * Static so the static helpers getCameraInstance and setCameraDisplayOrientation can use it;
	 * set in initCamera and nulled in releaseCamera, and every use outside those checks or assumes
	 * a non-null value.
	 */
	private static Camera mCamera;
	/**
	 * Filled by getCameraInstance for camera id 0; its facing and sensor orientation drive both
	 * rotation calculations and the mirror flag passed to the confirmation fragment.
	 */
	private static Camera.CameraInfo cameraInfo;

	/**
	 * Receives the JPEG bytes once mCamera.takePicture completes and hands them to the
	 * confirmation step; onDestroy drops it.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			showPictureForConfirmation(data);
		}
	};

	/**
	 * Joint positions passed with mLines to SliceLinesView.resetPositions in onLoad and
	 * onNameOKButtonPressed.
	 */
	protected float[] mJoints;

	/**
	 * Surface that the camera draws its preview into; its holder callbacks stop, reconfigure and
	 * restart the preview, and on pre-Honeycomb devices an accelerometer listener triggers
	 * autofocus after the device moves.
	 */
	protected class CameraPreview extends SurfaceView implements
			SurfaceHolder.Callback {
		private static final String TAG = "CameraPreview";
		private SurfaceHolder mHolder;
		private int height;
		private int width;
		private Camera.AutoFocusCallback autoFocusCallback;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			// The callback only clears the busy flag; canTakePicture refuses to shoot while the
			// flag is false, so a capture never overlaps an autofocus run.
			autoFocusCallback  = new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					mIsAutofocusFinished = true;

				}
			};
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push-buffer surfaces are what the camera preview needs on platforms before
			// Honeycomb; later platforms set this type themselves.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}

		/**
		 * Pixel count of the surface as last reported to surfaceChanged, zero before the first
		 * call; canTakePicture uses it to estimate the size of a picture file.
		 */
		public int getImageSize() {
			return width * height;
		}

		/**
		 * Left empty because surfaceChanged always follows creation and does all of the setup.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
		}

		/**
		 * Picks the supported size whose height is closest to the target, first among sizes whose
		 * aspect ratio is within 0.05 of width/height, else among all sizes. Example: target
		 * 800x480 (ratio 1.667) with options 640x480, 800x480 and 1280x768 rejects 640x480 (1.333)
		 * and keeps 800x480 (height difference 0 against 288). A null list yields null, and so
		 * does an empty one.
		 */
		private Camera.Size getOptimalSize(List<Camera.Size> options, int width,
				int height) {
			final double ASPECT_TOLERANCE = 0.05;
			double targetRatio = (double) width / height;
			if (options == null)
				return null;

			Camera.Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;

			int targetHeight = height;

			// Try to find an size match aspect ratio and size
			for (Camera.Size size : options) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
					continue;
				// Strict less-than keeps the earliest size in the list when two heights are
				// equally close.
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}

			// Cannot find the one match the aspect ratio, ignore the
			// requirement
			if (optimalSize == null) {
				// Fallback pass: no size was within the ratio tolerance, so only closeness of
				// height counts.
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : options) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			return optimalSize;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			// Stored before the early return so that getImageSize reflects the surface even when
			// no camera is open.
			this.width = width;
			this.height = height;
			if (mHolder.getSurface() == null || mCamera == null) {
				// preview surface does not exist
				return;
			}
			// Parameters may only be changed on a stopped preview; the focus sensor is stopped
			// first so that no delayed autofocus fires against it.
			try {
				stopFocusSensor();
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}
			int degrees = getRotationDegrees(SlicesActivity.this);

			Camera.Parameters mParameters = mCamera.getParameters();
			  
			// Rotation recorded with the JPEG. Example: a back camera mounted at 90 degrees gives
			// (90 - 0 + 360) % 360 = 90 on an unrotated display and 0 on a display turned by 90.
			int result;  
	        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
	            result = (cameraInfo.orientation + degrees) % 360;  
	        } else { // back-facing  
	            result = (cameraInfo.orientation - degrees + 360) % 360;  
	        }
	        mParameters.setRotation(result); 
			// set preview size and make any resize, rotate or
			// reformatting changes here

			if (height != -1 && width != -1) {
				List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
				Camera.Size optimalSize = getOptimalSize(sizes, width, height);
				if (optimalSize != null
						&& !mParameters.getPreviewSize().equals(optimalSize))
					mParameters
							.setPreviewSize(optimalSize.width,
									optimalSize.height);
				// The picture size is chosen by the same rule so the captured image keeps the
				// aspect ratio of the preview.
				sizes = mParameters.getSupportedPictureSizes();
				optimalSize = getOptimalSize(sizes, width, height);
				if (optimalSize != null
						&& !mParameters.getPictureSize().equals(optimalSize))
					mParameters.setPictureSize(optimalSize.width,
							optimalSize.height);

				// Writes the preview size only the first time, see saveScreenSizeToXMLFile.
				saveScreenSizeToXMLFile(width, height);
			}
			// All changes are applied in one call before the preview restarts; rotation is applied
			// even when no size was chosen.
			mCamera.setParameters(mParameters);
			// start preview with new settings
			try {

				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
				// Started after startPreview because autoFocus needs a running preview.
				startFocusSensor();

			} catch (Exception e) {
				Log.d(TAG, "Error starting camera preview: " + e.getMessage());
			}

		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null)
				mCamera.stopPreview();
			// Also removes a pending autofocus runnable, which would otherwise call autoFocus on a
			// camera whose preview has stopped.
			stopFocusSensor();
		}

		private SensorManager sensorManager = null;
		private SensorEventListener mFocusSensorListener = new FocusSensorListener();

		/**
		 * Does work only below API 11. It selects FOCUS_MODE_AUTO when the camera lists it and
		 * listens to the accelerometer only when the resulting mode is auto or macro. On newer
		 * versions nothing registers and the autofocus flag stays true.
		 */
		public void startFocusSensor() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Camera.Parameters mParameters = mCamera.getParameters();

				List<String> supportedFocusModes = mParameters
						.getSupportedFocusModes();
				if (supportedFocusModes == null
						|| supportedFocusModes.size() == 0) {
					return;
				}
				for (String supportedFocusMode : supportedFocusModes) {
					if (supportedFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
						// Sets the mode only when it differs, then stops searching once auto is
						// found.
						if (!mParameters.getFocusMode().equals(
								supportedFocusMode)) {
							mParameters.setFocusMode(supportedFocusMode);
						}
						break;
					}
				}
				if (!(mParameters.getFocusMode().equals(
						Camera.Parameters.FOCUS_MODE_AUTO) || mParameters.getFocusMode()
						.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {

				} else {
					if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {

						boolean isOk = sensorManager.registerListener(
								mFocusSensorListener,
								sensorManager
										.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
								SensorManager.SENSOR_DELAY_UI);

						// A failed registration is undone. A successful one clears the
						// unregistered flag so that events are acted on again after an earlier
						// stopFocusSensor.
						if (isOk == false) {

							sensorManager.unregisterListener(mFocusSensorListener);
						} else {
							if (mFocusSensorListener instanceof FocusSensorListener) {
								((FocusSensorListener) mFocusSensorListener)
										.setListenerUnregistered(false);
							}
						}
					}
				}
			}
		}

		/**
		 * onUnregister runs before unregisterListener so that the pending focus runnable is
		 * removed and any event still delivered is ignored.
		 */
		public void stopFocusSensor() {
			if (mFocusSensorListener != null) {
				if (mFocusSensorListener instanceof FocusSensorListener) {
					((FocusSensorListener) mFocusSensorListener)
							.onUnregister();
				}
				sensorManager.unregisterListener(mFocusSensorListener);
			}
		}

		/**
		 * Returns true only when neither dimension has been saved yet, both reading ERROR_CODE, so
		 * the first surface size is kept and later sizes are ignored.
		 */
		private boolean saveScreenSizeToXMLFile(int width, int height) {
			XMLsHelper tempXMLsHelper = XMLsHelper
					.getInstance(SlicesActivity.this);
			// save if not already exist
			if (tempXMLsHelper.loadPicPreviewHeight() == XMLsHelper.ERROR_CODE
					&& tempXMLsHelper.loadPicPreviewWidth() == XMLsHelper.ERROR_CODE) {
				tempXMLsHelper.savePicPreviewHeight(height);
				tempXMLsHelper.savePicPreviewWidth(width);
				return true;
			}
			return false;
		}

		/**
		 * Delay in milliseconds between the last detected movement and the start of autofocus.
		 */
		private static final int MINIM_TIME_BETWEEN_MOVEMENTS = 500;
		private boolean mIsAutofocusFinished = true;

		public boolean isAutofocusFinished() {
			return mIsAutofocusFinished;
		}

		/**
		 * The flag stays false until autoFocusCallback runs, and in that time both the sensor
		 * listener and canTakePicture hold back.
		 */
		private void startAutoFocus() {
			
				mIsAutofocusFinished = false;
				mCamera.autoFocus(autoFocusCallback);
			
		}

		// Needed only for versions before 11
		// Will use Sensor event to start autofocus
		private class FocusSensorListener implements SensorEventListener {
			/**
			 * A reading counts as movement when one axis changes by more than MINIM_MOVE or the
			 * summed change exceeds MIN_FORCE. Example: last reading (0, 0, 9.8) and current (0.6,
			 * 0, 9.8) give dx = 0.6 > 0.5, so focus is scheduled 500 ms later.
			 */
			private static final double MINIM_MOVE = .5;
			private static final int MIN_FORCE = 10;
			private float mLastX = 0, mLastY = 0, mLastZ = 0;
			private boolean mListenerUnregistered = false;
			private Runnable mFocusRunnable = new Runnable() {

				@Override
				public void run() {

					startAutoFocus();

				}
			};
			private Handler mHandler = new Handler();

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					if (mCamera != null && !mListenerUnregistered) {

						float currentX = event.values[0];
						float currentY = event.values[1];
						float currentZ = event.values[2];

						// The summed change is the absolute difference of the axis sums, so
						// opposite changes on two axes can cancel here; the per-axis checks still
						// catch them.
						float movementSum = Math.abs(currentX + currentY
								+ currentZ - mLastX - mLastY - mLastZ);
						float dx = Math.abs(mLastX - currentX);
						float dy = Math.abs(mLastY - currentY);
						float dz = Math.abs(mLastZ - currentZ);

						// Remove-then-post debounces focus: while movement continues the start
						// keeps moving back, and it runs 500 ms after the last qualifying reading.
						// The last values start at zero, so the first reading with gravity on any
						// axis already counts as movement.
						if (mIsAutofocusFinished
								&& (movementSum > MIN_FORCE || dx > MINIM_MOVE
										|| dy > MINIM_MOVE || dz > MINIM_MOVE)) {
							mHandler.removeCallbacks(mFocusRunnable);
							mHandler.postDelayed(mFocusRunnable,
									MINIM_TIME_BETWEEN_MOVEMENTS);

						}
						// store old values
						mLastX = currentX;
						// Last values are updated on every event, so each comparison is between
						// consecutive readings and not against the reading that triggered focus.
						mLastY = currentY;
						mLastZ = currentZ;
					}
				}

			}

			/**
			 * Called by stopFocusSensor; the flag makes onSensorChanged ignore events until
			 * startFocusSensor clears it.
			 */
			public void onUnregister() {
				mHandler.removeCallbacks(mFocusRunnable);
				mListenerUnregistered = true;

			}

			public void setListenerUnregistered(boolean listenerUnregistered) {
				this.mListenerUnregistered = listenerUnregistered;
			}

		}

	}

	@Override
	protected View getSpecificView() {

		// Supplies the screen-specific content, the take_picture layout, which holds the buttons
		// and the preview container.
		return getLayoutInflater().inflate(R.layout.take_picture, null);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent activity has to build the screen before the views it inflated can be looked
		// up below.
		super.onCreate(savedInstanceState);
		super.addHelp(R.drawable.help_take_photo);
	
		initUI();
		mTakePictureButton = findViewById(R.id.imageView_take_picture);
		mLoadSession = findViewById(R.id.imageView_load_session);
		mNewSession = findViewById(R.id.imageView_new_session);
		// The left padding of the load button and the right padding of the new-session button are
		// set to the same distance, so the two are spaced equally around the take-picture button.
		int distance = XMLsHelper.getInstance(this).getThreeButtonDistance();
		mLoadSession.setPadding(distance, 0, 0, 0);
		mNewSession.setPadding(0, 0, distance, 0);
		initInAppBilling();
		mTutorial = TutorialHelper.getInstance(this);
		// Alarm manager used by standby; onPause, onUserInteraction and onNameKeyListener cancel
		// its alarm.
		mAlarm = (AlarmManager) getSystemService(ALARM_SERVICE);

	}

	/**
	 * Only disables the load button, and only when a session exists and no session can be loaded;
	 * savePicture enables it again.
	 */
	private void checkButtons() {
		if (mSession != null && !isAnySessionAvailable()) {
			mLoadSession.setEnabled(false);
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPermissionsGranted() {
		// The camera is opened here and not in onResume, so it is used only after the parent
		// reports that permissions are granted.
		super.onPermissionsGranted();

		// Arms the standby alarm first, so an idle screen still leads to StandbyActivity.
		standby();

		initCamera();
		// The EULA is shown when it has not been accepted yet; onEulaAccepted then sets up the
		// demo session.
		if (!EulaHelper.hasAcceptedEula(this))
			EulaHelper.showEula(false, this);

		checkButtons();
		mTutorial.setCurrentStepState();
		closeMenuWithoutAnim();
		AppRater.app_launched(this);

	}

	@Override
	protected void onPostResume() {
		
		super.onPostResume();
		// Asks for a session name when no session is active, but only once the EULA is accepted,
		// so the two dialogs never stack.
		if (mSession == null && EulaHelper.hasAcceptedEula(this)) {
			showDialog();
		}
	}

	/**
	 * Runs only with an open camera, because saveDemoSession uses mLinesView, which initCamera
	 * creates.
	 */
	public void onEulaAccepted() {
		if (mCamera != null) {
			saveDemoSession();
		}
	}

	private void initUI() {

		mTakePictureButton = findViewById(R.id.imageView_take_picture);
		mNewSession = findViewById(R.id.imageView_new_session);
		mLoadSession = findViewById(R.id.imageView_load_session);

	}

	/**
	 * The preview goes in at index 0 and the lines overlay at index 1 so that the lines draw on
	 * top; without a camera the screen is replaced by a message layout.
	 */
	private void initCamera() {
		mCamera = getCameraInstance();
		if (mCamera != null) {
			mPreview = new CameraPreview(this, mCamera);
			mPreviewHolder = (ViewGroup) findViewById(R.id.RelativeLayoutTakePicture);
			mPreviewHolder.addView(mPreview, 0);

			setCameraDisplayOrientation(this, mCamera);
			createSliceLinesView();
			mPreviewHolder.addView(mLinesView, 1);
			mCamera.setPreviewCallback(null);
		} else {
			loadLayoutNoCamera();
		}

	}

	/**
	 * Swaps the take-picture layout for the no_pictures layout at the same child index, so its
	 * position among its siblings is kept. The help button is removed and added again so it sits
	 * above the new content.
	 */
	private void loadLayoutNoCamera() {
		View view = findViewById(R.id.RelativeLayoutTakePicture);

		if (view != null) {
			// Get the parent view
			ViewGroup parentView = (ViewGroup) view.getParent();

			// Find the index of the take picture layout within the parent view
			final int index = parentView.indexOfChild(view);

			// Remove the take picture layout from the parent view
			parentView.removeView(view);

			// get the rootView
			ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content))
					.getChildAt(0);
			if (mHelpButton != null) {
				rootView.removeView(mHelpButton);
			}

			// Inflate the alternate view
			view = getLayoutInflater().inflate(R.layout.no_pictures, parentView,
					false);

			// Add the alternate view to the parent view in the position where
			// the original layout was
			parentView.addView(view, index);
			TextView noPicturesText = (TextView) findViewById(R.id.noPicturesText);
			noPicturesText.setText(R.string.camera_not_available);
			destroyAdViewsIfPremium();
			addHelp(R.drawable.help_take_photo);
		}
	}

	@Override
	protected void addHelp(int imageHelpID) {
		// When a top ad view exists, the help button is aligned right below the ad and added at
		// index 1 of the no-picture root layout.
		super.addHelp(imageHelpID);
		View ad = findViewById(R.id.includeAdViewTop);
		View amazonAd = findViewById(R.id.includeAmazonAdViewTop);

		if (ad != null || amazonAd != null) {
			RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rel_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rel_btn.addRule(RelativeLayout.BELOW, R.id.includeAdViewTop);
			mHelpButton.setLayoutParams(rel_btn);
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayoutNoPictureRoot);

			rl.addView(mHelpButton, 1);
		}
	}

	/**
	 * Lines may be moved while no session exists or while the session has no database row; after
	 * the first saved picture they stay fixed. When no positions are set, default positions are
	 * used.
	 */
	private void createSliceLinesView() {
		boolean noSessionYet = false;
		if (mSession == null) {
			noSessionYet = true;

		}
		if (mLines == null) {
			mLines = DefaultValues.getInstance().getSliceLinesPosition(this);
		}
		mLinesView = new SliceLinesView(this, mLines);
		if (noSessionYet) {
			// If first slice from current session, allow one time moving of
			// lines
			mLinesView.setLineMovingEnabled(true);
		} else if (!isSessionStarted())
			mLinesView.setLineMovingEnabled(true);
		else {
			mLinesView.setLineMovingEnabled(false);
		}
	}

	private void saveDemoSession() {

		// Locks the lines because the demo session is recorded with the default positions below,
		// not with the on-screen ones.
		showLongToast(R.string.demo_started);
		mLinesView.setLineMovingEnabled(false);
		File file = PicturePathProvider.getInstance().getSessionFileWithName(
				getResources().getString(R.string.demoSession_name));
		setSession(file, DefaultValues.getInstance().getSliceLinesPosition(this));
		// createSessionFile may return null, in which case nothing is recorded and no assets are
		// copied.
		mSession = PicturePathProvider.getInstance().createSessionFile(mSession);
		if (mSession != null) {
			mDBHelper.addSession(mSession.getPath(), DefaultValues
					.getInstance().getSliceLinesPosition(this));
			copyAssets();
		}
	}

	/**
	 * Copies each file under the demoResources asset folder into the session directory. A file
	 * gets a database row only when its copy completed, and the gallery is updated once at the
	 * end.
	 */
	private void copyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("demoResources");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open("demoResources/" + filename);
				// The file keeps its asset name inside the session directory, and the same name is
				// recorded by addPhotoInfo.
				out = new FileOutputStream(mSession.getPath() + "/" + filename);
				copyFile(in, out);
				in.close();

				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				// A picture that was not copied whole is not recorded.
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException closeError) {
				}
				continue;
			}
			mDBHelper.addPhotoInfo(filename, mSession.getPath());
		}
		// Tell the media scanner about the new file so that it is
		// immediately available to the user.
		updateGallery(mSession);
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; the streams stay open and the caller closes
	 * them.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Camera.open() opens the first back-facing camera and returns null when there is none; the
	 * retry opens the camera with id 0, the value of CAMERA_FACING_BACK. A RuntimeException from a
	 * busy or missing camera yields null.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
			cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(0, cameraInfo);
			if (c == null)
				c = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		} catch (RuntimeException e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}
	/**
	 * Turns the preview so that it looks upright. Example: a back camera at 90 degrees on an
	 * unrotated display gives 90. A front camera at 270 gives (270 + 0) % 360 = 270, then (360 -
	 * 270) % 360 = 90 to offset the mirrored preview.
	 */
	public static void setCameraDisplayOrientation(Activity activity, Camera camera) {		
		int degrees = getRotationDegrees(activity); 
		int result;  
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
            result = (cameraInfo.orientation + degrees) % 360;  
            result = (360 - result) % 360; // compensate the mirror  
        } else { // back-facing  
            result = (cameraInfo.orientation - degrees + 360) % 360;  
        }  
    camera.setDisplayOrientation(result);  
}

	/**
	 * Maps the display rotation constant to degrees; an unmatched value leaves 0.
	 */
	private static int getRotationDegrees(Activity activity) {

	    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		    case Surface.ROTATION_0: degrees = 0; break;
		    case Surface.ROTATION_90: degrees = 90; break;
		    case Surface.ROTATION_180: degrees = 180; break;
		    case Surface.ROTATION_270: degrees = 270; break;
		}

		return degrees;
   }

	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Every configuration change puts the screen back in portrait, which both rotation
		// calculations rely on.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Camera and D-pad center keys take a picture unless one is already in progress; the key
		// is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_CAMERA
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (!isTakingPicture())
				takePicture(null);
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		// Releasing the camera here lets other apps use it; onPermissionsGranted opens it again.
		// The lines and session name are saved, and the pending standby alarm is cancelled.
		super.onPause();
		releaseCamera();
		AppRater.close();
		saveToXMLFile();
		if (mLoadSession != null && !mLoadSession.isClickable())
			mLoadSession.setClickable(true);
		if (mAlarm != null) {
			mAlarm.cancel(mStandbyIntent);
		}

	}

	@Override
	public void onBackPressed() {
		// Back is blocked until the tutorial finishes.
		if (mTutorial.isFinished())
			super.onBackPressed();
		else
			showShortToast(R.string.tutorial_in_progress);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
		mPicture = null;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The preview is stopped before release, and both views are removed so the next
			// initCamera can add new ones at indexes 0 and 1.
			mCamera.stopPreview();

			mPreviewHolder.removeView(mPreview);
			mCamera.release(); // release the camera for other applications
			mCamera = null;
			if (mLinesView != null) {
				mLinesView.clearAnimation();
				mPreviewHolder.removeView(mLinesView);
				mLinesView = null;
			}
			mPreview = null;
		}
	}

	private void saveToXMLFile() {
		// Saves only when both lines and a session exist, so an unnamed start never overwrites the
		// stored last session.
		if (mLines != null && mSession != null) {
			XMLsHelper saveXML = XMLsHelper.getInstance(this);
			saveXML.saveSliceLines(mLines);
			saveXML.setLastSessionName(mSession.getName());
		}
	}

	private boolean isSessionStarted() {
		// A session counts as started only once it has a database row, that is, when getSessionId
		// returns something other than -1.
		return mSession != null && mDBHelper.getSessionId(mSession.getPath()) != -1;
	}

	public void takePicture(View v) {
		// displayBillingDialog returns true when the free limit is reached, and then the purchase
		// dialog opens instead. The analytics event is sent in both cases but not when
		// canTakePicture stops the capture.
		if (!displayBillingDialog(true)) {
			if (!canTakePicture()) {
				return;
			}

			// get an image from the camera
			mTakePictureButton.setClickable(false);

			// stop autofocus - it is not allowed to run while taking picture
			mPreview.stopFocusSensor();
			// hide buttons ...
			hideButtonsOnOpen();
			disableMenu();
			mCamera.takePicture(null, null, mPicture);
		} else {
			startBetaDialog();
		}
		AppAnalyticsController.getGaTracker().send(
				MapBuilder.createEvent("SlicesActivity_Screen", "touch", "takePictureButton", null)
						.build());
	}

	/**
	 * Checks if camera is able to take pictures.
	 * 
	 * @return True - if there is enough free space and autofocus is finished,
	 *         false - otherwise
	 */
	@SuppressWarnings("deprecation")
	private boolean canTakePicture() {
		// The storage that the pictures are written to.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// The cast before multiplying keeps large volumes in range: 2,000,000 blocks of 4096 bytes
		// is about 8.2 billion bytes, beyond an int.
		long availableBytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		// Estimates 4 bytes per surface pixel: a 480x800 surface needs 1,536,000 free bytes.
		long size = mPreview.getImageSize() * 4;
		if (size > availableBytes) {
			showShortToast(R.string.not_enough_free_space);
			return false;
		}
		return (mPreview.isAutofocusFinished());
	}

	private boolean isTakingPicture() {

		// hideButtonsOnOpen hides the button and showButtonsOnClose shows it again, so GONE marks
		// a capture or confirmation in progress.
		return mTakePictureButton.getVisibility() == View.GONE;
	}

	@Override
	protected void hideButtonsOnOpen() {

		if (mTakePictureButton != null)
			mTakePictureButton.setVisibility(View.GONE);
		if (mNewSession != null)
			mNewSession.setVisibility(View.GONE);
		if (mLoadSession != null)
			mLoadSession.setVisibility(View.GONE);

		if (mLinesView != null)
			mLinesView.setVisibility(View.GONE);

	}

	@Override
	protected void showButtonsOnClose() {

		if (mTakePictureButton != null)
			mTakePictureButton.setVisibility(View.VISIBLE);
		if (mNewSession != null)
			mNewSession.setVisibility(View.VISIBLE);
		if (mLoadSession != null)
			mLoadSession.setVisibility(View.VISIBLE);

		if (mLinesView != null)
			mLinesView.setVisibility(View.VISIBLE);
	}

	@Override
	protected ImageView getTabImageView() {

		return (ImageView) findViewById(R.id.imageView_tab_take_picture);
	}

	/**
	 * Reset the standby activity timer.
	 */
	@Override
	public void onUserInteraction() {
		// Each touch or key pushes the standby alarm back by a full standby period.
		if (mAlarm != null) {
			mAlarm.cancel(mStandbyIntent);
		}
		standby();
	}

	private void standby() {
		if (mStandbyIntent == null) {
			Intent i = new Intent(this, StandbyActivity.class);
			// Built once and reused so the cancel calls in onPause, onUserInteraction and
			// onNameKeyListener target the same PendingIntent.
			mStandbyIntent = PendingIntent.getActivity(this, 3, i, 0);
		}
		// RTC_WAKEUP measures wall-clock time and can wake the device; setting the same
		// PendingIntent again replaces the earlier alarm.
		mAlarm.set(
				AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis()
						+ getResources().getInteger(R.integer.standby_time),
				mStandbyIntent);
	}

	public void newSession(View v) {
		// Creating a session is refused once the session count has reached the free limit.
		if (!displayBillingDialog(false)) {
			showDialog();
		} else {
			startBetaDialog();
		}
		AppAnalyticsController.getGaTracker().send(
				MapBuilder.createEvent("SlicesActivity_Screen", "touch", "newSessionButton", null)
						.build());
	}

	/**
	 * @return True - the free limit is reached: no more pictures in the
	 *         current session (take picture clicked) or no more sessions (new
	 *         session clicked); false - otherwise
	 */
	protected boolean displayBillingDialog(boolean clickedButtonTakePicture) {

		// Premium users are never limited. A session without a database row is never limited, so
		// its first picture is always allowed. Example: with a maximum of 10, a session holding 10
		// pictures returns true.
		boolean canTakePicture = false;
		if (XMLsHelper.getInstance(this).isPremiumUser())
			return canTakePicture;

		if (clickedButtonTakePicture) {

			if (!isSessionStarted())
				return canTakePicture;
			int noPictures = mDBHelper
					.getNumberOfPicturesInSession(mSession.getPath());
			if (noPictures >= getResources().getInteger(R.integer.max_number_pictures)) {
				canTakePicture = true;
			}
		} else {

			int noSessions = mDBHelper.getNumberOfSessions();
			if (noSessions >= getResources().getInteger(R.integer.max_number_sesions)) {
				canTakePicture = true;
			}
		}

		return canTakePicture;
	}

	@Override
	public void onPurchaseFinishedSuccesful() {
		super.onPurchaseFinishedSuccesful();
		// After a purchase both buttons are enabled again.
		mTakePictureButton.setEnabled(true);
		mNewSession.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The billing helper gets the result first; other results are handed on to the parent.
		if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onLoad() {
		// A loaded session gets default joints, and its lines are locked because it already has
		// saved pictures.
		mJoints = DefaultValues.getInstance().getJointsPosition(this);
		mLinesView.resetPositions(mLines, mJoints);
		mLinesView.setLineMovingEnabled(false);
		checkButtons();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set on every start, since onStop clears it.
		AppAnalyticsController.setScreenName(SCREEN_LABEL);
		AppAnalyticsController.getGaTracker().send(
				MapBuilder.createAppView().build());
	}

	/*
	 * called when Home button or back button is pressed, therefore, screen goes
	 * to background
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Cleared because the activity is no longer in front.
		AppAnalyticsController.setScreenName(null);
		if (mLoadSession != null && !mLoadSession.isClickable())
			mLoadSession.setClickable(true);

	}

	@Override
	public boolean onNameKeyListener() {
		// every key can reset standby timer
		mAlarm.cancel(mStandbyIntent);
		// Restarts the standby period for each key typed in the name dialog.
		standby();
		return false;
	}

	@Override
	public boolean onNameOKButtonPressed(String sessionName, String oldName) {
		// Only sets the session file. The directory and database row are created by savePicture
		// with the first picture, which is why the lines stay movable until then.
		File file = PicturePathProvider.getInstance()
				.getSessionFileWithName(sessionName);
		setSession(file, DefaultValues.getInstance()
				.getSliceLinesPosition(this));
		if (mLines == null) {
			mLines = DefaultValues.getInstance().getSliceLinesPosition(this);
		}
		mJoints = DefaultValues.getInstance().getJointsPosition(this);
		if (mLinesView != null) {
			mLinesView.resetPositions(mLines, mJoints);
			mLinesView.setLineMovingEnabled(true);
		}
		showButtonsOnClose();
		checkButtons();
		showLongToast(R.string.create_session_info);
		return true;
	}

	void showDialog() {
		// The button stays unclickable for one second against repeated taps, and a dialog is
		// created only when none is shown under SAVE_TAG.
		mNewSession.setClickable(false);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				mNewSession.setClickable(true);
			}

		};
		new Handler().postDelayed(r, 1000);
		if (getSupportFragmentManager().findFragmentByTag(SAVE_TAG) == null) {
			DialogFragment newFragment = SessionNameDialogFragment.newInstance(
					null, R.drawable.ok_pink);
			newFragment.show(getSupportFragmentManager(), SAVE_TAG);
		}

	}

	private void showPictureForConfirmation(byte[] pictureData) {

		// Stopping the preview freezes the screen on the captured frame while the confirmation
		// fragment is shown; onCancelPressed restarts it.
		mCamera.stopPreview();
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {

			// Start preview fragments only if not already started
			Fragment newFragment = PictureConfirmFragment.newInstance(
					pictureData,
					width,
					mPreview.getHeight(),
					mPreview.getWidth(),
					cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			// The fragment is added only when none is shown under TAG, with the front-facing flag
			// passed so the confirmation can mirror the image.
			ft.add(R.id.relativeLayoutZipper, newFragment, TAG);
			ft.commit();
		}
		enableMenu();
	}

	private void savePicture(Bitmap bitmap) {
		// A session without a database row gets its directory created first; null means creation
		// failed.
		if (!isSessionStarted()) {
			mSession = PicturePathProvider.getInstance().createSessionFile(
					mSession);
		}
		if (mSession == null) {
			showShortToast(R.string.session_not_valid_error);
		} else {
			File pictureFile = PicturePathProvider.getInstance().getOutputMediaFile(MEDIA_TYPE_IMAGE, mSession.getPath());

			if (pictureFile == null) {
				showShortToast(R.string.picture_not_valid_error);

			} else {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(pictureFile);

					// Quality 100 gives the JPEG the least compression loss.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					fos.flush();
					fos.close();

					// update database
					if (!updateDB(pictureFile)) {
						pictureFile.delete();
						if (!isSessionStarted())
							mSession = null;
					} else {
						// enable load session button, if first picture taken
						// during current
						// session
						mLoadSession.setEnabled(true);
						showShortToast(R.string.picture_taken);

						updateGallery(pictureFile);
					}

				} catch (FileNotFoundException e) {
					showShortToast(R.string.picture_not_valid_error);
				} catch (IOException e) {
					// The picture was not fully written: its stream is closed and the file dropped.
					try {
						fos.close();
					} catch (IOException closeError) {
					}
					pictureFile.delete();
					showShortToast(R.string.picture_not_valid_error);
				}
			}
		}

	}

	// update Database with picture info
	private boolean updateDB(File pictureFile) {

		// The first picture creates the session row with the current line positions and then locks
		// the lines. A null from addSession drops the session and returns false.
		if (!isSessionStarted()) {
			if (mDBHelper.addSession(mSession.getPath(),
					mLinesView.getLinesPosition()) == null) {

				mSession = null;
				return false;

			}
			mLinesView.setLineMovingEnabled(false);
		}
		return mDBHelper.addPhotoInfo(pictureFile.getName(), mSession.getPath());

	}

	@Override
	public void onConfirmPressed(Bitmap bitmap) {
		// Cleanup is the same as for cancel; only the save step and the tutorial advance are
		// added.
		savePicture(bitmap);
		onCancelPressed();
		mHelpButton.setVisibility(View.VISIBLE);

		mTutorial.goToNextStep(this);

	}

	@Override
	public void onCancelPressed() {

		mTakePictureButton.setClickable(true);
		// Removes the confirmation fragment if it is still shown, so the next capture can add a
		// new one.
		if (getSupportFragmentManager().findFragmentByTag(TAG) != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			ft.remove(getSupportFragmentManager().findFragmentByTag(TAG));
			ft.commit();
		}

		if (mCamera != null) {
			// Restarts the preview stopped in showPictureForConfirmation.
			mCamera.startPreview();
		}

		showMenu();
		showButtonsOnClose();
		mHelpButton.setVisibility(View.VISIBLE);

		enableMenu();

	}

}

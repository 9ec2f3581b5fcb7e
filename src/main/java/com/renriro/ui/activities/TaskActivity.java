/*
 * Shows one stored task, chosen by the "taskId" extra, and either collects an answer for it or
 * shows its saved answer read-only when the "taskToView" extra is true. onCreate loads the task
 * and inflates one of eight layouts by its answer type. Depending on the type, it wires a text
 * watcher, a toggle switch, a barcode or QR scanner, an audio recorder, or the camera and
 * signature screens, and each of these enables the save button once an answer exists. Camera,
 * signature and scanner screens return through onActivityResult, which writes the answer into
 * answerView and a local path into filePathView, recording photo and signature files in the
 * attachment store under the TASK_TYPE status. Saving reads those views, writes the task back,
 * starts a background sync and moves the pending attachment records to another status, while going
 * back deletes them and their files.
 */
package com.renriro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.renriro.app.ZmActivity;
import com.renriro.general.DiskUtil;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.scan.CaptureLandscapeActivity;
import com.renriro.ui.activities.scan.CapturePortraitActivity;
import com.renriro.ui.activities.camera.CameraActivity;
import com.renriro.ui.widgets.SoundRecordButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.squareup.picasso.Picasso;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class TaskActivity extends ZmActivity {

	/**
	 * Both hold this instance; the anonymous listeners and Runnables below use them where `this`
	 * would mean the inner object.
	 */
	Context context;
	TaskActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		activity = this;

		taskStore = TaskStoreFactory.create(context);
		// Despite its name, appUserStore holds the planned-visit store and is only used to look up
		// the task's visit by id.
		appUserStore = PlannedVisitStoreFactory.create(context);
		settings = SettingsFactory.create(context);
		attachmentStore = FileStoreFactory.create(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Without a "taskId" extra the screen closes at once. viewOnly stays false when
		// "taskToView" is absent, since Bundle.getBoolean defaults to false.
		boolean taskExists = false;

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("taskId")) {
					taskId = extras.getLong("taskId");
					taskExists = true;

					viewOnly = extras.getBoolean("taskToView");
				}
			}
		}

		if (!taskExists) {
			finish();
			return;
		}

		// deviceId and companyId feed the keys and directories built for picture, signature and
		// audio answers. Long.valueOf throws NumberFormatException if the "appUserSelected"
		// setting is missing or not numeric, so a user must be selected before this screen opens.
		deviceId = settings.getValue("deviceId");
		String appUserId = settings.getValue("appUserSelected");
		companyId = CompanyStoreFactory.create(context).getByAppUserId(Long.valueOf(appUserId)).getCompanyForeignId();

		setContentView(R.layout.activity_task);

		// The theme's actionBarSize replaces this 50 dp fallback when it resolves; the back arrow
		// is then drawn at that height with 16 dp padding.
		int defaultActionBarSize = GeneralHelper.dpToPx(50, context);

		int actionBarHeight = defaultActionBarSize;

		TypedValue tv = new TypedValue();

		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
		}

		navigationIcon = findViewById(R.id.ivIconNavigation);
		navigationIcon.setOnClickListener(backClickListener);

		navigationIcon.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(context)
				.icon(GoogleMaterial.Icon.gmd_arrow_back)
				.colorRes(R.color.white)
				.sizePx(actionBarHeight)
				.paddingDp(16));

		saveButton = findViewById(R.id.llSaveTaskButton);
		typeIconView = findViewById(R.id.ivIconType);
		titleView = findViewById(R.id.tvTaskTitle);
		timeView = findViewById(R.id.tvTaskTime);
		taskContainer = findViewById(R.id.flTaskViewGroup);

		// In edit mode the save button starts disabled, and only the answer widgets wired below
		// ever enable it.
		if (!viewOnly) {
			saveButton.setVisibility(View.VISIBLE);
			saveButton.setEnabled(false);
			saveButton.setOnClickListener(saveClickListener);
		} else {
			saveButton.setVisibility(View.GONE);
		}

		// A task id that no longer exists in the store also closes the screen before anything
		// type-specific is inflated.
		task = taskStore.getTask(taskId);
		if (task == null) {
			finish();
			return;
		}

		// Only the audio branch reads this visit, for its planned-visit foreign id.
		taskFileInfo = appUserStore.getById(task.getVisitId());

		titleView.setText(task.getTask());

		// The task time is stored in seconds and converted to milliseconds for Date; 3600 seconds
		// becomes 3,600,000 ms, then formatted with the device's time format.
		Date d = new Date();
		d.setTime(CommonUtils.secondsToMillis(task.getTaskTime()));
		String timeString = timeFormat.format(d);
		timeView.setText(timeString);

		// Types are matched case-insensitively. A type that matches no branch leaves answerType at
		// -1 and inflates nothing, so the save button is never enabled.
		String type = task.getAnswerType();
		if (type.equalsIgnoreCase("string")) {
			answerType = TASK_TYPE_STRING;
			setTypeIcon(GoogleMaterial.Icon.gmd_textsms);
			inflater.inflate(R.layout.task_string, taskContainer, true);

			stringInput = taskContainer.findViewById(R.id.etTaskString);
			TextView typeTextView = taskContainer.findViewById(R.id.tvTypeText);

			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			if (viewOnly) {
				typeTextView.setVisibility(View.GONE);
				stringInput.setText(task.getAnswer());
				stringInput.setEnabled(false);
			} else {
				stringInput.addTextChangedListener(answerWatcher);

				final EditText finalStringInput = stringInput;
				// Focus and the soft keyboard are requested after a 400 ms delay rather than
				// immediately; the flag value 1 is InputMethodManager.SHOW_IMPLICIT.
				stringInput.postDelayed(new Runnable() {
					@Override
					public void run() {
						finalStringInput.requestFocus();
						inputMethodManager.showSoftInput(finalStringInput, 1);
					}
				}, 400);

			}


		} else if (type.equalsIgnoreCase("number")) {
			answerType = TASK_TYPE_NUMBER;
			setTypeIcon(GoogleMaterial.Icon.gmd_looks_one);
			inflater.inflate(R.layout.task_number, taskContainer, true);

			numberInput = taskContainer.findViewById(R.id.etTaskNumber);
			TextView typeTextView = taskContainer.findViewById(R.id.tvTypeNumber);


			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			if (viewOnly) {
				typeTextView.setVisibility(View.GONE);
				numberInput.setText(task.getAnswer());
				numberInput.setEnabled(false);
			} else {
				numberInput.addTextChangedListener(answerWatcher);

				final EditText finalNumberInput = numberInput;
				numberInput.postDelayed(new Runnable() {
					@Override
					public void run() {
						finalNumberInput.requestFocus();
						inputMethodManager.showSoftInput(finalNumberInput, 1);
					}
				}, 400);
			}


		} else if (type.equalsIgnoreCase("boolean")) {
			answerType = TASK_TYPE_BOOLEAN;
			setTypeIcon(GoogleMaterial.Icon.gmd_swap_horiz);
			inflater.inflate(R.layout.task_switch, taskContainer, true);

			TextView typeTextView = taskContainer.findViewById(R.id.tvSwitch);

			switchView = taskContainer.findViewById(R.id.tsTaskSwitch);
			if (viewOnly) {
				typeTextView.setVisibility(View.GONE);
				// A boolean answer is stored as the switch's checked position in text form, as the
				// save handler writes it, so it parses back with Integer.valueOf. setAlpha(1.0f)
				// keeps the disabled switch at full opacity.
				switchView.setCheckedPosition(Integer.valueOf(task.getAnswer()));
				switchView.setEnabled(false);
				switchView.setAlpha(1.0f);
			} else {
				// The position itself is read only at save time; a change here just enables
				// saving, so an untouched switch cannot be saved.
				switchView.setOnChangeListener(new ToggleSwitch.OnChangeListener() {
					@Override
					public void onToggleSwitchChanged(int position) {
						if (!saveButton.isEnabled()) {
							saveButton.setEnabled(true);
						}
					}
				});
			}
		} else if (type.equalsIgnoreCase("picture")) {
			answerType = TASK_TYPE_PICTURE;
			setTypeIcon(GoogleMaterial.Icon.gmd_camera_alt);

			// The key is companyId/tasks/deviceId, for example company 12 and device "abc" give
			// "12/tasks/abc". It is set as the tag of both photo views so photoClickListener can
			// pass it on.
			final String s3Key = companyId + "/" + "tasks" + "/" + deviceId;

			inflater.inflate(R.layout.task_picture, taskContainer, true);

			answerView = taskContainer.findViewById(R.id.tvAnswer);
			filePathView = taskContainer.findViewById(R.id.tvFilePath);

			photoView = taskContainer.findViewById(R.id.ivPhotoAnswer);

			photoIconView = taskContainer.findViewById(R.id.ivPhotoIconAnswer);

			TextView pictureTextView = taskContainer.findViewById(R.id.tvPhoto);

			if (viewOnly) {

				TextView errorTextView = taskContainer.findViewById(R.id.tvPhotoError);

				pictureTextView.setVisibility(View.GONE);

				// An empty stored path or a missing file shows the error text and hides both
				// images; otherwise the file is loaded by Picasso and scaled to fit inside 600 by
				// 800.
				String filePath = task.getFilePath();
				boolean isEmpty = TextUtils.isEmpty(filePath);
				if (isEmpty) {
					errorTextView.setVisibility(View.VISIBLE);
					photoView.setVisibility(View.GONE);
					photoIconView.setVisibility(View.GONE);
				} else {
					File imgFile = new File(filePath);
					if (imgFile.exists()) {
						photoIconView.setVisibility(View.GONE);
						photoView.setVisibility(View.VISIBLE);

						Picasso.get()
								.load(imgFile)
								.resize(PHOTO_WIDTH, PHOTO_HEIGHT)
								.centerInside()
								.into(photoView);

					} else {
						errorTextView.setVisibility(View.VISIBLE);
						photoView.setVisibility(View.GONE);
						photoIconView.setVisibility(View.GONE);
					}
				}
			} else {
				// Both views share one listener, which tells them apart by view id: the icon opens
				// the camera and the photo opens the preview.
				photoView.setTag(s3Key);
				photoIconView.setTag(s3Key);

				photoIconView.setOnClickListener(photoClickListener);
				photoView.setOnClickListener(photoClickListener);
			}

		} else if (type.equalsIgnoreCase("barcode")) {
			answerType = TASK_TYPE_BARCODE;
			setTypeIcon(FontAwesome.Icon.faw_barcode);

			inflater.inflate(R.layout.task_barcode, taskContainer, true);

			answerView = taskContainer.findViewById(R.id.tvAnswer);

			Button scanBarcodeButton = taskContainer.findViewById(R.id.btnScanBarCode);
			TextView barcodeTextView = taskContainer.findViewById(R.id.tvBarCode);

			// The scanner runs in the landscape capture activity with orientation locked. Its
			// result comes back through onActivityResult and is written into answerView.
			if (!viewOnly) {
				scanBarcodeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						IntentIntegrator integrator = new IntentIntegrator(activity);
						integrator.setOrientationLocked(true);
						integrator.setCaptureActivity(CaptureLandscapeActivity.class);
						integrator.setPrompt(getString(R.string.align_bar_code_reader));
						integrator.initiateScan();
					}
				});
			} else {
				scanBarcodeButton.setVisibility(View.GONE);
				barcodeTextView.setVisibility(View.GONE);

				answerView.setText(task.getAnswer());
			}

		} else if (type.equalsIgnoreCase("qrcode")) {
			answerType = TASK_TYPE_QRCODE;
			setTypeIcon(FontAwesome.Icon.faw_qrcode);
			inflater.inflate(R.layout.task_qrcode, taskContainer, true);

			answerView = taskContainer.findViewById(R.id.tvAnswer);

			Button scanQrCodeButton = taskContainer.findViewById(R.id.btnScanQrCode);
			TextView qrcodeTextView = taskContainer.findViewById(R.id.tvQRCode);

			// The QR scan follows the barcode flow but uses the portrait capture activity and its
			// own prompt.
			if (!viewOnly) {
				scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						IntentIntegrator integrator = new IntentIntegrator(activity);
						integrator.setOrientationLocked(true);
						integrator.setCaptureActivity(CapturePortraitActivity.class);
						integrator.setPrompt(getString(R.string.align_code_qr_reader));
						integrator.initiateScan();
					}
				});
			} else {
				scanQrCodeButton.setVisibility(View.GONE);
				qrcodeTextView.setVisibility(View.GONE);

				answerView.setText(task.getAnswer());
			}

		} else if (type.equalsIgnoreCase("audio")) {
			answerType = TASK_TYPE_AUDIO;
			setTypeIcon(GoogleMaterial.Icon.gmd_mic);
			inflater.inflate(R.layout.task_audio, taskContainer, true);

			answerView = taskContainer.findViewById(R.id.tvAnswer);
			filePathView = taskContainer.findViewById(R.id.tvFilePath);

			TextView audioTextView = taskContainer.findViewById(R.id.tvAudio);

			TextView audioErrorTextView = taskContainer.findViewById(R.id.tvAudioError);

			// For company 12, device "abc" and visit 345 this gives "12/tasks/abc/345", which
			// becomes the prefix of the audio answer.
			final String basePath = companyId + "/" + "tasks" + "/" + deviceId + "/" + taskFileInfo.getPlannedVisitForeignId();

			SoundRecordButton audioRecorderView = taskContainer.findViewById(R.id.srButton);

			if (!viewOnly) {

				final String subDir = companyId + "/tasks/audio/";
				// The file name is fixed once when the screen is created, from the current
				// seconds, so a deleted and re-recorded clip reuses the same name, such as
				// "audio_1000.ogg".
				final String fileName = "audio_" + CommonUtils.currentSeconds() + ".ogg";

				audioRecorderView.setSubDir(subDir);
				audioRecorderView.setUserTag(deviceId);
				audioRecorderView.setBaseDir(basePath);
				audioRecorderView.setFileName(fileName);

				audioRecorderView.setListener(new SoundRecordButton.RecordListener() {
					@Override
					public void onRecordStart() {
						// With the example values the answer becomes
						// "12/tasks/abc/345/audio_1000.ogg" and the file path
						// "12/tasks/audio/audio_1000.ogg". Saving is enabled only once recording
						// stops, and a delete clears both views and disables it again.
						answerView.setText(basePath + "/" + fileName);
						filePathView.setText(subDir + fileName);
					}

					@Override
					public void onRecordStop() {
						saveButton.setEnabled(true);
					}

					@Override
					public void onRecordDelete() {
						saveButton.setEnabled(false);
						answerView.setText("");
						filePathView.setText("");
					}
				});

			} else {
				audioTextView.setVisibility(View.GONE);

				File audioFile;
				String fileName;

				boolean isEmpty = TextUtils.isEmpty(task.getFilePath());
				if (isEmpty) {
					audioErrorTextView.setVisibility(View.VISIBLE);
					// With no stored path the error text is shown and onCreate ends here, leaving
					// the recorder without a file.
					return;
				} else {
					// The stored audio path is resolved relative to a public external-storage
					// directory named after the package, while the picture and signature branches
					// open their stored path directly.
					File filesDir = Environment.getExternalStoragePublicDirectory(context.getPackageName() + "/");
					fileName = task.getFilePath();
					audioFile = new File(filesDir, fileName);
				}

				if (audioFile.exists()) {
					audioRecorderView.unlockPlayback(false);
					audioRecorderView.unlockRecord(false);
					audioRecorderView.setAudioFile(audioFile);

				} else {
					audioErrorTextView.setVisibility(View.VISIBLE);
				}
			}

		} else if (type.equalsIgnoreCase("signature")) {
			answerType = TASK_TYPE_SIGNATURE;
			setTypeIcon(GoogleMaterial.Icon.gmd_gesture);

			// Signatures use the same key prefix as pictures, carried on the tags of both
			// signature views.
			final String s3Key = companyId + "/" + "tasks" + "/" + deviceId;

			inflater.inflate(R.layout.task_signature, taskContainer, true);

			answerView = taskContainer.findViewById(R.id.tvAnswer);
			filePathView = taskContainer.findViewById(R.id.tvFilePath);

			signatureView = taskContainer.findViewById(R.id.ivSignatureAnswer);

			signatureIconView = taskContainer.findViewById(R.id.ivSignatureIconAnswer);

			TextView signatureTextView = taskContainer.findViewById(R.id.tvSignature);

			if (viewOnly) {

				TextView errorTextView = taskContainer.findViewById(R.id.tvSignatureError);

				signatureTextView.setVisibility(View.GONE);

				String filePath = task.getFilePath();
				boolean isEmpty = TextUtils.isEmpty(filePath);
				if (isEmpty) {
					errorTextView.setVisibility(View.VISIBLE);
					signatureView.setVisibility(View.GONE);
					signatureIconView.setVisibility(View.GONE);
				} else {
					File imgFile = new File(filePath);
					if (imgFile.exists()) {
						signatureIconView.setVisibility(View.GONE);
						signatureView.setVisibility(View.VISIBLE);

						// A saved signature is shown at photo size with centerInside, while a
						// freshly captured one is shown at 500 by 200 with centerCrop.
						Picasso.get()
								.load(imgFile)
								.resize(PHOTO_WIDTH, PHOTO_HEIGHT)
								.centerInside()
								.into(signatureView);

					} else {
						errorTextView.setVisibility(View.VISIBLE);
						signatureView.setVisibility(View.GONE);
						signatureIconView.setVisibility(View.GONE);
					}
				}

			} else {
				signatureView.setTag(s3Key);
				signatureIconView.setTag(s3Key);

				signatureView.setOnClickListener(signatureClickListener);
				signatureIconView.setOnClickListener(signatureClickListener);
			}
		}
	}

	/**
	 * The previous toast is cancelled first, so quick successive messages replace each other
	 * instead of queuing.
	 */
	private void showToast(String text) {
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Draws the given icon in white at 35 dp with 5 dp padding into the header's type icon.
	 */
	private void setTypeIcon(com.mikepenz.iconics.typeface.IIcon icon) {

		typeIconView.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(context)
				.icon(icon)
				.colorRes(R.color.white)
				.sizeDp(35)
				.paddingDp(5));
	}

	/**
	 * Holds one of the TASK_TYPE codes once onCreate matches the task's type, or -1 otherwise; the
	 * save handler switches on it.
	 */
	public int answerType = -1;

	/**
	 * These codes only need to be distinct; they are compared nowhere but in the save handler's
	 * switch.
	 */
	private static final int TASK_TYPE_STRING = 0;
	private static final int TASK_TYPE_NUMBER = 1;
	private static final int TASK_TYPE_BOOLEAN = 2;
	private static final int TASK_TYPE_PICTURE = 5;
	private static final int TASK_TYPE_BARCODE = 4;
	private static final int TASK_TYPE_QRCODE = 3;
	private static final int TASK_TYPE_AUDIO = 6;
	private static final int TASK_TYPE_SIGNATURE = 7;

	private Boolean viewOnly = false;

	private SettingsStore settings;
	private PlannedVisitStore appUserStore;
	TaskStore taskStore;
	FileStore attachmentStore;
	private Long taskId;
	private Task2 task;
	private Visit taskFileInfo;
	private DateFormat timeFormat;
	private LayoutInflater inflater;
	private Toast toast;

	private ImageView navigationIcon;

	private ImageView typeIconView;

	LinearLayout saveButton;

	private TextView titleView;
	private TextView timeView;

	TextView answerView;
	TextView filePathView;

	private FrameLayout taskContainer;

	private ToggleSwitch switchView;

	EditText numberInput;
	EditText stringInput;

	private ImageView photoView;
	private ImageView photoIconView;

	private ImageView signatureView;
	private ImageView signatureIconView;

	/**
	 * Photo dimensions apply to captured photos and to any image shown in view-only mode;
	 * signature dimensions apply only right after a signature is captured.
	 */
	private static final int PHOTO_WIDTH = 600;
	private static final int PHOTO_HEIGHT = 800;
	private static final int SIGNATURE_WIDTH = 500;
	private static final int SIGNATURE_HEIGHT = 200;

	String deviceId;
	long companyId;

	/**
	 * The toolbar arrow goes through onBackPressed, so leaving by either route runs the same
	 * pending-file cleanup.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * Each pending attachment record is read first for its path, so its file on disk is deleted
	 * before the records are removed; deleting the records first would lose the paths. A completed
	 * save moves these records off TASK_TYPE, so leaving after a save no longer reaches
	 * them here.
	 */
	@Override
	public void onBackPressed() {
		//clean pending temp files
		List<FileExtensions> list = attachmentStore.getByStatus(TASK_TYPE);
		for (FileExtensions tmpFile: list) {
			File f = new File(tmpFile.getPath());
			if (f.exists()) {
				f.delete();
			}
		}
		//delete from repository
		attachmentStore.deleteByStatus(TASK_TYPE);

		super.onBackPressed();
	}

	/**
	 * Status given to attachment records created on this screen and not yet saved; save moves them
	 * off it and going back deletes them.
	 */
	private static final String TASK_TYPE = "w";

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The answer is collected per type, and an empty answer aborts with a toast before
			// anything is written.
			String answer = "";

			switch (answerType) {

				case TASK_TYPE_STRING:

					if (stringInput.getText() != null) {
						answer = stringInput.getText().toString();
					}
					break;

				case TASK_TYPE_NUMBER:

					if (numberInput.getText() != null) {
						answer = numberInput.getText().toString();
					}
					break;

				case TASK_TYPE_BOOLEAN:

					// If the switch was never inflated, the boolean answer defaults to "0".
					if (switchView != null) {
						answer = switchView.getCheckedPosition() + "";
					} else {
						answer = "0";
					}
					break;

				case TASK_TYPE_PICTURE:
				case TASK_TYPE_BARCODE:
				case TASK_TYPE_QRCODE:
				case TASK_TYPE_SIGNATURE:
				case TASK_TYPE_AUDIO:

					// For these types the answer is whatever answerView shows: the key for photos
					// and signatures, the scanned content, or the audio path.
					if (answerView != null && answerView.getText() != null) {
						answer = answerView.getText().toString();
					}
					break;
			}

			if (TextUtils.isEmpty(answer)) {
				showToast(getString(R.string.need_answer));
				return;
			}

			// filePath stays null for string, number, boolean, barcode and QR tasks, whose
			// branches never assign filePathView.
			String filePath = null;

			if (filePathView != null) {
				if (filePathView != null && filePathView.getText() != null) {
					filePath = filePathView.getText().toString();
				}
			}

			// The row id is cast to int, keeping its low 32 bits, and any notification posted
			// under that id is cancelled.
			int id = (int) task.getRowId();
			NotificationManagerCompat.from(context).cancel(id);

			// The task gets new status and sync-status codes, the answer time in seconds, the
			// answer and the file path, and is then written back.
			task.setStatus("as");
			task.setSyncStatus("u");

			task.setAnswerTime(CommonUtils.currentSeconds());
			task.setAnswer(answer);

			task.setFilePath(filePath);

			taskStore.insertTask(task, true);

			// The sync runs on a plain background thread, and finish() below does not wait for it.
			Thread t = new Thread(new Runnable() {
				public void run() {
					taskStore.syncCompanies();
				}
			});

			t.start();

			// Attachment records change status only after the task row has been written.
			attachmentStore.updateStatus(TASK_TYPE, "n");

			showToast(getString(R.string.task_completed));
			finish();
		}
	};

	@Override
	protected void onPause() {
		// The keyboard opened for string and number tasks is hidden before the screen pauses.
		GeneralHelper.hideKeyboardFromActivity(activity);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// IntentIntegrator.parseActivityResult returns null for request codes it did not start, so
		// only scanner results enter this branch; null contents means the scan was cancelled.
		super.onActivityResult(requestCode, resultCode, intent);

		//this is the answer from qr/barcode reader
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

		if (scanResult != null) {

			if (scanResult.getContents() == null) {
				Toast.makeText(this, getString(R.string.canceled_read), Toast.LENGTH_LONG).show();
			} else {

				if (answerView != null) {
					answerView.setText(scanResult.getContents());
					saveButton.setEnabled(true);
				}
			}

		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}


		//signature only
		if (requestCode == SIGNATURE_REQUEST_CODE) {

			//cancel
			if (resultCode == RESULT_CANCELED) {
				return;
			}

			//ok
			if (resultCode == RESULT_FIRST_USER) {

				// The signature screen reports success as RESULT_FIRST_USER, and any other code
				// falls through without effect. The key and the local path come back as extras.
				if (intent == null) {
					return;
				}

				Bundle bundle = intent.getExtras();
				if (bundle == null) {
					return;
				}

				String s3Key = bundle.getString("s3Key", null);
				String filePath = bundle.getString("path", null);

				if (TextUtils.isEmpty(s3Key)) {
					return;
				}

				// Any earlier record under the same key loses its file and record and the views
				// are cleared, so signing again replaces the answer instead of adding one.
				FileExtensions prevFile = attachmentStore.getByS3Key(s3Key);
				if (prevFile != null) {

					File f = new File(prevFile.getPath());
					if (f.exists()) {
						f.delete();
					}

					answerView.setText("");
					filePathView.setText("");

					attachmentStore.deleteById(prevFile.getId());

				}

				// An empty path after that removal leaves no signature: the image is cleared and
				// the add icon shows again.
				if (TextUtils.isEmpty(filePath)) {
					signatureView.setImageDrawable(null);
					signatureView.setVisibility(View.GONE);
					signatureIconView.setVisibility(View.VISIBLE);
					return;
				}

				// The new record carries the TASK_TYPE status, so going back before saving deletes
				// it and its file.
				FileExtensions newFile = new FileExtensions();
				newFile.setStatus(TASK_TYPE);
				newFile.setPath(filePath);
				newFile.setS3Key(s3Key);
				newFile.setUrl(null);
				newFile.setMimeType(FileExtensions.jpgExtension);

				if (signatureView != null && signatureIconView != null) {
					signatureIconView.setVisibility(View.GONE);
					signatureView.setVisibility(View.VISIBLE);
					signatureIconView.setTag(s3Key);
					signatureView.setTag(s3Key);

					File imgFile = new File(filePath);

					Picasso.get()
							.load(imgFile)
							.resize(SIGNATURE_WIDTH, SIGNATURE_HEIGHT)
							.centerCrop()
							.into(signatureView);

				}

				// The key becomes the answer and the local file the path, which the save handler
				// stores on the task.
				saveButton.setEnabled(true);
				answerView.setText(s3Key);
				filePathView.setText(filePath);

				attachmentStore.insert(newFile);

				return;

			}
		}

		//photo only
		if (requestCode == PHOTO_PREVIEW_REQUEST_CODE) {

			//cancel
			if (resultCode == RESULT_CANCELED) {
				return;
			}

			//ok
			if (photoView == null || photoIconView == null) {
				return;
			}

			// Any non-cancelled preview result is handled as a deletion. The record is found by
			// the key on photoView's tag, and its file and record are removed. photoIconView keeps
			// its tag, so the next capture reuses the same key.
			String s3Key = (String) photoView.getTag();
			if (TextUtils.isEmpty(s3Key)) {
				return;
			}

			FileExtensions prevFile = attachmentStore.getByS3Key(s3Key);
			if (prevFile == null) {
				return;
			}

			File f = new File(prevFile.getPath());
			f.delete();

			attachmentStore.deleteById(prevFile.getId());

			answerView.setText("");
			filePathView.setText("");

			saveButton.setEnabled(false);

			photoView.setTag(null);
			photoView.setImageDrawable(null);
			photoView.setVisibility(View.GONE);
			photoIconView.setVisibility(View.VISIBLE);

			return;
		}

		//photo only
		if (requestCode == PHOTO_CAMERA_REQUEST_CODE) {

			//cancel
			if (resultCode == RESULT_CANCELED) {
				return;
			}

			//ok
			if (resultCode != RESULT_OK) {
				return;
			}

			if (intent == null) {
				return;
			}

			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}

			String s3Key = bundle.getString("s3Key", null);
			String filePath = bundle.getString("fullFilePath", null);

			if (TextUtils.isEmpty(s3Key) || TextUtils.isEmpty(filePath)) {
				return;
			}

			// The captured photo is recorded under TASK_TYPE, shown scaled to fit 600 by 800, and
			// its key and path become the answer.
			FileExtensions newFile = new FileExtensions();
			newFile.setStatus(TASK_TYPE);
			newFile.setPath(filePath);
			newFile.setS3Key(s3Key);
			newFile.setMimeType(FileExtensions.jpgExtension);

			if (photoIconView != null && photoView != null) {
				photoIconView.setVisibility(View.GONE);
				photoView.setVisibility(View.VISIBLE);
				photoIconView.setTag(s3Key);
				photoView.setTag(s3Key);

				File imgFile = new File(filePath);

				Picasso.get()
						.load(imgFile)
						.resize(PHOTO_WIDTH, PHOTO_HEIGHT)
						.centerInside()
						.into(photoView);

			}

			saveButton.setEnabled(true);
			answerView.setText(s3Key);
			filePathView.setText(filePath);

			attachmentStore.insert(newFile);
		}
	}

	/**
	 * Shared by the string and number inputs, it enables saving only while the text is non-empty.
	 */
	private TextWatcher answerWatcher = new TextWatcher() {

		private String answerText;

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (editable != null) {
				answerText = editable.toString();

				if (!TextUtils.isEmpty(answerText) && answerText.length() > 0) {
					saveButton.setEnabled(true);
				} else {
					saveButton.setEnabled(false);
				}
			} else {
				saveButton.setEnabled(false);
			}
		}
	};

	/**
	 * The signature screen receives a relative "tasks/images/" path built with File.separator,
	 * companyId and deviceId as strings, and the key from the clicked view's tag.
	 */
	private View.OnClickListener signatureClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String s3Key = (String) v.getTag();

			//start activity
			Intent i = new Intent(context, SignatureActivity.class);
			i.putExtra("path", "tasks" + File.separator + "images" + File.separator);
			i.putExtra("companyId", String.valueOf(companyId));
			i.putExtra("deviceId", String.valueOf(deviceId));
			i.putExtra("s3Key", s3Key);

			activity.startActivityForResult(i, SIGNATURE_REQUEST_CODE);
		}
	};

	private View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String s3Key = (String) v.getTag();

			String imageDir = null;

			// The icon starts the camera with the image directory from DiskUtil. The photo opens
			// the managed preview of the recorded file and does nothing when no record exists
			// under the tag's key.
			switch (v.getId()) {

				case R.id.ivPhotoIconAnswer:

					imageDir = DiskUtil.getImageDir("tasks/images/", String.valueOf(companyId), context);

					//start actual camera activity
					Intent capturePhotoIntent = new Intent(context, CameraActivity.class);
					capturePhotoIntent.putExtra("filePath", imageDir);
					capturePhotoIntent.putExtra("deviceId", deviceId);
					capturePhotoIntent.putExtra("s3Key", s3Key);

					activity.startActivityForResult(capturePhotoIntent, PHOTO_CAMERA_REQUEST_CODE);

					break;

				case R.id.ivPhotoAnswer:

					//start preview
					FileExtensions file = attachmentStore.getByS3Key(s3Key);
					if (file == null) {
						return;
					}
					Intent previewIntent = new Intent(context, PhotoViewActivity.class);
					previewIntent.putExtra("managePreview", true);
					previewIntent.putExtra("fullFilePath", file.getPath());

					activity.startActivityForResult(previewIntent, PHOTO_PREVIEW_REQUEST_CODE);
					break;
			}
		}
	};

	/**
	 * These codes must stay distinct from each other and from the scanner's request code, so that
	 * onActivityResult routes each result to exactly one branch.
	 */
	private static final int SIGNATURE_REQUEST_CODE = 6330;
	private static final int PHOTO_CAMERA_REQUEST_CODE = 10056;
	private static final int PHOTO_PREVIEW_REQUEST_CODE = 4331;
}

/*
 * Records microphone audio to a file under the app's files directory, registers it as a
 * FileExtensions row in a FileStore, then plays it back with a countdown or deletes it. The record
 * button swaps its click handler between starting and stopping a take, while play, stop and delete
 * each have their own handler. These handlers share the recorder, player, countdown timer,
 * recordItem, audioFile and the duration in milliseconds, which the stop-record handler or
 * refreshPreview sets and which playback and the counter text read. An existing file can be shown
 * through setAudioFile, and getRecordPath exposes the storage key of the current take.
 */
package com.renriro.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SoundRecordButton extends RelativeLayout {

    /**
     * Callbacks fire when a take starts, when stopRecording releases the recorder, and when the
     * user deletes the take.
     */
    public interface RecordListener {
        void onRecordStart();
        void onRecordStop();
        void onRecordDelete();
    }

    private Context context;

    private ImageView recordButton;
    ImageView playButton, stopButton;
    private ImageView deleteButton;
    private Chronometer counter;
    private RelativeLayout recordWrapper;
    private TextView counterText;

    private AlphaAnimation blinkAnimation;

    //Variables Recorder.
    private MediaRecorder recorder;
    private FileStore storage;
    /**
     * This row describes the current take; it is null until a recording starts and is set back to
     * null when starting fails.
     */
    private FileExtensions recordItem;
    private MediaPlayer player;
    /**
     * Only one playback countdown is kept at a time, and cancelTimer clears it.
     */
    private CountDownTimer timer;

    private RecordListener listener;

    private String subDir;
    private String baseDir;
    private String fileName;
    private String userTag;

    private boolean playbackLocked = false;
    private boolean recordLocked = false;

    /**
     * This is an existing recording set from outside; when present, playback and hasRecording use
     * it before recordItem.
     */
    private File audioFile = null;

    /**
     * The wall-clock start of the current take in milliseconds, from which duration is derived
     * when the take stops.
     */
    private long recordStartTime = 0;
    /**
     * The length in milliseconds of the recorded or previewed audio.
     */
    long duration = 0;

    public SoundRecordButton(Context context) {
        super(context);
        init(context);
    }

    public SoundRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SoundRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundRecordButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Storage is obtained first, and initViews must run before setupButtons, which needs the
     * inflated views.
     */
    private void init(Context context) {
        this.context = context;
        this.storage = FileStoreFactory.create(this.context);
        initViews();
        setupButtons();
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_sound_record_button, this, false);
        recordButton = view.findViewById(R.id.ivRecordButton);
        playButton = view.findViewById(R.id.ivPlay);
        stopButton = (ImageView) view.findViewById(R.id.ivStop);
        deleteButton = view.findViewById(R.id.ivDeleteRecord);
        recordWrapper = view.findViewById(R.id.rlRecordWrapper);
        counterText = view.findViewById(R.id.tvCounter);
        counter = view.findViewById(R.id.chrmCounter);

        // The counter fades between 40% and full opacity every 600 ms, reversing each time and
        // repeating until the animation is cleared.
        this.blinkAnimation = new AlphaAnimation(0.4f, 1.0f);
        this.blinkAnimation.setDuration(600);
        this.blinkAnimation.setRepeatCount(Animation.INFINITE);
        this.blinkAnimation.setRepeatMode(Animation.REVERSE);
        addView(view);
    }

    /**
     * The file's duration is read and the widget switches to play mode, so this must be called
     * after the view is built.
     */
    public void setAudioFile(File audioFile){
        this.audioFile = audioFile;
        refreshPreview();
    }

    /**
     * This picks the required or the normal wrapper background and does nothing before the views
     * exist.
     */
    public void setWrapperBackground(boolean required){
        if(context != null && recordWrapper != null){
            if(required){
                recordWrapper.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_record_audio_required));
            }else{
                recordWrapper.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_record_audio));
            }
        }
    }

    public void unlockRecord(boolean moveToNext){
        recordLocked = false;
    }

    public void unlockPlayback(boolean moveToNext){
        playbackLocked = false;
    }

    /**
     * If the record, play or delete view is missing, no icon or handler is set on any button.
     */
    private void setupButtons() {
        if (recordButton == null) {
            return;
        }
        if(playButton == null){
            return;
        }
        if(deleteButton == null){
            return;
        }

        recordButton.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(FontAwesome.Icon.faw_microphone)
                        .colorRes(R.color.audio_icon)
                        .sizeDp(40));

        recordButton.setOnClickListener(recordClickListener);

        playButton.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(FontAwesome.Icon.faw_play)
                        .colorRes(R.color.audio_icon)
                        .sizeDp(40));
        playButton.setOnClickListener(this.playClickListener);

        stopButton.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(FontAwesome.Icon.faw_stop)
                        .colorRes(R.color.audio_icon)
                        .sizeDp(40)
                        .paddingDp(7));
        stopButton.setOnClickListener(this.stopClickListener);

        deleteButton.setImageDrawable(
                new IconicsDrawable(context)
                        .icon(FontAwesome.Icon.faw_times)
                        .colorRes(R.color.white)
                        .sizeDp(30)
                        .paddingDp(8));
        deleteButton.setOnClickListener(this.deleteClickListener);

        refreshPreview();
    }

    /**
     * This reads the file's duration in milliseconds from its metadata, stops any countdown and
     * shows that length with the play button in place of the record button; it does nothing
     * without audioFile.
     */
    private void refreshPreview() {
        if(this.audioFile == null){
            return;
        }

        Uri uri=Uri.parse(this.audioFile.getAbsolutePath());
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(this.context,uri);
        duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        counterText.setVisibility(VISIBLE);
        counter.setVisibility(GONE);
        this.cancelTimer();
        this.updateCounterText(this.duration);
        this.recordButton.setVisibility(GONE);
        this.playButton.setVisibility(VISIBLE);
    }

    /**
     * Each stop does nothing when that part is idle.
     */
    public void stopAll(boolean moveToNext){
        this.stopRecording();
        this.stopPlaying();
    }

    private void cancelTimer(){
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void setSubDir(String subDir){
        this.subDir = subDir;
    }
    public void setFileName(String fileName){
        this.fileName = fileName;
    }
    public void setBaseDir(String baseDir){this.baseDir = baseDir;}
    public void setUserTag(String userTag){this.userTag = userTag;}

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clips shorter than one second do not play because the cast applies to duration and
            // the integer division then truncates, so 800 ms gives 0 and returns, while 2500 ms
            // gives 2 and continues.
            if((int) duration/1000 <= 0){
                return;
            }
            try{
                // A new player is made on each tap, and audioFile, when set, is played instead of
                // the recorded take. An IOException is only logged, and the countdown below still
                // runs.
                player = new MediaPlayer();
                if(audioFile == null){
                    player.setDataSource(recordItem.getPath());
                }else{
                    player.setDataSource(audioFile.getAbsolutePath());
                }
                player.prepare();
                player.start();
            }catch (IOException ioe){
                Logger.warning(SoundRecordButton.this.getClass().getSimpleName(), "Error to play record.");
                Logger.exception(ioe);
            }

            counter.setVisibility(GONE);
            counterText.setVisibility(VISIBLE);
            playButton.setVisibility(GONE);
            stopButton.setVisibility(VISIBLE);

            // Counts the remaining playback time down once per second.
            long timeTick = 1000;
            // The timer runs one second longer than the clip and each tick subtracts that second,
            // so a 3000 ms clip runs a 4000 ms timer whose ticks count the remaining three seconds
            // down.
            long timeInterval = duration + timeTick;
            timer = new CountDownTimer(timeInterval, timeTick) {
                public void onTick(long millisUntilFinished) {
                    updateCounterText(millisUntilFinished - 1000);
                }

                public void onFinish() {
                    // Playback has completed; the player is let go before the next play makes one.
                    stopPlaying();
                    updateCounterText(duration);
                    playButton.setVisibility(VISIBLE);
                    stopButton.setVisibility(GONE);
                }
            };
            timer.start();
        }
    };

    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The countdown is cancelled before the full length is shown again, so a later tick
            // cannot overwrite the reset text.
            stopPlaying();
            cancelTimer();
            updateCounterText(duration);

            stopButton.setVisibility(GONE);
            playButton.setVisibility(VISIBLE);
        }
    };

    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The chronometer restarts from zero and pulses while the take records.
            counter.startAnimation(blinkAnimation);
            counter.setBase(SystemClock.elapsedRealtime());
            counter.start();

            long newDate = System.currentTimeMillis();
            int unixTime = CommonUtils.longMillisToSeconds(newDate);
            // The default name holds the current Unix time in seconds and userTag; a non-empty
            // fileName replaces it as given.
            String newTime = "audio_"+unixTime+"_"+userTag+".ogg";
            if(!TextUtils.isEmpty(fileName)){
                newTime = fileName;
            }
            recordItem = new FileExtensions();
            recordItem.setStatus("w");
            recordItem.setReading(null);
            // The recorder writes into the subDir folder under the app files dir; the baseDir path
            // is the file's storage key.
            recordItem.setS3Key(baseDir +"/"+ newTime);
            // Any missing directories along subDir are created before the path is stored.
            File recordDir = new File(context.getFilesDir(), subDir + "/");
            if (!recordDir.exists() || !recordDir.isDirectory()) {
                recordDir.mkdirs();
            }
            // Url and path both hold the same local file path.
            recordItem.setUrl(recordDir.getPath()+"/"+newTime);
            recordItem.setPath(recordDir.getPath()+"/"+newTime);
            recordItem.setMimeType(FileExtensions.oggExtension);
            // The row is inserted before recording starts so its id is known; the failure path and
            // the delete handler use that id to remove the row.
            long rowId = storage.insert(recordItem);
            recordItem.setId(rowId);

            // MediaRecorder needs the audio source set before the output format, and the output
            // file and encoder set after the format but before prepare(); any other order makes
            // these calls throw IllegalStateException.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(recordItem.getPath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            try {
                recorder.prepare();
                recorder.start();
                if (listener != null) {
                    listener.onRecordStart();
                }
            } catch (IllegalStateException | IOException e) {
                // The recorder is let go and the button stays a record button, so the next tap
                // tries again; nothing is left to answer with.
                storage.deleteById(rowId);
                recorder.release();
                recorder = null;
                recordItem = null;
                counter.clearAnimation();
                counter.stop();
                Logger.warning(SoundRecordButton.this.getClass().getSimpleName(), "Error to start record.");
                Logger.exception(e);
                return;
            }

            // This is taken only after start() has succeeded, so duration measures the actual
            // take.
            recordStartTime = System.currentTimeMillis();

            ((ImageView) view).setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_stop).colorRes(R.color.audio_icon).sizeDp(40).paddingDp(7));
            // From now on the same button stops the take instead of starting a new one.
            view.setOnClickListener(stopRecordClickListener);
        }
    };

    private View.OnClickListener stopRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The record button hides itself; the delete handler shows it again and restores its
            // record handler.
            view.setVisibility(GONE);
            playButton.setVisibility(VISIBLE);
            deleteButton.setVisibility(VISIBLE);
            setWrapperBackground(false);
            counter.clearAnimation();
            counter.stop();
            stopRecording();

            // Duration comes from the wall clock, not from the file: a take started at 10000 and
            // stopped at 14250 gives 4250 ms, shown as 00:04.
            duration = System.currentTimeMillis() - recordStartTime;
            updateCounterText(duration);

            counterText.setVisibility(VISIBLE);
            counter.setVisibility(GONE);
            deleteButton.setOnClickListener(deleteClickListener);
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This restores the microphone icon that the record handler replaced with the stop
            // icon.
            if(recordButton != null){
                recordButton.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_microphone).colorRes(R.color.audio_icon).sizeDp(40));
            }

            // Playback stops before the file is removed, and the listener is told before the row
            // is deleted by its stored id.
            stopPlaying();
            File toBeDeleted = new File(recordItem.getPath());
            if (toBeDeleted.exists()) {
                toBeDeleted.delete();
            }

            if (listener != null) {
                listener.onRecordDelete();
            }

            storage.deleteById(recordItem.getId());
            cancelTimer();
            counterText.setVisibility(GONE);
            counter.setVisibility(VISIBLE);

            playButton.setVisibility(GONE);
            stopButton.setVisibility(GONE);
            recordButton.setVisibility(VISIBLE);
            recordButton.setOnClickListener(recordClickListener);

            // The chronometer display is reset to zero for the next take.
            counter.setBase(SystemClock.elapsedRealtime());

            view.setVisibility(GONE);
        }
    };

    /**
     * The recorder is released and the listener told about the stop even if recorder.stop() threw.
     */
    private void stopRecording(){
        if(recorder == null){
            return;
        }

        try {
            // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured,
            // such as right after start.
            recorder.stop();
        } catch (RuntimeException e) {
            Logger.warning(getClass().getSimpleName(), "Error to stop record.");
            Logger.exception(e);
        }
        recorder.release();
        recorder = null;

        if (listener != null) {
            listener.onRecordStop();
        }
    }

    /**
     * This is true when either the external file or the recorded file exists on disk; the stored
     * row is not checked.
     */
    public boolean hasRecording(){
        boolean hasRecording = false;
        if(this.audioFile != null){
            hasRecording = this.audioFile.exists();
        }
        if(!hasRecording && this.recordItem != null){
            hasRecording = (new File(this.recordItem.getPath())).exists();
        }
        return hasRecording;
    }

    /**
     * A failing stop() is only logged, the player is released either way, and the field is cleared
     * so the next play builds a new player.
     */
    private void stopPlaying() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (IllegalStateException e) {
            Logger.warning(getClass().getName(), "Error to stop Audio.");
            Logger.exception(e);
        }
        player.release();
        player = null;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the storage key of the recording, or null before anything has been recorded.
     */
    public String getRecordPath(){
        return this.recordItem != null ? this.recordItem.getS3Key() : null;
    }

    /**
     * The time is formatted as mm:ss with minutes and seconds each taken modulo 60, so hours are
     * dropped: 3725000 ms is 1 h 2 min 5 s and shows 02:05.
     */
    private void updateCounterText(long time){
        this.counterText.setText("" + String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(time)),
                TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(time))));
    }
}

package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.widget.Toast;

import app.listeners.ClickDispatcher2;
import app.log.Log2;
import app.upload.AttachmentManager;

import com.garvirio.beta.R;

import java.io.File;
import java.io.IOException;

/** Records a voice message (AAC in .m4a) while a dialog shows; Send hands the file to the attachment preview. */
public final class ActivationHelper {

    private static MediaRecorder recorder;
    private static File output;
    // the contact's number, or a group chat's thread id
    private static Object recipient;
    private static AlertDialog dialog;

    public static void startAudioRecording(Activity activity, Object recipient) {
        stopAudioRecording(activity);
        File folder = new File(activity.getFilesDir(), "files/");
        folder.mkdirs();
        File file = new File(folder, "VOICE_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(file.getPath());
            mr.prepare();
            mr.start();
        } catch (IOException | RuntimeException e) {
            Log2.logError("Voice recording failed", e);
            mr.release();
            file.delete();
            Toast.makeText(activity, R.string.FEATURE_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
            return;
        }
        Log2.logAt(Log2.infoLevel, "Recording voice message for " + recipient);
        recorder = mr;
        output = file;
        ActivationHelper.recipient = recipient;
        AlertDialog shown = new AlertDialog.Builder(activity)
            .setMessage(R.string.VOICE_RECORDING)
            .setCancelable(false)
            .setPositiveButton(R.string.VOICE_SEND, null)
            .setNegativeButton(R.string.QTN_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    stopAudioRecording(activity);
                }
            })
            .show();
        dialog = shown;
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickDispatcher2(9, activity, shown));
    }

    public static void handleClick(Activity activity, Object shown) {
        File file = output;
        boolean recorded = finishRecorder();
        ((Dialog) shown).dismiss();
        dialog = null;
        output = null;
        if (!recorded) {
            file.delete();
            Toast.makeText(activity, R.string.FEATURE_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = file.getName();
        AttachmentManager.getInstance().showPreview(activity, Uri.fromFile(file), String.valueOf(recipient), file.length(),
            name, null, recipient instanceof Long ? (Long) recipient : -1L);
    }

    public static void stopAudioRecording(Activity activity) {
        if (recorder != null) {
            finishRecorder();
            Log2.logAt(Log2.infoLevel, "Voice recording discarded in " + activity.getLocalClassName());
        }
        if (output != null) {
            output.delete();
            output = null;
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    // stops the recorder; false when nothing usable was recorded
    private static boolean finishRecorder() {
        MediaRecorder mr = recorder;
        recorder = null;
        if (mr == null) {
            return false;
        }
        try {
            mr.stop();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            mr.release();
        }
    }
}

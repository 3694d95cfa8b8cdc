/*
 * Alerts the user with a vibration and a short tone; attention runs both, and each lasts half a
 * second.
 */
package ru.calrania.delfinmobile.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Attention {
    public static void shakeItBaby(Context context) {
        // From API 26 the vibration goes through VibrationEffect at the default strength; older
        // devices use vibrate(long) for the same 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    }

    public static void soundAlarm(Context context) {
        try {
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 500);
            // The generator is released 50 ms after its 500 ms tone should end. new Handler()
            // needs a Looper on the calling thread, and any failure here, including that one, is
            // swallowed, so the tone is skipped without notice.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        toneGenerator.release();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }, 500 + 50);
        } catch (Exception e) {
            // ignored
        }
    }

    public static void attention(Context context) {
        shakeItBaby(context);
        soundAlarm(context);
    }
}

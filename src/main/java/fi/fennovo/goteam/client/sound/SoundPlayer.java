/*
 * Plays game sounds through a SoundPool and can vibrate. The constructor loads each distinct
 * resource once and writes the resulting ids into the shared Sound constants, and drops the
 * vibrator when the device reports none. playSound checks the sound preference on every call and
 * plays at the music stream's current volume.
 */
package fi.fennovo.goteam.client.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import fi.fennovo.goteam.client.persistence.Preferences;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SoundPlayer implements ISoundPlayer
{
    /**
     * Upper bound on how many sounds the pool plays at once.
     */
    private static final int MAX_STREAMS = 11;
    private static final int STREAM_NO_LOOP = 0;
    private static final int STREAM_PRIORITY = 1;
    private static final float STREAM_NORMAL_PLAYBACK_RATE = 1.0f;

    private static final int VIBRATION_DURATION = 400;

    private Vibrator mVibrator;
    private SoundPool mSoundPool;

    private Context mContext;

    public SoundPlayer(Context context)
    {
        mContext = context;
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

        try
        {
            // Looked up by reflection; if the method is absent, the call throws, or the vibrator
            // service is null, the catch below treats the device as having no vibrator.
            final Method m = Vibrator.class.getMethod("hasVibrator");
            final Boolean hasVibrator = (Boolean) m.invoke(mVibrator);
            if (hasVibrator.equals(Boolean.FALSE)) {
                mVibrator = null;
            }
        }
        catch (final Exception e)
        {
            mVibrator = null;
        }

        // Sounds sharing a resource reuse the already loaded sample
        final Map<Integer, Integer> sounds = new HashMap<Integer, Integer>();

        for (Sound sound : Sound.values())
        {
            // Example: ACTIVITY_STARTED loads game_start_target_reached and records its id, and
            // ARRIVED_TO_CHECKPOINT then reuses that id instead of loading the resource again.
            if (sounds.containsKey(sound.getResourceIdentifier()))
            {
                sound.setSoundId(sounds.get(sound.getResourceIdentifier()));
            }
            else
            {
                // load returns an id at once while decoding goes on in the background.
                sound.setSoundId(mSoundPool.load(mContext, sound.getResourceIdentifier(), STREAM_PRIORITY));
                sounds.put(sound.getResourceIdentifier(), sound.getSoundId());
            }
        }
    }

    @Override
    public void playSound(final Sound sound, final boolean doVibrate)
    {
        // With sound disabled the call does nothing, vibration included.
        if (Preferences.isSoundEnabled())
        {
            final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            final float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            mSoundPool.play(sound.getSoundId(), volume, volume, STREAM_PRIORITY, STREAM_NO_LOOP, STREAM_NORMAL_PLAYBACK_RATE);

            if (doVibrate)
            {
                vibrate();
            }
        }
    }

    @Override
    public void vibrate()
    {
        // Null when the device has no vibrator or the check in the constructor failed.
        if (mVibrator != null)
        {
            mVibrator.vibrate(VIBRATION_DURATION);
        }
    }
}

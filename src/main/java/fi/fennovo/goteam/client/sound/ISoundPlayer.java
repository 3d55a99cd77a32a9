/*
 * Contract for playing one of a fixed set of game sounds, with optional vibration, and the enum
 * mapping each sound to a raw resource. Each constant also carries a mutable sound id that a
 * player fills in after loading, so constants naming the same resource can share one loaded
 * sample.
 */
package fi.fennovo.goteam.client.sound;

import fi.fennovo.goteam.client.R;

public interface ISoundPlayer
{
    void playSound(Sound sound, boolean doVibrate);

    void vibrate();

    enum Sound
    {
        GPS_READY(R.raw.gps_ready),
        ACTIVITY_STARTED(R.raw.game_start_target_reached),
        ARRIVED_TO_CHECKPOINT(R.raw.game_start_target_reached),
        GOAL_REACHED(R.raw.goal_reached),
        CORRECT_ANSWER(R.raw.correct_answer),
        WRONG_ANSWER(R.raw.wrong_answer),
        MESSAGE_RECEIVED(R.raw.gps_ready),
        RAN_OUT_OF_TRANSITION_TIME(R.raw.wrong_answer),
        RAN_OUT_OF_ACTIVITY_TIME(R.raw.wrong_answer),
        TEAM_KICKED_OUT(R.raw.wrong_answer),
        ALTERNATIVE_ARRIVED_TO_CHECKPOINT(R.raw.game_alternative_arrived_to_checkpoint),
        TOKS_ARRIVED_TO_CHECKPOINT(R.raw.game_toks_arrived_to_checkpoint);

        private int mSoundResourceIdentifier;
        /**
         * Not set by the constructor; stays 0 until a player stores the id from loading, and as an
         * enum field it is shared by every user of the constant.
         */
        private int mSoundId;

        Sound(final int soundResourceIdentifier)
        {
            mSoundResourceIdentifier = soundResourceIdentifier;
        }

        public int getResourceIdentifier()
        {
            return mSoundResourceIdentifier;
        }

        public void setSoundId(final int soundId)
        {
            mSoundId = soundId;
        }

        public int getSoundId()
        {
            return mSoundId;
        }
    }
}

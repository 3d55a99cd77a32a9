/*
 * Contract to start a play timer, pause or resume it by flag, and read its time as a long.
 */
package fi.fennovo.goteam.client.protocols;

public interface PlayTimer
{
    void startPlayTimer();
    void setPlayTimerPause(boolean state);
    long getPlayTime();
}

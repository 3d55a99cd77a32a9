/*
 * Blinks chat indicators in the activity view by having Runnables repost themselves on the
 * container fragment's Handler until they are removed. There are three loops: a chat-button loop
 * that toggles only the menu's chat icon; a controller-chat loop that also shows and flashes the
 * large chat button; and an other-chat loop whose tick calls stopOtherChatsBlinker after five
 * ticks. The controller loop takes precedence: starting it cancels the other-chat loop, and
 * startOtherChatBlinker does nothing while it exists. A Runnable is created only while its field
 * is null, so repeated starts don't stack loops, and each stop method removes the callback and
 * clears the field.
 */
package fi.fennovo.goteam.client.utilities;

import android.view.View;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.fragments.activity.ActivityContainerFragment;
import fi.fennovo.goteam.client.fragments.activity.overlay.ActivityMenuFragment;

public class Blinker {

    /**
     * Tick count at which blinkerTick ends the other-chat loop.
     */
    private static final int MAX_OTHER_CHAT_BLINKS = 5;
    /**
     * Delay in milliseconds between ticks of the controller and other-chat loops.
     */
    private static final int CHAT_BLINK_INTERVAL = 1000;

    /**
     * Ticks of the other-chat loop so far; it is reset to zero when it reaches
     * MAX_OTHER_CHAT_BLINKS.
     */
    private int currentOtherChatBlinks = 0;

    private Runnable mControllerChatBlinker = null;
    private Runnable mOtherChatBlinker = null;
    /**
     * Blink phase shared by the controller and other-chat loops: blinkChat draws it, then
     * blinkerTick inverts it.
     */
    private boolean mChatBlinkOn = false;

    private Runnable mChatButtonBlinker = null;
    private boolean mChatButtonBlinkOn = false;
    
    private ActivityContainerFragment mActivityContainerFragment;
    private ActivityMenuFragment mActivityMenuFragment;

    public Blinker(ActivityContainerFragment activityContainerFragment, ActivityMenuFragment activityMenuFragment) {
        mActivityContainerFragment = activityContainerFragment;
        mActivityMenuFragment = activityMenuFragment;
    }
    
    /**
     * Starts only when no chat-button loop exists and the menu has no chat button, the overlay
     * menu is hidden, or its chat button is enabled. Each tick draws the current phase on the chat
     * icon and then inverts it, and the first tick comes one interval after the call.
     */
    public void startChatButtonBlinker(long blinkInterval) {
        // a disabled chat button in the displayed overlay menu is not blinked
        if (mChatButtonBlinker == null && (mActivityMenuFragment.getChatButton() == null ||
                !mActivityContainerFragment.isOverlayMenuDisplayed() ||
                mActivityMenuFragment.getChatButton().isEnabled())) {
            
            // Copied into a final local so the anonymous Runnable can capture it.
            final long interval = blinkInterval;
            
            mChatButtonBlinker = new Runnable() {
                @Override
                public void run() {
                    blinkChatIcon(mChatButtonBlinkOn);
                    mChatButtonBlinkOn = !mChatButtonBlinkOn;
                            
                    // Reads the field when the tick runs, so the loop keeps going until
                    // stopChatButtonBlinker removes the callback and nulls the field.
                    mActivityContainerFragment.getHandler().postDelayed(mChatButtonBlinker, interval);
                }
            };
            mActivityContainerFragment.getHandler().postDelayed(mChatButtonBlinker, interval);
        }
    }
    
    /**
     * Cancels the other-chat loop first so that only one loop flips mChatBlinkOn. It then shows
     * the large button and sets the phase on, so the first tick, after 1000 ms, draws the on
     * state.
     */
    public void startControllerChatBlinker() {
        if (mControllerChatBlinker == null) {
            stopOtherChatsBlinker();
            
            mControllerChatBlinker = new Runnable() {
                @Override
                public void run() {
                    blinkerTick();

                    mActivityContainerFragment.getHandler().postDelayed(mControllerChatBlinker, CHAT_BLINK_INTERVAL);
                }
            };
            
            mActivityContainerFragment.getLargeChatButton().setVisibility(View.VISIBLE);
            mChatBlinkOn = true;
            
            mActivityContainerFragment.getHandler().postDelayed(mControllerChatBlinker, CHAT_BLINK_INTERVAL);
        }
    }

    /**
     * Whole call is ignored while the controller loop runs. The other-chat loop starts in the on
     * phase. This method also starts the chat-button loop at the same interval, and that loop
     * keeps running after the other-chat loop has counted its five ticks.
     */
    public void startOtherChatBlinker() {
        if (mControllerChatBlinker == null) {
            if (mOtherChatBlinker == null) {
                mOtherChatBlinker = new Runnable() {
                    @Override
                    public void run() {
                        blinkerTick();

                        mActivityContainerFragment.getHandler().postDelayed(mOtherChatBlinker, CHAT_BLINK_INTERVAL);
                    }
                };

                mChatBlinkOn = true;
                mActivityContainerFragment.getHandler().postDelayed(mOtherChatBlinker, CHAT_BLINK_INTERVAL);
            }

            startChatButtonBlinker(CHAT_BLINK_INTERVAL);
        }
    }

    public void stopChatButtonBlinker() {
        if (mChatButtonBlinker != null) {
            mActivityContainerFragment.getHandler().removeCallbacks(mChatButtonBlinker);
            mChatButtonBlinker = null;
            
            // Redraws the icon with blinkOn true so it is not left in whatever phase the last tick
            // drew.
            blinkChatIcon(true);
        }
    }
    
    public void stopControllerChatBlinker() {
        if (mControllerChatBlinker != null) {
            mActivityContainerFragment.getHandler().removeCallbacks(mControllerChatBlinker);
            mControllerChatBlinker = null;

            mActivityContainerFragment.getLargeChatButton().setVisibility(View.GONE);
            // Phase is turned off before blinkChat, so the menu button and icon are redrawn in the
            // off state; blinkChatIcon(true) then overrides the icon.
            mChatBlinkOn = false;
            
            blinkChat();
            blinkChatIcon(true);
        }
    }

    public void stopOtherChatsBlinker() {
        if (mOtherChatBlinker != null) {
            mActivityContainerFragment.getHandler().removeCallbacks(mOtherChatBlinker);
            mOtherChatBlinker = null;
        }
    }
    
    /**
     * Draws the phase, then inverts it. While the other-chat loop exists, each tick is counted;
     * for example, when the counter goes from 4 to 5 it reaches MAX_OTHER_CHAT_BLINKS, so
     * stopOtherChatsBlinker runs and the counter returns to 0.
     */
    private void blinkerTick() {
        blinkChat();

        mChatBlinkOn = !mChatBlinkOn;

        if (mOtherChatBlinker != null) {
            currentOtherChatBlinks++;
            if (currentOtherChatBlinks >= MAX_OTHER_CHAT_BLINKS) {
                stopOtherChatsBlinker();
                currentOtherChatBlinks = 0;
            }
        }
    }
    
    
    /**
     * Large chat button is drawn only while the controller loop exists; the menu button and the
     * chat icon always follow the phase.
     */
    private void blinkChat() {
        blinkMenuButton(mChatBlinkOn);
        blinkChatIcon(mChatBlinkOn);
        if (mControllerChatBlinker != null) {
            blinkLargeChatButton(mChatBlinkOn);
        }
    }

    private void blinkMenuButton(boolean blinkOn) {
        if (blinkOn) {
            mActivityContainerFragment.getMenuExtenderButton().setDrawable(R.drawable.open_menu_button_blink);
        } else {
            mActivityContainerFragment.getMenuExtenderButton().setDrawable(R.drawable.open_menu_button);
        }
    }

    private void blinkChatIcon(boolean blinkOn) {
        // Skipped when no menu fragment is set, when it is not resumed, or when the overlay menu
        // is hidden.
        if (mActivityMenuFragment != null && mActivityMenuFragment.isResumed() && mActivityContainerFragment.isOverlayMenuDisplayed()) {
            mActivityMenuFragment.setChatIconBlink(blinkOn);
        }
    }
    
    private void blinkLargeChatButton(boolean blinkOn) {
        if (blinkOn) {
            mActivityContainerFragment.getLargeChatButton().setBackgroundResource(R.drawable.large_chat_button_yellow);
        } else {
            mActivityContainerFragment.getLargeChatButton().setBackgroundResource(R.drawable.large_chat_button_grey);
        }
    }

    /**
     * Later start checks and ticks use the fragment set here.
     */
    public void setActivityMenuFragment(ActivityMenuFragment activityMenuFragment) {
        mActivityMenuFragment = activityMenuFragment;
    }

}

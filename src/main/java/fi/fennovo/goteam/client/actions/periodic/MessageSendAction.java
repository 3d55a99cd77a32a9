/*
 * Sends queued chat messages to the chat backend one at a time. Sends are started by a 10-second
 * timer inherited from PeriodicAction and by MessageSentEvent deliveries. Each attempt peeks at
 * the head of the shared send queue in the activity's chat data and marks a request as running, so
 * neither a timer tick nor a new event can start a second send. The message is removed only when
 * the backend reports success; on failure it stays queued for the next tick.
 */
package fi.fennovo.goteam.client.actions.periodic;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.MessageSentEvent;
import fi.fennovo.goteam.client.events.UpdateChatEvent;
import fi.fennovo.goteam.client.models.backend.messaging.ChatTimestamp;
import fi.fennovo.goteam.client.models.backend.messaging.Message;
import fi.fennovo.goteam.client.network.NetworkCallback;

public class MessageSendAction extends PeriodicAction {
    // Send period for queued chat messages
    static final int PERIOD = 10000;

    public MessageSendAction() {
        // true is passed as listenToEvents so that onEvent below can receive MessageSentEvent.
        super(true);
        setPeriod(PERIOD);
    }

    @Override
    protected void onTrigger() {
        tryToSendMessage();
    }

    private void tryToSendMessage() {
        if (!isRequestRunning()) {
            // peek leaves the message at the head, so a message whose send fails is retried before
            // any newer one.
            Message messageToSend = mActivityData.getChatData().getMessagesSendQueue().peek();
            if(messageToSend != null) {
                setIsRequestRunning(true);
                mChatBackend.sendMessage(messageToSend, new NetworkCallback<ChatTimestamp>() {
                    @Override
                    public void call(ChatTimestamp timestamp) {
                        setIsRequestRunning(false);
                        // A response that arrives after the action was disabled is ignored, and
                        // the message stays queued.
                        if(isEnabled()) {
                            if (hasError()) {
                                Log.e("GoTeam", String.format("Error sending chat message: %d. Queue size: %d", getError().getHttpStatusCode(), mActivityData.getChatData().getMessagesSendQueue().size()));
                            } else {
                                // Only the latest timestamp of the message's own chat type is
                                // updated, from the timestamp the backend returned.
                                switch (messageToSend.getChatType())
                                {
                                    case CONTROLLER:
                                        mActivityData.getChatData().setLatestControllerChatTimestamp(timestamp.getTimestamp());
                                        break;
                                    case CLAN:
                                        mActivityData.getChatData().setLatestClanChatTimestamp(timestamp.getTimestamp());
                                        break;
                                    case ACTIVITY:
                                        mActivityData.getChatData().setLatestActivityChatTimestamp(timestamp.getTimestamp());
                                        break;
                                }
                                EventBus.getDefault().post(new UpdateChatEvent(messageToSend.getChatType()));
                                // The message leaves the queue only after a success, so the next
                                // tick or event moves on to the following one.
                                mActivityData.getChatData().getMessagesSendQueue().remove(messageToSend);

                            }
                        }
                    }
                });
            }
        }
    }

    public void onEvent(MessageSentEvent event) {
        // The new message is queued first and a send is tried at once instead of waiting up to a
        // full period; if a request is already running, it waits in the queue.
        mActivityData.getChatData().getMessagesSendQueue().add(event.getObject());
        tryToSendMessage();
    }


}

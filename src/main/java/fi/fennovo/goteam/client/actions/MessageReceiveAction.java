/*
 * Keeps the controller, clan and activity chat threads in the chat data up to date. On a status
 * update, each chat type whose server timestamp is newer than the stored one has its timestamp
 * stored and its thread requested. An UpdateChatEvent requests the thread of the type it carries
 * directly. The response callback stores the thread for its type and posts the matching
 * new-messages event for listeners.
 */
package fi.fennovo.goteam.client.actions;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.NewActivityChatMessagesEvent;
import fi.fennovo.goteam.client.events.NewClanChatMessagesEvent;
import fi.fennovo.goteam.client.events.NewControllerChatMessagesEvent;
import fi.fennovo.goteam.client.events.StatusUpdateEvent;
import fi.fennovo.goteam.client.events.UpdateChatEvent;
import fi.fennovo.goteam.client.models.backend.messaging.Message;
import fi.fennovo.goteam.client.models.backend.messaging.MessageThread;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;
import fi.fennovo.goteam.client.network.NetworkCallback;

public class MessageReceiveAction extends Action {

    public void onEvent(StatusUpdateEvent event) {
        StatusUpdateResponse response = event.getObject();
        // Nothing is checked while outgoing messages are queued. The stored timestamps stay
        // unchanged, so the same comparisons run again on a later status update once the queue is
        // empty.
        if (mActivityData.getChatData().getMessagesSendQueue().size() == 0) {
            if (response.getLatestControllerChatTimestamp() > mActivityData.getChatData().getLatestControllerChatTimestamp()) {
                // The timestamp is stored before the request is made, so a failed request is not
                // repeated by later status updates until the server timestamp moves again.
                mActivityData.getChatData().setLatestControllerChatTimestamp(response.getLatestControllerChatTimestamp());
                getMessageThread(Message.ChatType.CONTROLLER);
            }
            if (response.getLatestClanChatTimestamp() > mActivityData.getChatData().getLatestClanChatTimestamp()) {
                mActivityData.getChatData().setLatestClanChatTimestamp(response.getLatestClanChatTimestamp());
                getMessageThread(Message.ChatType.CLAN);
            }
            if (response.getLatestActivityChatTimestamp() > mActivityData.getChatData().getLatestActivityChatTimestamp()) {
                mActivityData.getChatData().setLatestActivityChatTimestamp(response.getLatestActivityChatTimestamp());
                getMessageThread(Message.ChatType.ACTIVITY);
            }
        }
    }

    public void onEvent(UpdateChatEvent event) {
        // Requests the thread whatever the send queue or timestamps hold.
        getMessageThread(event.getObject());
    }

    private void getMessageThread(final Message.ChatType chatType) {
        mChatBackend.getMessageThreadForType(chatType, new NetworkCallback<MessageThread>() {
            @Override
            public void call(MessageThread messageThread) {
                // Responses that arrive after the action was disabled are dropped.
                if (!isEnabled()) {
                    return;
                }

                // On error only the status code is logged; the stored thread stays as it was and
                // no event is posted.
                if (hasError()) {
                    Log.e("GoTeam", String.format("Error getting chat messages: %d", getError().getHttpStatusCode()));
                    return;
                }

                // Each chat type writes only its own thread and posts only its own event.
                switch (chatType) {
                    case CONTROLLER:
                        mActivityData.getChatData().setControllerChatMessageThread(messageThread);
                        EventBus.getDefault().post(new NewControllerChatMessagesEvent());
                        break;
                    case CLAN:
                        mActivityData.getChatData().setClanChatMessageThread(messageThread);
                        EventBus.getDefault().post(new NewClanChatMessagesEvent());
                        break;
                    case ACTIVITY:
                        mActivityData.getChatData().setActivityChatMessageThread(messageThread);
                        EventBus.getDefault().post(new NewActivityChatMessagesEvent());
                        break;
                }
            }
        });
    }
}

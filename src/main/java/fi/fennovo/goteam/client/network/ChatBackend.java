/*
 * Declares the chat operations a backend provides: fetching the message thread for a chat type and
 * sending a message. Both report through a NetworkCallback. The URL, the model and the activity
 * data are settable state.
 */
package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.models.backend.messaging.Message;
import fi.fennovo.goteam.client.models.backend.messaging.MessageThread;
import fi.fennovo.goteam.client.models.runtime.ActivityData;

public interface ChatBackend<T> {
	T getModel();
	void setModel(T model);

	public void setUrl(String url);
	public void cancelAllRunningOperations();
	public void getMessageThreadForType(Message.ChatType type,
										NetworkCallback<MessageThread> callback);
	public void sendMessage(Message message, final NetworkCallback<Object> callback);

	public ActivityData getActivityData();
	public void setActivityData(ActivityData data);

}

/*
 * Fragment showing a chat thread from the shared ActivityData. onCreateView builds the tabs from
 * the enable flags, onResume registers for bus events and picks the chat, and showChat stores the
 * choice in ChatData and calls refresh. refresh renders the thread and queued own messages as one
 * text, scrolls to the end and records the read time, posting a read event. New-message events
 * queue refresh on the handler, and sending posts a MessageSentEvent and refreshes at once.
 */
package fi.fennovo.goteam.client.fragments.activity.overlay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.events.ControllerChatMessageReadEvent;
import fi.fennovo.goteam.client.events.MessageSentEvent;
import fi.fennovo.goteam.client.events.NewActivityChatMessagesEvent;
import fi.fennovo.goteam.client.events.NewClanChatMessagesEvent;
import fi.fennovo.goteam.client.events.NewControllerChatMessagesEvent;
import fi.fennovo.goteam.client.events.OtherChatMessageReadEvent;
import fi.fennovo.goteam.client.models.backend.messaging.Message;
import fi.fennovo.goteam.client.models.backend.messaging.MessageThread;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ChatData;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Overlay page showing one chat thread (controller, clan or activity) with a tab per enabled chat
 * and a row to write and send a message. Showing a thread marks its newest message as read.
 */
public class ChatOverlay extends Fragment {

    /**
     * Must be set before onCreateView and onResume; both use it without a null check.
     */
    private ActivityData mActivityData = null;
    /**
     * The enable flags are read only in onCreateView, so changing them later takes effect only
     * when the view is created again.
     */
    private boolean mControllerChatEnabled = true;
    private boolean mClanChatEnabled = true;
    private boolean mActivityChatEnabled = true;

    /**
     * Holds only enabled tabs; EnumMap iterates in the enum's declaration order, which decides the
     * fallback chat in onResume.
     */
    private final Map<Message.ChatType, View> mTabs = new EnumMap<Message.ChatType, View>(Message.ChatType.class);
    /**
     * Main-looper handler that runs mRefresh after the current event dispatch; onPause removes
     * pending runs.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mMessages;
    private ScrollView mScroll;
    private EditText mInput;
    private DateFormat mTimeFormat;

    /**
     * Event-driven refreshes run after the current event dispatch, so the read event that stops a
     * blinker always comes after the container fragment has started it for the same new messages.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public void setActivityData(ActivityData data) {
        mActivityData = data;
    }

    public void setControllerChatEnabled(boolean enabled) {
        mControllerChatEnabled = enabled;
    }

    public void setClanChatEnabled(boolean enabled) {
        mClanChatEnabled = enabled;
    }

    public void setActivityChatEnabled(boolean enabled) {
        mActivityChatEnabled = enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.overlay_chat, container, false);
        mMessages = (TextView) view.findViewById(R.id.overlay_chat_messages);
        mScroll = (ScrollView) view.findViewById(R.id.overlay_chat_scroll);
        mInput = (EditText) view.findViewById(R.id.overlay_chat_input);
        // Formats message times with the user's 12- or 24-hour setting.
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        // The clan check runs once here, so a clan gained later shows its tab only after the view
        // is created again.
        setupTab(view, R.id.overlay_chat_controller, Message.ChatType.CONTROLLER, mControllerChatEnabled);
        // A clan chat needs a clan to talk in
        setupTab(view, R.id.overlay_chat_clan, Message.ChatType.CLAN,
                mClanChatEnabled && mActivityData.getClan() != null);
        setupTab(view, R.id.overlay_chat_activity, Message.ChatType.ACTIVITY, mActivityChatEnabled);

        view.findViewById(R.id.overlay_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    private void setupTab(View root, int id, final Message.ChatType type, boolean enabled) {
        View tab = root.findViewById(id);
        // Disabled tabs are hidden with GONE and left out of mTabs, so they can be neither chosen
        // nor the fallback.
        tab.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            mTabs.put(type, tab);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChat(type);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the false call in onPause, so event handling spans only the resumed period.
        Helpers.registerEvents(this, true);
        // Keeps the chosen chat if it is enabled here, else falls back to the first enabled one
        Message.ChatType type = mActivityData.getChatData().getChatType();
        if (!mTabs.containsKey(type)) {
            // Example: with only the activity tab enabled and CONTROLLER stored, ACTIVITY is
            // shown; with no tab enabled the type becomes null, input is disabled and refresh
            // leaves the text untouched.
            type = mTabs.isEmpty() ? null : mTabs.keySet().iterator().next();
        }
        showChat(type);
    }

    @Override
    public void onPause() {
        Helpers.registerEvents(this, false);
        // Drops a queued refresh so it cannot mark messages read while the page is not shown.
        mHandler.removeCallbacks(mRefresh);
        super.onPause();
    }

    private void showChat(Message.ChatType type) {
        // Stored in ChatData, so the choice outlives the fragment and is reused in onResume.
        mActivityData.getChatData().setChatType(type);
        // The tab of the shown chat is disabled, like the page buttons of the overlay menu
        for (Map.Entry<Message.ChatType, View> tab : mTabs.entrySet()) {
            tab.getValue().setEnabled(tab.getKey() != type);
        }
        // With no chat there is nowhere to send; sendMessage checks for null as well.
        mInput.setEnabled(type != null);
        refresh();
    }

    private MessageThread threadFor(Message.ChatType type) {
        ChatData chat = mActivityData.getChatData();
        switch (type) {
            case CLAN:
                return chat.getClanChatMessageThread();
            case ACTIVITY:
                return chat.getActivityChatMessageThread();
            // Also covers CONTROLLER; type must not be null here, which refresh ensures before
            // calling.
            default:
                return chat.getControllerChatMessageThread();
        }
    }

    /**
     * Shows the thread of the chosen chat, followed by own messages still waiting to be sent, and
     * records the newest message as read.
     */
    private void refresh() {
        ChatData chat = mActivityData.getChatData();
        Message.ChatType type = chat.getChatType();
        // mMessages is null until onCreateView, so an earlier refresh does nothing.
        if (type == null || mMessages == null) {
            return;
        }
        List<Message> messages = threadFor(type).getMessages();
        StringBuilder text = new StringBuilder();
        for (Message message : messages) {
            appendMessage(text, mTimeFormat.format(new Date(message.getCreateTime())),
                    message.getSenderName(), message.getMessage());
        }
        // Queued messages have no create time yet, so they show "..." and the team name; only
        // those of the shown chat are listed.
        for (Message message : chat.getMessagesSendQueue()) {
            if (message.getChatType() == type) {
                appendMessage(text, "...", mActivityData.getTeamName(), message.getMessage());
            }
        }
        if (text.length() > 0) {
            mMessages.setText(text);
        } else {
            mMessages.setText(R.string.overlay_chat_no_messages);
        }
        // Posted so the scroll runs after the new text is laid out; scrolling now would use the
        // old height.
        mScroll.post(new Runnable() {
            @Override
            public void run() {
                mScroll.fullScroll(View.FOCUS_DOWN);
            }
        });

        // Only the thread's newest message sets the read time, never the queue; an empty thread
        // posts no read event.
        if (!messages.isEmpty()) {
            markRead(chat, type, messages.get(messages.size() - 1).getCreateTime());
        }
    }

    private static void appendMessage(StringBuilder text, String time, String sender, String message) {
        // Example: ("12:05", "Red", "hi") after existing text appends a newline and "12:05 Red:
        // hi"; a null sender gives "12:05 hi".
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(time).append(' ');
        if (sender != null) {
            text.append(sender).append(": ");
        }
        text.append(message != null ? message : "");
    }

    private void markRead(ChatData chat, Message.ChatType type, long newestTime) {
        // Each chat keeps its own read time; clan and activity share OtherChatMessageReadEvent,
        // while the controller chat has its own event.
        switch (type) {
            case CONTROLLER:
                chat.setLatestControllerChatReadTimestamp(newestTime);
                EventBus.getDefault().post(new ControllerChatMessageReadEvent());
                break;
            case CLAN:
                chat.setLatestClanChatReadTimestamp(newestTime);
                EventBus.getDefault().post(new OtherChatMessageReadEvent());
                break;
            case ACTIVITY:
                chat.setLatestActivityChatReadTimestamp(newestTime);
                EventBus.getDefault().post(new OtherChatMessageReadEvent());
                break;
        }
    }

    private void sendMessage() {
        String text = mInput.getText().toString().trim();
        Message.ChatType type = mActivityData.getChatData().getChatType();
        // Blank input or no chosen chat sends nothing and keeps the typed text.
        if (text.length() == 0 || type == null) {
            return;
        }
        // MessageSendAction queues the message and sends it
        EventBus.getDefault().post(new MessageSentEvent(new Message(type, text)));
        // refresh lists the message from the send queue once it has been queued there.
        mInput.setText("");
        refresh();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(NewControllerChatMessagesEvent event) {
        // All three handlers queue the same refresh; each post adds another run, so two events in
        // one dispatch render twice.
        mHandler.post(mRefresh);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(NewClanChatMessagesEvent event) {
        mHandler.post(mRefresh);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(NewActivityChatMessagesEvent event) {
        mHandler.post(mRefresh);
    }
}

/*
 * An overlay menu for a running activity: a row of buttons opens one sub-page at a time (info,
 * chat, settings or exit) in a child container, beside labels for distance, rank and team name.
 * onCreateView wires the buttons and labels from the activity template. onResume registers the
 * fragment with the host's blinker and opens the page chosen through withPage, if any. Every page
 * request goes through showPage(Page), which marks the active button, builds the page by
 * reflection, configures it and swaps it into the container. The rank and distance setters post
 * their label changes to the host handler rather than touching the views on the caller's thread.
 */
package fi.fennovo.goteam.client.fragments.activity.overlay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.fragments.SettingsFragment;
import fi.fennovo.goteam.client.fragments.activity.ActivityContainerFragment;
import fi.fennovo.goteam.client.fragments.activity.ActivityViewFragment;
import fi.fennovo.goteam.client.models.backend.messaging.Message;
import fi.fennovo.goteam.client.models.runtime.view.ViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.utilities.LocalizedFormatter;
import fi.fennovo.goteam.client.views.GraphicImage;

public class ActivityMenuFragment extends ActivityViewFragment<ViewModel> {

    /**
     * The sub-pages the menu can open; each one has a button in setActiveButton and a case in
     * showPage(Page).
     */
    public enum Page {
        CHAT, SETTINGS, EXIT, INFO,
    }

    /**
     * Becomes true once the first page has been added to the container; from then on pages replace
     * it.
     */
    private boolean mAdded = false;
    /**
     * Page to open on resume. Only withPage sets it, and it is never cleared, so each resume
     * reopens the same page.
     */
    private Page mShowPage = null;
    private ImageButton mDismissButton = null;
    private GraphicImage mInfoButton = null;
    private GraphicImage mChatButton = null;
    private GraphicImage mSettingsButton = null;
    private GraphicImage mExitButton = null;
    private TextView mDistanceLabel = null;
    private TextView mRankLabel = null;

    /**
     * Builds a menu that opens the given page when onResume runs, instead of starting with an
     * empty container.
     */
    public static ActivityMenuFragment withPage(Page page) {
        ActivityMenuFragment fragment = new ActivityMenuFragment();
        fragment.mShowPage = page;
        return fragment;
    }

    @Override
    public ViewManager.ViewId getViewId() {
        return ViewManager.ViewId.NONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setup calls fill the button and label fields that setActiveButton and the setters
        // use. onResume runs after this, so the fields are set before any page opens.
        View root = inflater.inflate(R.layout.over_menu_root, container, false);

        setupInfoButton(root);
        setupExitButton(root);
        setupSettingsButton(root);
        setupChatButton(root);
        setupDismissButton(root);
        setupTextViews(root);
        setup(root);

        return root;
    }

    private void setupExitButton(View root) {
        mExitButton = (GraphicImage)root.findViewById(R.id.over_menu_exit);
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(Page.EXIT);
            }
        });
    }

    private void setupSettingsButton(View root) {
        mSettingsButton = (GraphicImage)root.findViewById(R.id.over_menu_settings);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(Page.SETTINGS);
            }
        });
    }

    /**
     * The button is disabled only when no channel at all is left. Example: controller chat
     * disabled, clan chat enabled but zero clans, and activity chat disabled gives a disabled
     * button. In that case no click listener is attached.
     */
    private void setupChatButton(View root) {
        mChatButton = (GraphicImage)root.findViewById(R.id.over_menu_chat);

        /* Disable the button when no chat channel is available */
        if (getActivity_().getTemplate().getDisableControllerChat() &&
                (getActivity_().getTemplate().getDisableClanChat() ||
                        getActivity_().getTemplate().getClans().size() == 0) &&
                getActivity_().getTemplate().getDisableActivityChat()) {
            mChatButton.setEnabled(false);
            mChatButton.setImageResource(R.drawable.chat_button_disabled);
        } else {
            mChatButton.setEnabled(true);
            mChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(Page.CHAT);
                }
            });
        }
    }

    private void setupInfoButton(View root) {
        mInfoButton = (GraphicImage)root.findViewById(R.id.over_menu_info);
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(Page.INFO);
            }
        });
    }

    private void setupDismissButton(View root) {
        // Closing is delegated to the parent fragment, which this cast requires to be an
        // ActivityContainerFragment.
        mDismissButton = (ImageButton)root.findViewById(R.id.over_menu_dismiss);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityContainerFragment)getParentFragment()).closeOverlayMenu();
            }
        });
    }

    /**
     * A hide flag sets both the icon and the label to GONE, so the hidden row takes no space in
     * the layout.
     */
    private void setupTextViews(View root) {
        mDistanceLabel = (TextView)root.findViewById(R.id.over_menu_distance);
        if (getActivity_().getTemplate().getHideDistance()) {
            root.findViewById(R.id.over_menu_distance_icon).setVisibility(View.GONE);
            mDistanceLabel.setVisibility(View.GONE);
        }
        mRankLabel = (TextView)root.findViewById(R.id.over_menu_ranking);
        if (getActivity_().getTemplate().getHideRanking()) {
            root.findViewById(R.id.over_menu_ranking_icon).setVisibility(View.GONE);
            mRankLabel.setVisibility(View.GONE);
        }
        TextView teamName = (TextView) root.findViewById(R.id.over_menu_team_name);
        teamName.setText(getActivityData().getTeamName());
    }

    void setup(View root) {
        // Returning true consumes every touch on the menu's root, so touches on the overlay never
        // reach the views beneath it.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;/* Do not propagate */
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, so the blinker always holds the current menu instance.
        getHostFragment().getBlinker().setActivityMenuFragment(this);

        if (mShowPage != null) {
            showPage(mShowPage);
        }
    }

    /**
     * Button state is updated before the page is built. For CHAT, the blinker is stopped and a
     * null chat type defaults to CONTROLLER. Each enable flag is the negation of the template's
     * matching disable flag. SETTINGS pages are switched out of standalone mode before being
     * shown.
     */
    public void showPage(Page page) {
        setActiveButton(page);
        switch (page) {
            case CHAT:
                getHostFragment().getBlinker().stopChatButtonBlinker();
                ChatOverlay chat = createPage(ChatOverlay.class);
                /* If we have no specific chat type selected, default to controller */
                if (getActivityData().getChatData().getChatType() == null) {
                    getActivityData().getChatData().setChatType(Message.ChatType.CONTROLLER);
                }
                chat.setActivityData(getActivityData());
                chat.setControllerChatEnabled(!getActivity_().getTemplate().getDisableControllerChat());
                chat.setClanChatEnabled(!getActivity_().getTemplate().getDisableClanChat());
                chat.setActivityChatEnabled(!getActivity_().getTemplate().getDisableActivityChat());
                showPage(chat);
                break;
            case EXIT:
                showPage(createPage(ExitOverlay.class));
                break;
            case SETTINGS:
                SettingsFragment settingsFragment = createPage(SettingsFragment.class);
                if (settingsFragment != null) settingsFragment.setShowStandalone(false);
                showPage(settingsFragment);
                break;
            case INFO:
                InfoOverlay info = createPage(InfoOverlay.class);
                info.setActivityData(getActivityData());
                info.setActivityName(getActivity_().getName());
                showPage(info);
                break;
            default:
                break;
        }
    }

    /**
     * Calls the class's public no-argument constructor by reflection. On an instantiation or
     * access failure it logs under the "GoTeam" tag and returns null.
     */
    private <T extends Fragment> T createPage(Class<? extends T> clazz)
    {
        try
        {
            return clazz.newInstance();
        }
        catch(java.lang.InstantiationException e)
        {
            Log.e("GoTeam", "Fragment instantiation failed.", e);
        }
        catch(IllegalAccessException e)
        {
            Log.e("GoTeam", "Fragment instantiation failed.", e);
        }
        return null;
    }

    /**
     * The first page is added to the empty container and every later page replaces it, so only one
     * page is ever shown. The mAdded flag and the container's current fragment decide which call this is.
     */
    private <T extends Fragment> T showPage(T view) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (!mAdded && fm.findFragmentById(R.id.over_menu_container) == null) {
            transaction.add(R.id.over_menu_container, view);
            mAdded = true;
        } else {
            transaction.replace(R.id.over_menu_container, view);
        }
        // commit only schedules the transaction, so the page attaches to the container later on
        // the main thread. The returned view is the same instance that was passed in.
        transaction.commit();
        return view;
    }

    /**
     * Disables only the button of the page now open, so pressing it again cannot rebuild that
     * page. Example: INFO disables the info button and enables chat, settings and exit.
     */
    private void setActiveButton(Page button) {
        mInfoButton.setEnabled(button != Page.INFO);
        mChatButton.setEnabled(button != Page.CHAT);
        mSettingsButton.setEnabled(button != Page.SETTINGS);
        mExitButton.setEnabled(button != Page.EXIT);
    }

    public void setRankText(final String text) {
        getHostFragment().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null rank shows the placeholder "---" instead of an empty label.
                if (text == null)
                    mRankLabel.setText("---");
                else
                    mRankLabel.setText(text);
            }});
    }

    public void setDistanceText(final float distance) {
        getHostFragment().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Formats the distance with the SHORT style of LocalizedFormatter.
                mDistanceLabel.setText(LocalizedFormatter.localized(distance, LocalizedFormatter.FormatType.SHORT));
            }});
    }

    /**
     * true shows the normal chat image and false the pressed image, so alternating calls make the
     * icon blink. Unlike the label setters, this changes the view directly instead of posting to
     * the handler.
     */
    public void setChatIconBlink(boolean blinkOn) {
        if (blinkOn) {
            mChatButton.setImageResource(R.drawable.chat_button);
        } else {
            mChatButton.setImageResource(R.drawable.chat_button_pressed);
        }
    }

    /**
     * Returns the chat button view assigned in setupChatButton; it is null before onCreateView has
     * run.
     */
    public GraphicImage getChatButton() {
        return mChatButton;
    }
}

/*
 * Starts a downloaded activity through a chain of optional dialogs and then shows it. A descriptor
 * is wrapped in an ActionTrack built from the host's services. A preloaded activity may first show
 * a key-usage dialog. A team name is then generated or asked for, and a clan is set automatically
 * or chosen and confirmed. Finally the fragment stack is popped back to the main menu and an
 * ActivityContainerOverlay is pushed holding the track. The same ActionTrack is passed through
 * every callback, so each dialog step changes it before the next step reads it.
 */
package fi.fennovo.goteam.client.fragments;

import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.AskNameDialog;
import fi.fennovo.goteam.client.dialogs.SelectClanDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.dialogs.UsingKeysDialog;
import fi.fennovo.goteam.client.fragments.activity.ActivityContainerOverlay;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.themes.ThemeMix;
import fi.fennovo.goteam.client.utilities.Promise;

import java.util.Random;

/*
 * Abstract base class for fragments that start an activity.
 */
public abstract class ActivityStartingFragment extends BaseFragment {

    protected void startDownloadedActivity(ActivityDescriptor activity) {
        final ActionTrack track = new ActionTrack(
                getServices().getLocationManager(),
                getServices().getKeyBackend(),
                getServices().getKeyManager(),
                getServices().getFileManager(),
                getServices().getThemeManager(),
                getServices().getVideoManager(),
                getServices().getMasterManager(),
                getServices().getChatBackend(),
                getHostActivity());
        // The track must load the descriptor first, because the overload below reads everything
        // through actionTrack.getDescriptor().
        track.loadActivity(activity);
        startDownloadedActivity(track);
    }

    protected void startDownloadedActivity(final ActionTrack actionTrack) {
        ActivityDescriptor activity = actionTrack.getDescriptor();
        if (activity.getActivityStatus() == ActivityData.ActivityStatus.Preloaded) {
            // The callback continues the flow once the user has gone through the key dialog; a
            // null dialog means none is needed, so the flow continues at once.
            UsingKeysDialog dialog = UsingKeysDialog.usingKeysDialog(activity, getServices().getKeyManager(), new CallbackBlock.P0() {
                @Override
                public void call() {
                    startActivity(actionTrack);
                }
            });
            if(dialog == null)
                startActivity(actionTrack);
            else
                getHostActivity().pushDialog(dialog);
        } else {
            startActivity(actionTrack);
        }
    }

    private void startActivity(final ActionTrack actionTrack) {
        String teamName = actionTrack.getDescriptor().getTeamName();
        // A null name and an empty name both count as missing.
        boolean needsName = teamName == null || teamName.length() == 0;
        boolean needsClan = actionTrack.getDescriptor().getClan() == null;

        // Key data and GPS setup are applied before any name or clan dialog is shown.
        actionTrack.setKeyData();
        actionTrack.disableGpsIfNoGpsActivity();

        // Incognito activities never ask for a name; "User" is joined with the absolute value of a
        // random int, so nextInt() returning -42 gives "User42".
        if (needsName && actionTrack.getDescriptor().getActivity().getIncognito()) {
            actionTrack.setTeamName("User" + Math.abs(new Random().nextInt()));
            // Clan rule, repeated in the name callback: with no clans the activity starts
            // directly, with exactly one it is picked automatically, and with more the user
            // chooses.
            if (actionTrack.getActivity().getTemplate().getClans() == null
                    || actionTrack.getActivity().getTemplate().getClans().size() == 0) {
                showActivityFragment(actionTrack);
            } else if (actionTrack.getActivity().getTemplate().getClans().size() == 1) {
                actionTrack.setClan(actionTrack.getActivity().getTemplate().getClans().get(0));
                showActivityFragment(actionTrack);
            } else {
                getHostActivity().pushDialog(setupSelectClanDialog(actionTrack));
            }
        } else if (needsName) {
            final AskNameDialog askNameDialog = new AskNameDialog();
            askNameDialog.setTheme(ThemeMix.themeForActivity(actionTrack.getDescriptor(), getServices().getThemeManager(), getServices().getMasterManager()));
            // Runs only after the user enters a name; it returns the name so the promise chain can
            // pass it on.
            askNameDialog.getResultPromise().then(new Promise.Callback<String>() {
                @Override
                public Object run(String name) {
                    actionTrack.setTeamName(name);
                    if (actionTrack.getActivity().getTemplate().getClans() == null
                            || actionTrack.getActivity().getTemplate().getClans().size() == 0) {
                        showActivityFragment(actionTrack);
                    } else if (actionTrack.getActivity().getTemplate().getClans().size() == 1) {
                        actionTrack.setClan(actionTrack.getActivity().getTemplate().getClans().get(0));
                        showActivityFragment(actionTrack);
                    } else {
                        getHostActivity().pushDialog(setupSelectClanDialog(actionTrack));
                    }
                    return name;
                }
            });
            getHostActivity().pushDialog(askNameDialog);
        } else if (actionTrack.getActivity().getTemplate().getClans() != null && needsClan
                && actionTrack.getActivity().getTemplate().getClans().size() != 0) {
            // The picker appears only when a name already exists, no clan is set and the template
            // offers at least one clan; every other case starts the activity directly.
            getHostActivity().pushDialog(setupSelectClanDialog(actionTrack));
        } else {
            showActivityFragment(actionTrack);
        }
    }

    private void showActivityFragment(final ActionTrack actionTrack) {
        // The pops and the push below run with zero-length animations, so the intermediate
        // fragments are never visibly animated.
        BaseFragment.withoutAnimations(new Runnable() {
            @Override
            public void run() {
                // Popping back to the main menu first places the overlay directly above it,
                // whatever dialogs or fragments led here.
                getHostActivity().popFragmentsUntil(MainMenuFragment.class);
                ActivityContainerOverlay fragment = getHostActivity().pushFragment(ActivityContainerOverlay.class);
                fragment.setActionTrack(actionTrack);
            }
        });
    }

    private SelectClanDialog setupSelectClanDialog(final ActionTrack actionTrack) {
        final SelectClanDialog dialog = new SelectClanDialog();
        // The theme is kept in a local so that the confirmation button can reuse its main color.
        final ThemeMix themeMix = ThemeMix.themeForActivity(actionTrack.getDescriptor(), getServices().getThemeManager(), getServices().getMasterManager());
        dialog.setClans(actionTrack.getActivity().getTemplate().getClans());
        dialog.setTheme(themeMix);
        dialog.setClanSelectedCallback(new CallbackBlock<Clan>() {
            @Override
            public void call(final Clan clan) {
                // The picker is dismissed before confirmation, so a cancelled confirmation leaves
                // neither dialog open and no clan set.
                dialog.dismiss();
                getHostActivity().pushDialog(new SimpleDialog.Builder()
                        .title(R.string.clan_confirm_selection_title)
                        .text(R.string.clan_confirm_selection_text, clan.getName())
                        .okText(R.string.clan_confirm_selection_button)
                        .cancelText(R.string.general_cancel)
                        .cancellable(true)
                        .buttonColor(themeMix.getMainColor())
                        .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                            @Override
                            public void call(SimpleDialog dialog, Boolean result) {
                                // Only a true result stores the clan and opens the activity.
                                if (result) {
                                    actionTrack.setClan(clan);
                                    showActivityFragment(actionTrack);
                                }
                            }
                        })
                        .build());
            }
        });
        return dialog;
    }
}

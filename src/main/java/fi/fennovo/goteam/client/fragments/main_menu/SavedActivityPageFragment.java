/*
 * Shows the saved activities whose status matches one chosen status, as a searchable main-menu
 * page. fetchItems reads every saved activity descriptor on a background AsyncTask. A
 * then-callback keeps only those with the configured status and sorts them by lowercase name.
 * filterItems narrows that list by the text typed in the search header. setActivityStatus must be
 * called before onCreateView, which throws otherwise. A tap loads the item's image and opens a
 * DescriptionFragment in saved-activity mode; a long press asks for confirmation, deletes the
 * activity and reloads the page.
 */
package fi.fennovo.goteam.client.fragments.main_menu;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.fragments.DescriptionFragment;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.DefaultImages;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.fennovo.goteam.client.views.MainMenuSearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SavedActivityPageFragment extends MainMenuPageFragment<ActivityDescriptor> {

    /**
     * Status that fetchItems keeps; it is compared with ==, so only the identical enum constant
     * matches. It must be non-null by the time onCreateView runs.
     */
    private ActivityData.ActivityStatus activityStatus;

    public void setActivityStatus(ActivityData.ActivityStatus as) {
        this.activityStatus = as;
    }

    @Override
    protected View headerView(LayoutInflater inflater) {
        MainMenuSearchView searchView = new MainMenuSearchView(getMainMenu().getActivity());
        searchView.setSelectStateEnabled(false);
        searchView.setSelectorTitle(getMainMenu().getString(R.string.select_server_heading));
        searchView.setTextChangedListener(new CallbackBlock<String>() {
            @Override
            public void call(String value) {
                setFilter(value);
            }
        });
        return searchView;
    }

    @Override
    protected boolean showHeaderView() {
        // The search header appears only when more than ten items exist: with exactly 10 it stays
        // hidden, with 11 it shows.
        return getTotalItemCount() > 10;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fails early because fetchItems filters on this field and a null status would match
        // nothing.
        if(activityStatus == null) {
            throw new IllegalStateException("must set activityStatus before onCreateView");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected Promise fetchItems() {
        final Promise.Deferred deferred = Promise.defer();
        final IFileManager fileManager = getServices().getFileManager();
        // The loading itself ignores the status passed to execute; filtering by status happens
        // afterwards in the then-callback, which reads the field at that time.
        new AsyncTask<ActivityData.ActivityStatus, Void, List<ActivityDescriptor>>() {

            @Override
            protected List<ActivityDescriptor> doInBackground(ActivityData.ActivityStatus... params) {
                // The file read runs off the UI thread, and onPostExecute resolves the deferred
                // back on the UI thread.
                return ActionTrack.savedActivities(fileManager);
            }

            @Override
            protected void onPostExecute(List<ActivityDescriptor> list) {
                super.onPostExecute(list);
                deferred.resolve(list);
            }
        }.execute(activityStatus);

        return deferred.promise
                .then(new Promise.Callback<List<ActivityDescriptor>>() {

                    @Override
                    public Object run(List<ActivityDescriptor> parameter) {
                        List<ActivityDescriptor> filtered = new ArrayList<>();
                        for (ActivityDescriptor ad : parameter) {
                            if (ad.getActivityStatus() == activityStatus) {
                                filtered.add(ad);
                            }
                        }
                        // The sort ignores case, so "beta" and "Alpha" compare as "beta" and
                        // "alpha", and "Alpha" comes first.
                        Collections.sort(filtered, new Comparator<ActivityDescriptor>() {
                            @Override
                            public int compare(ActivityDescriptor lhs, ActivityDescriptor rhs) {
                                return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                            }
                        });
                        return filtered;
                    }
                });
    }

    @Override
    protected List<ActivityDescriptor> filterItems(List<ActivityDescriptor> items, String filter) {
        // The match is a case-insensitive substring test: the filter "run" keeps "Morning Run".
        // Descriptors with a null name are skipped. An empty filter keeps every named item,
        // because contains("") is true.
        List<ActivityDescriptor> result = new ArrayList<>();
        for(ActivityDescriptor item : items) {
            if(item.getName() == null) {
                continue;
            }
            String name = item.getName().toLowerCase();
            if(name.contains(filter.toLowerCase())) {
                result.add(item);
            }
        }
        return result;
    }


    @Override
    protected Promise imageDataForItem(ActivityDescriptor item) {
        // There are three outcomes, and each resolves at once. If a picture id is set and its file
        // loads, the result is the stored bytes. If the id is set but loadBinary returns null, the
        // result is null. If there is no id, the result is a default image picked from
        // getIndexOfItem. The file read happens synchronously on the calling thread.
        final Promise promise;
        if(item.getActivity().getDescriptionPictureId() != null) {
            IFileManager fm = getServices().getFileManager();
            FileHandle f = fm.dataFileForActivity(
                    item.getActivity().getDescriptionPictureId(),
                    item.getId());
            BinData data = f.loadBinary();
            if(data != null) {
                promise = Promise.resolve(data.getData());
            } else {
                promise = Promise.resolve(null);
            }
        } else {
            // The default image depends on the position getIndexOfItem reports for the item, not
            // on the activity itself.
            promise = Promise.resolve(DefaultImages.defaultImageDataForActivity(getActivity(),
                    getIndexOfItem(item)));
        }
        return promise;
    }

    @Override
    protected String textForItem(ActivityDescriptor item) {
        return item.getName();
    }

    @Override
    protected void itemSelected(final ActivityDescriptor descriptor) {
        // The description page is pushed only after the image promise resolves, and it gets
        // whatever data that promise yields, including null.
        imageDataForItem(descriptor).then(new Promise.Callback<byte[]>() {
            @Override
            public Object run(byte[] parameter) {
                DescriptionFragment fragment = getHostActivity().pushFragment(DescriptionFragment.class);
                fragment.setDescriptive(descriptor);
                fragment.setKeyRequirement(descriptor);
                fragment.setMode(DescriptionFragment.Mode.SAVED_ACTIVITY);
                fragment.setImageData(parameter);
                return null;
            }
        });
    }

    @Override
    protected boolean itemLongClicked(final ActivityDescriptor item) {
        // Returning true marks the long press as handled. Only a positive dialog response deletes
        // the activity by id and reloads the list.
        getHostActivity().pushDialog(new SimpleDialog.Builder()
                .title(R.string.my_activities_remove_title)
                .text(R.string.my_activities_remove_body, item.getName())
                .okText(R.string.my_activities_remove_confirm)
                .cancelText(R.string.general_cancel)
                .cancellable(true)
                .buttonColor(getTheme().getMainColor())
                .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                    @Override
                    public void call(SimpleDialog dialog, Boolean response) {
                        if (response) {
                            getServices().getFileManager().deleteActivity(item.getId());
                            reload();
                        }
                    }
                })
                .build());
        return true;
    }

    @Override
    protected boolean itemsEqual(ActivityDescriptor lhs, ActivityDescriptor rhs) {
        // Two descriptors count as the same item only when their own ids, their server ids and
        // their group ids all match.
        return lhs.getId() == rhs.getId() && lhs.getServer().getId() == rhs.getServer().getId() &&
                lhs.getGroup().getId() == rhs.getGroup().getId();
    }
}

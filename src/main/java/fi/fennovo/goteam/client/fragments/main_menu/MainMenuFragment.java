/*
 * Builds the main menu: a five-tab pager of page fragments, a themed header and background, and a
 * bottom bar of buttons taken from the theme. The theme comes from the cached master info and the
 * server group id stored in preferences, and reloadTheme rebuilds it and reapplies it to the
 * images, tab colors, bottom bar and every tracked page. The adapter records each instantiated
 * page in the pages map by position, so theme and text updates reach only pages that exist.
 * showActivity and showServerGroup hold a blocking progress dialog while promises load, then push
 * a description screen or show a no-connection dialog on failure.
 */
package fi.fennovo.goteam.client.fragments.main_menu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.FragmentWrapperDialog;
import fi.fennovo.goteam.client.dialogs.NoConnectionDialog;
import fi.fennovo.goteam.client.fragments.BaseFragment;
import fi.fennovo.goteam.client.fragments.DescriptionFragment;
import fi.fennovo.goteam.client.fragments.SettingsFragment;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.models.backend.theme.ThemeBarItem;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.themes.IThemeManager;
import fi.fennovo.goteam.client.themes.ThemeMix;
import fi.fennovo.goteam.client.utilities.DefaultImages;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.fennovo.goteam.client.views.PagerSlidingTabStrip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuFragment extends BaseFragment {
    private ViewPager pager;
    private PagerSlidingTabStrip pagerTabs;
    private ITheme theme;
    private View bottomBar;
    private LinearLayout bottomBarItemsContainer;
    /**
     * Null whenever no progress dialog is showing. This lets showProgressDialog and
     * hideProgressDialog use it as a flag.
     */
    private SweetAlertDialog progressDialog;
    /**
     * Keyed by pager position 0–4. Filled in instantiateItem and cleared in destroyItem, so it
     * holds only pages the adapter has attached, and loops over it skip pages not yet created.
     */
    private final Map<Integer, MainMenuPageFragment> pages = new HashMap<Integer, MainMenuPageFragment>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_main_menu, container, false);

        // Save theme object
        theme = createTheme();

        // Setup pager
        pager = (ViewPager)root.findViewById(R.id.main_menu_pager);
        // The child fragment manager nests the pages under this fragment, so they are saved and
        // restored with it.
        pager.setAdapter(new MenuPageAdapter(getChildFragmentManager()));
        pagerTabs = (PagerSlidingTabStrip)root.findViewById(R.id.main_menu_tabs);
        pagerTabs.setViewPager(pager);

        // Load bottom bar item containers
        bottomBarItemsContainer = (LinearLayout)root.findViewById(R.id.main_menu_bottom_bar_item_container);
        bottomBar = root.findViewById(R.id.main_menu_bottom_bar);

        // Setup visuals
        setupPager();
        // Header images and tab colors are not applied here. They come later in onResume through
        // reloadTheme, which needs getView() to be non-null.
        setupBottomBar();

        // Return
        return root;
    }

    @Override
    public void onResume() {
        // Rebuilding on every resume picks up whatever server group id is stored in preferences at
        // that moment.
        super.onResume();

        // Apply correct theme
        reloadTheme();
    }

    @Override
    protected void updateTexts(View root) {
        // Update adapter and tabs
        pager.getAdapter().notifyDataSetChanged();
        pagerTabs.notifyDataSetChanged();

        // Update subfragments
        for (MainMenuPageFragment page : this.pages.values()) {
            page.updateTexts();
        }
    }

    /**
     * Always returns true, so the back event is never passed on. The home tab closes the activity
     * and any other tab scrolls back to home.
     */
    @Override
    public boolean onBackEvent() {
        // Check currently showing fragment
        if (this.pager.getCurrentItem() == 0) {
            // Close on homescreen
            getActivity().finish();
        } else {
            // Go back to homescreen
            setPage(0);
        }

        // Signal handling
        return true;
    }

    /**
     * Looks up the stored server group id in the cached master info and lets ThemeMix build a
     * theme for that group from the theme and master managers.
     */
    private ITheme createTheme() {
        // Load theme from manager
        MasterInfo masterInfo = getServices().getMasterManager().getCachedMasterInfo();
        ServerGroup serverGroup = masterInfo.serverGroupById(Preferences.getSelectedServerGroupId());
        return ThemeMix.themeForServerGroup(
                serverGroup,
                getServices().getThemeManager(),
                getServices().getMasterManager());
    }

    public void reloadTheme() {
        // Replace saved theme
        this.theme = createTheme();

        // Setup visuals again
        setupTheme(getView());
    }

    /**
     * Each image URL is turned into a bitmap by the theme manager. setupBottomBar runs again here,
     * so its buttons are rebuilt from the new theme on every reload.
     */
    private void setupTheme(View root) {
        // Set background image
        IThemeManager tm = getServices().getThemeManager();
        ((ImageView)root.findViewById(R.id.main_menu_header_background)).setImageBitmap(
                tm.imageForUrl(theme.getHeaderBackgroundImageUrl()));
        ((ImageView)root.findViewById(R.id.main_menu_background)).setImageBitmap(
                tm.imageForUrl(theme.getBackgroundImageUrl()));
        ((ImageView)root.findViewById(R.id.main_menu_header_logo)).setImageBitmap(
                tm.imageForUrl(theme.getHeaderLogoUrl()));

        // Set tab colors
        setBackgroundColorForView(pagerTabs, theme.getMainColor());
        // Selected tab text and indicator use the theme's main color. Unselected text stays white
        // as set in setupPager.
        pagerTabs.setSelectedTextColor(parseColor(theme.getMainColor()));
        pagerTabs.setIndicatorColor(parseColor(theme.getMainColor()));

        // Setup bar items
        setupBottomBar();

        // Setup theme for all subfragments
        for (MainMenuPageFragment page : this.pages.values()) {
            page.setupTheme();
        }
    }

    private void setupPager() {
        // Set tab indicator sizes
        pagerTabs.setIndicatorHeight(8);
        pagerTabs.setUnderlineHeight(2);

        // Set tab text colors and custom font
        pagerTabs.setTextColor(Color.WHITE);
        pagerTabs.setTabSelectedBackgroundColor(Color.WHITE);
        pagerTabs.setTypeface(Helpers.getTAZTypeface(Typeface.NORMAL), Typeface.NORMAL);

        // Notify pages when they get selected
        pagerTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {}

                @Override
                public void onPageSelected(int i) {
                    if (pages.containsKey(i)) {
                        pages.get(i).onShow();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {}
            });
    }

    private void setupBottomBar() {
        // Save bar color with alpha
        final int barColor = 0xFFFFFF & parseColor(getTheme().getMainColor());
        setBackgroundColorForView(bottomBar, 0xCC000000 | barColor);

        // Iterate over each item and create a button for it
        bottomBarItemsContainer.removeAllViews();
        if (getTheme().getBarItems() == null) {
            // Invalid bar on current theme
            return;
        }
        for (ThemeBarItem item : getTheme().getBarItems()) {
            // Create layout params for the button
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Math.round(dpToPixels(40)),
                    Math.round(dpToPixels(40)));
            params.setMargins(0, 0, Math.round(dpToPixels(5)), 0);

            // Create button
            ImageButton item_image = new ImageButton(getActivity());
            setBackgroundColorForView(item_image, Color.TRANSPARENT);
            item_image.setLayoutParams(params);
            item_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item_image.setPadding(0, 0, 0, 0);

            // Setup item image and action
            if (item.getType() == ThemeBarItem.Type.WebLink) {
                // Captured as final so the click listener can use it after the loop moves on.
                final String url = item.getUrl();
                item_image.setImageResource(R.drawable.www);
                item_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW with the parsed URI lets the system choose the app that
                        // opens the link.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                    }
                });
            } else if (item.getType() == ThemeBarItem.Type.Settings) {
                item_image.setImageResource(R.drawable.settings);
                item_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Create a dialog containing settings
                        FragmentWrapperDialog<SettingsFragment> dialog = new FragmentWrapperDialog<SettingsFragment>();

                        // Create settings fragment and push it to dialog
                        SettingsFragment settingsFragment = new SettingsFragment();

                        // Set current theme
                        settingsFragment.setTheme(getTheme());

                        // Update texts whenever language changes
                        settingsFragment.setLanguageChangedCallback(new CallbackBlock.P0() {
                            @Override
                            public void call() {
                                // Language changes reported while this fragment is not resumed are
                                // ignored here.
                                if (isResumed()) {
                                    updateTexts();
                                }
                            }
                        });
                        dialog.setWrappedFragment(settingsFragment);

                        // Push dialog on host activity level
                        getHostActivity().pushDialog(dialog);
                    }
                });
            }

            // Add button to layout
            this.bottomBarItemsContainer.addView(item_image);
        }
    }

    public ITheme getTheme() {
        // Simply return the theme used by the main menu
        return this.theme;
    }

    /**
     * Passing true asks the ViewPager for a smooth scroll rather than a jump.
     */
    public void setPage(int position) {
        // Use view pager to move pages
        pager.setCurrentItem(position, true);
    }

    /**
     * Returns a promise that follows the description fragment's result, or rejects after showing
     * the no-connection dialog. Without a picture id, the default image is chosen by the
     * descriptor's index in the server's running activities. If the descriptor is not in that
     * list, indexOf gives -1 and that value is passed as the offset.
     */
    public Promise showActivity(final ActivityDescription descriptor, final ActivityServer server, final ServerGroup parentServerGroup) {
        // Promise loading of image
        Promise imagePromise;
        if (descriptor.getDescriptionPictureId() != null) {
            imagePromise = getServices().getImageCache().getDataForActivityServer(descriptor.getDescriptionPictureId(), server);
        } else {
            // No image found for description
            final int offset = server.getRunningActivities().indexOf(descriptor);
            imagePromise = Promise.resolve(DefaultImages.defaultImageDataForActivity(getActivity(), offset));
        }

        // Start collection promise and wait while handling
        showProgressDialog();
        // Promise.all yields results in argument order, so the image bytes are read at index 3.
        // Results 0–2 are not read in the callback, and reordering these arguments would break
        // that index.
        return Promise.all(
            getServices().getThemeManager().getTheme(parentServerGroup.getThemeId()),
            getServices().getThemeManager().getTheme(descriptor.getThemeId()),
            getServices().getKeyManager().getKeysForRequirement(descriptor),
            imagePromise
        ).then(new Promise.Callback<List<Object>>() {
            @Override
            public Object run(List<Object> val) {
                // Dismissed before the fragment is pushed, so the new screen is not covered by the
                // loading dialog.
                hideProgressDialog();
                final byte[] data = (byte[])val.get(3);

                // Create a runtime descriptor for the activity
                ActivityDescriptor activityDescriptor =
                        new ActivityDescriptor(descriptor, server, parentServerGroup);

                // Display description for it
                DescriptionFragment fragment = getHostActivity().pushFragment(DescriptionFragment.class);
                fragment.setDescriptive(activityDescriptor);
                fragment.setKeyRequirement(activityDescriptor);
                fragment.setMode(DescriptionFragment.Mode.ACTIVITY);
                fragment.setImageData(data);
                // Returning the fragment's result promise chains it, so the promise returned by
                // showActivity settles with that result.
                return fragment.getResultPromise();
            }
        }).error(new Promise.Callback() {
            @Override
            public Object run(final Object val) {
                hideProgressDialog();
                getHostActivity().pushDialog(NoConnectionDialog.dialog(
                        null,
                        MainMenuFragment.this.getTheme().getMainColor()));
                return Promise.reject(val);
            }
        });
    }

    /**
     * The group list is read up front so the default image can be picked by the group's position
     * in it.
     */
    public Promise showServerGroup(final ServerGroup serverGroup) {
        final List<ServerGroup> serverGroups = getServices().getMasterManager().getCachedMasterInfo().getMobileApp().getServerGroups();
        // Start collection promise and wait while handling
        showProgressDialog();
        // The theme is fetched before the description is shown, but its resolved value is not
        // used.
        return getServices().getThemeManager().getTheme(serverGroup.getThemeId()).then(new Promise.Callback() {
            @Override
            public Object run(Object _val) {
                hideProgressDialog();
                // Create a description fragment for server group
                DescriptionFragment descriptionFragment = new DescriptionFragment();
                descriptionFragment.setDescriptive(serverGroup);
                descriptionFragment.setMode(DescriptionFragment.Mode.SERVER_GROUP);
                descriptionFragment.setImageData(
                        DefaultImages.defaultImageDataForServerGroup(getActivity(), serverGroups.indexOf(serverGroup)));

                // Create a wrapper dialog
                FragmentWrapperDialog<DescriptionFragment> dialog = new FragmentWrapperDialog<DescriptionFragment>();
                dialog.setWrappedFragment(descriptionFragment);
                getHostActivity().pushDialog(dialog);
                return descriptionFragment.getResultPromise();
            }
        }).then(new Promise.Callback() {
            @Override
            public Object run(Object serverGroupId) {
                // Update selected server group id and reload theme
                Preferences.setSelectedServerGroupId(serverGroup.getId());
                reloadTheme();
                return serverGroupId;
            }
        }).error(new Promise.Callback() {
            @Override
            public Object run(final Object val) {
                // hideProgressDialog does nothing if the dialog was already dismissed, because of
                // its null check.
                hideProgressDialog();
                getHostActivity().pushDialog(NoConnectionDialog.dialog(
                        null,
                        MainMenuFragment.this.getTheme().getMainColor()));
                return Promise.reject(val);
            }
        });
    }


    /**
     * A second call while a dialog is showing does nothing, so only one dialog exists at a time.
     * The dialog is not cancelable, so the user cannot dismiss it while loading. Its bar takes the
     * theme's main color.
     */
    public void showProgressDialog()
    {
        if (progressDialog == null) {
            progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
            progressDialog.getProgressHelper().setBarColor(this.parseColor(getTheme().getMainColor()));
            progressDialog.setTitleText(getString(R.string.general_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public void hideProgressDialog()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * FragmentPagerAdapter keeps page fragments in the child manager and calls getItem only for
     * positions that do not already have a fragment there.
     */
    private class MenuPageAdapter extends FragmentPagerAdapter {

        public MenuPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Call super
            MainMenuPageFragment page = (MainMenuPageFragment)super.instantiateItem(container, position);

            // Setup parent menu for child
            page.setMainMenu(MainMenuFragment.this);

            // Track page and return page
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Untrack page and call super
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem and getPageTitle.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // Default home page
                case 0: return new HomePageFragment();

                // New activities page
                case 1: return new NewActivityPageFragment();

                // Ongoing activities page
                case 2: return new OngoingActivityPageFragment();

                // Downloaded activities page
                case 3: return new DownloadedActivityPageFragment();

                // Finished activities page
                case 4: return new FinishedActivityPageFragment();
            }
            // Returns null only for positions outside 0–4, which getCount never produces.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                // Strings are read on every call, so a language change shows up after
                // notifyDataSetChanged.
                case 0: return getString(R.string.main_menu_tab_home);
                case 1: return getString(R.string.main_menu_tab_new_activity);
                case 2: return getString(R.string.main_menu_tab_ongoing);
                case 3: return getString(R.string.main_menu_tab_downloaded);
                case 4: return getString(R.string.main_menu_tab_finished);

            }
            return null;
        }
    }
}

/*
 * Shows a page of items as a grid that is filled by an asynchronous fetch, narrowed by a text
 * filter, and given each cell's image lazily. onResume and pull-to-refresh call reload. On
 * success, while the fragment is resumed, reload stores the full list in allItems and passes the
 * filtered result to setFilteredItems. That method then sets the grid layout, the header and the
 * empty text, and notifies the adapter. Subclasses supply the fetch, the filter, cell text, image
 * data and click handling. The adapter reads filteredItems and tags each cell view with its item;
 * the click listeners and image callbacks read that tag back.
 */
package fi.fennovo.goteam.client.fragments.main_menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.fragments.BaseFragment;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.utilities.ImageDecoder;
import fi.fennovo.goteam.client.utilities.Promise;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for pages in the main menu.
 */
public abstract class MainMenuPageFragment<T> extends BaseFragment {

    /**
     * The orientation value is appended to these keys, so a portrait size and a landscape size are
     * stored under different keys, for example "gridWidth1" and "gridWidth2".
     */
    private final static String GRID_WIDTH_KEY = "gridWidth";
    private final static String GRID_HEIGHT_KEY = "gridHeight";

    private GridView gridView;
    private TextView noItemsTextView;
    private MainMenuFragment mainMenu;
    private final GridAdapter gridAdapter = new GridAdapter();
    /**
     * allItems keeps the last unfiltered fetch result so that setFilter can refilter without
     * fetching again. filteredItems is the only list the adapter reads.
     */
    private List<T> allItems = new ArrayList<>();
    private List<T> filteredItems = new ArrayList<>();
    /**
     * Non-null only while a fetch is pending; reload hands this same promise back instead of
     * starting a second fetch.
     */
    private Promise fetchPromise;
    private SwipeRefreshLayout swipeLayout;
    private String filter;
    private FrameLayout headerContainer;
    /**
     * Zero means not yet known; getGridWidth and getGridHeight then read the live view size.
     */
    private int gridWidth;
    private int gridHeight;
    /** The orientation the view was created in, which the saved grid size is kept under. */
    private int gridOrientation;

    /**
     * Returning true consumes the long click; the default false reports it as not handled.
     */
    protected boolean itemLongClicked(T item) {
        return false;
    }

    protected abstract void itemSelected(T item);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_menu_page, container, false);

        noItemsTextView = (TextView) rootView.findViewById(R.id.main_menu_page_no_items_text);

        gridView = (GridView) rootView.findViewById(R.id.main_menu_page_grid);
        gridView.setAdapter(gridAdapter);

        headerContainer = (FrameLayout) rootView.findViewById(R.id.main_menu_page_grid_header);

        View headerView = headerView(inflater);
        if (headerView != null) headerContainer.addView(headerView);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is read from the tag that getView set on the cell, not looked up by
                // position.
                itemSelected((T) view.getTag());
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                return itemLongClicked((T)view.getTag());
            }
        });

        // Kept so that onSaveInstanceState writes the size under the same orientation key it was
        // read from.
        gridOrientation = getResources().getConfiguration().orientation;
        if (savedInstanceState != null) {
            // Restored so that the first layout after recreation can size the grid before the view
            // is measured. getGridWidth and getGridHeight measure only while the value is 0, so
            // after a rotation no size of this orientation is found and the grid is measured.
            gridWidth = savedInstanceState.getInt(GRID_WIDTH_KEY + gridOrientation);
            gridHeight = savedInstanceState.getInt(GRID_HEIGHT_KEY + gridOrientation);
        }

        configureHeaderView();

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeColors(parseColor(getTheme().getMainColor()));
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If a fetch is already pending, the spinner waits on that same promise. It stops
                // only when the promise's then-callback runs.
                reload().then(new Promise.Callback() {
                    @Override
                    public Object run(Object value) {
                        swipeLayout.setRefreshing(false);
                        return null;
                    }
                });
            }
        });

        // Pull-to-refresh works only in subclasses that override isRefreshingEnabled to return
        // true.
        swipeLayout.setEnabled(isRefreshingEnabled());

        return rootView;
    }

    protected boolean isRefreshingEnabled() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetches every time the page is resumed. If the fragment is no longer resumed when the
        // result arrives, reload drops it.
        reload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // getGridWidth measures the view if the cached value is still 0, so this saves the current
        // size. That size is 0 if the grid was never laid out.
        outState.putInt(GRID_WIDTH_KEY + gridOrientation, getGridWidth());
        outState.putInt(GRID_HEIGHT_KEY + gridOrientation, getGridHeight());
    }

    @Override
    protected void updateTexts(View root) {
        // Rebinding every cell makes textForItem and the theme run again for visible items.
        gridAdapter.notifyDataSetChanged();

        noItemsTextView.setText(textForNoItems());
    }

    protected View headerView(@SuppressWarnings("UnusedParameters") LayoutInflater inflater) {
        return null;
    }

    protected boolean showHeaderView() {
        return false;
    }

    protected String textForNoItems() {
        return null;
    }

    private void setFilteredItems(List<T> newItems) {
        // A null list becomes an empty one, so getCount and the size checks in the image callbacks
        // never see null.
        if (newItems == null) newItems = new ArrayList<>();

        this.filteredItems = newItems;

        // Columns and padding are set before notifying the adapter, so the new data is laid out
        // with the layout that matches its count.
        configureGridViewForItemCount(newItems.size());
        configureHeaderView();

        this.gridAdapter.notifyDataSetChanged();
    }

    /**
     * @return Promise that returns with all items for this page.
     */
    protected abstract Promise fetchItems();

    /**
     * Filters items by using search filter.
     */
    protected abstract List<T> filterItems(List<T> items, String filter);

    /**
     * @return Promise with image data for actual image of an item.
     */
    protected abstract Promise imageDataForItem(T item);

    /**
     * @return Whether the two items are considered equal.
     */
    protected boolean itemsEqual(T item1, T item2) {
        // getView uses this to decide whether a recycled cell's image must be loaded again; the
        // default compares object identity.
        return item1 == item2;
    }

    /**
     * Zero means no icon, and getView then hides the icon container.
     */
    protected int iconResIdForItem(T item) {
        return 0;
    }

    protected abstract String textForItem(T item);

    protected void onShow() { }

    protected void setupTheme() {
        gridAdapter.notifyDataSetChanged();

        swipeLayout.setColorSchemeColors(parseColor(getTheme().getMainColor()));
    }

    /**
     * Adapter over filteredItems. getItemId returns 0 for every row, so the id passed to click
     * listeners carries no meaning.
     */
    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int i) {
            return filteredItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {

            // A recycled view is reused; a new one is inflated only when none is offered.
            if (itemView == null)
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.component_main_menu_grid_item, parent, false);

            TextView textView = (TextView) itemView.findViewById(R.id.main_menu_grid_item_text);
            textView.setText(textForItem(filteredItems.get(position)));

            setupThemeForCell(itemView, filteredItems.get(position));

            final View iconContainerView = itemView.findViewById(R.id.main_menu_grid_item_icon_container);

            int iconResId = iconResIdForItem(filteredItems.get(position));
            if (iconResId != 0) {
                ImageView iconView = (ImageView) itemView.findViewById(R.id.main_menu_grid_item_icon);
                iconView.setImageResource(iconResId);
                iconContainerView.setVisibility(View.VISIBLE);
            } else {
                iconContainerView.setVisibility(View.GONE);
            }

            // oldTag is the item the recycled view showed before, or null for a freshly inflated
            // view.
            @SuppressWarnings("unchecked")
            T oldTag = (T) itemView.getTag();
            itemView.setTag(filteredItems.get(position));

            final ImageView imageView = (ImageView) itemView.findViewById(R.id.main_menu_grid_item_image);

            // The image is reloaded when the view is new, now shows a different item, or its
            // ImageView tag is not TRUE. A tag that is not TRUE means the earlier load has not
            // finished or produced no bitmap. A recycled cell for an equal item whose image tag is
            // TRUE keeps its bitmap and starts no load.
            if (oldTag == null || !itemsEqual(oldTag, filteredItems.get(position)) || !Boolean.TRUE.equals(imageView.getTag())) {
                imageView.setImageBitmap(null);
                imageView.setTag(false);

                // A weak reference keeps the pending callbacks from holding the cell view alive.
                final WeakReference<View> weakView = new WeakReference<>(itemView);

                imageDataForItem(filteredItems.get(position))
                        .then(new Promise.Callback<byte[]>() {
                            @Override
                            public Object run(byte[] imageData) {
                                View view = weakView.get();
                                // Decoding runs only if the fragment is resumed, the view still
                                // exists, the position is still in range and the view's tag is
                                // still the same item object. For example, if the cell was
                                // recycled from position 2 to position 5 while the data loaded,
                                // the tag no longer matches and null is returned instead of
                                // decoding.
                                return isResumed() && view != null && filteredItems.size() > position && view.getTag() == filteredItems.get(position) ? ImageDecoder.decodeImageAsync(imageData) : null;
                            }
                        })
                        .then(new Promise.Callback<Bitmap>() {
                            @Override
                            public Object run(Bitmap bitmap) {
                                View view = weakView.get();
                                // The same checks are repeated because the list or the cell can
                                // change while decoding. Setting the tag to true marks the image
                                // as loaded for the test in getView.
                                if (isResumed() && view != null && filteredItems.size() > position && view.getTag() == filteredItems.get(position) && bitmap != null) {
                                    ImageView imageView = (ImageView) view.findViewById(R.id.main_menu_grid_item_image);
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setTag(true);
                                }
                                return null;
                            }
                        });
            }

            return itemView;
        }
    }

    /**
     * Default cell theming sets only the item background and the text colour from the theme.
     */
    protected void setupThemeForCell(View cell, T item) {
        setBackgroundColorForView(cell.findViewById(R.id.main_menu_grid_item), getTheme().getListItemBackgroundColor());
        TextView textView = (TextView) cell.findViewById(R.id.main_menu_grid_item_text);
        textView.setTextColor(parseColor(getTheme().getListItemTextColor()));
    }

    /**
     * Falls back to the parent fragment when setMainMenu was not called, and caches the result.
     */
    protected MainMenuFragment getMainMenu() {
        if (mainMenu == null) {
            mainMenu = (MainMenuFragment) getParentFragment();
        }
        return mainMenu;
    }

    public void setMainMenu(MainMenuFragment mainMenu) {
        this.mainMenu = mainMenu;
    }

    protected int getTotalItemCount() {
        return this.allItems.size();
    }

    /**
     * indexOf matches with equals, not with itemsEqual; it returns -1 if the item is not in the
     * filtered list.
     */
    protected int getIndexOfItem(T item) {
        return this.filteredItems.indexOf(item);
    }

    public void setFilter(String filter) {
        this.filter = filter;
        // Refilters the stored list at once; the filter is also applied again to every later fetch
        // result.
        setFilteredItems(doFilterItems(allItems, filter));
    }

    private List<T> doFilterItems(List<T> items, String filter) {
        // A null or empty filter returns the given list instance itself, so filteredItems and
        // allItems are then the same list.
        return filter == null || filter.isEmpty() ? items : filterItems(items, filter);
    }

    public Promise reload() {
        // Calls made while a fetch is pending share it instead of fetching again.
        if (this.fetchPromise != null) return this.fetchPromise;

        this.fetchPromise = fetchItems()
                .then(new Promise.Callback<List<T>>() {
                    @Override
                    public Object run(List<T> ongoingActivityDescriptions) {
                        // Cleared on both success and error, so the next reload starts a new
                        // fetch.
                        fetchPromise = null;

                        // A result that arrives while not resumed is discarded, and allItems stays
                        // unchanged.
                        if (isResumed()) {
                            allItems = ongoingActivityDescriptions;
                            setFilteredItems(doFilterItems(ongoingActivityDescriptions, filter));
                        }

                        return null;
                    }
                })
                .error(new Promise.Callback() {
                    @Override
                    public Object run(Object value) {
                        fetchPromise = null;

                        return null;
                    }
                });

        return fetchPromise;
    }

    /**
     * Defaults are 3 columns on a tablet and 2 on a phone, with padding from dimensions. One item
     * is centred in a single column. On a phone 1000 wide, the side padding is 200 and the item
     * width 600. With text height 50 and item padding 10, the item height is 680, so a grid 1200
     * high gets top and bottom padding of 260. Two items use two columns, centred vertically.
     */
    private void configureGridViewForItemCount(int itemCount) {
        int numColumns = isTablet() ? 3 : 2;
        int horPadding = getMainMenu().getDim(R.dimen.main_menu_grid_padding);
        int topPadding = getMainMenu().getDim(R.dimen.main_menu_grid_padding);
        int botPadding = getMainMenu().getDim(R.dimen.main_menu_grid_padding_bottom);

        if (itemCount == 1) {
            numColumns = 1;
            horPadding = isTablet() ? getGridWidth() / 4 : getGridWidth() / 5;
            int itemWidth = getGridWidth() - 2 * horPadding;
            topPadding = (getGridHeight() - calculateItemHeightForWidth(itemWidth)) / 2;
            botPadding = (getGridHeight() - calculateItemHeightForWidth(itemWidth)) / 2;
        } else if (itemCount == 2) {
            numColumns = 2;
            topPadding = (getGridHeight() - calculateItemHeightForColumnCount(numColumns)) / 2;
            botPadding = (getGridHeight() - calculateItemHeightForColumnCount(numColumns)) / 2;
        }

        gridView.setNumColumns(numColumns);
        gridView.setPadding(horPadding, topPadding, horPadding, botPadding);

        String noItemsText = textForNoItems();
        // The empty text shows only when it is non-empty and the unfiltered list is empty, so a
        // filter that matches nothing does not show it.
        noItemsTextView.setVisibility(noItemsText != null && noItemsText.length() > 0 && (allItems == null || allItems.isEmpty()) ? View.VISIBLE : View.GONE);
        noItemsTextView.setText(noItemsText);
    }

    /**
     * The image is square, so the height equals the width, plus the text height and three item
     * paddings.
     */
    private int calculateItemHeightForWidth(int width) {
        int imageHeight = width;
        int padding = getMainMenu().getDim(R.dimen.main_menu_grid_item_padding);
        int textHeight = getMainMenu().getDim(R.dimen.main_menu_grid_item_text_height);
        return imageHeight + textHeight + padding * 3;
    }

    private int calculateItemHeightForColumnCount(int numColumns) {
        return calculateItemHeightForWidth(calculateItemWidthForColumnCount(numColumns));
    }

    private int calculateItemWidthForColumnCount(int numColumns) {
        int padding = getMainMenu().getDim(R.dimen.main_menu_grid_padding);
        // Width left after padding on both sides and between columns: grid 1000, padding 20 and 2
        // columns give (1000 - 60) / 2 = 470.
        return (getGridWidth() - (numColumns + 1) * padding) / numColumns;
    }

    private void configureHeaderView() {
        headerContainer.setVisibility(showHeaderView() ? View.VISIBLE : View.GONE);
    }

    /**
     * The width is measured only while the cached value is 0; once it is non-zero, this instance
     * never measures again.
     */
    private int getGridWidth() {
        if (gridWidth == 0 && gridView != null) {
            gridWidth = gridView.getWidth();
        }
        return gridWidth;
    }

    private int getGridHeight() {
        if (gridHeight == 0 && gridView != null) {
            gridHeight = gridView.getHeight();
        }
        return gridHeight;
    }

    protected ITheme getTheme() {
        return getMainMenu().getTheme();
    }

}

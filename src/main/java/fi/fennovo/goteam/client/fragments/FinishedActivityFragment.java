/*
 * Shows the results screen for a finished activity, covering the result upload and the team
 * ranking list. onCreate builds an ActionTrack from the descriptor and starts the upload. The
 * upload callback caches its progress and error, and onUploadProgress turns that cache into the
 * progress bar, a success mark or a failure countdown. When progress first reaches 100, the track
 * is saved and the ranking list is fetched again. The list is drawn by Adapter, and two fixed rows
 * repeat the own team's entry when its list row scrolls out of view. The descriptor must be set
 * through setActivityDescriptor or restored from saved state before onCreate runs.
 */
package fi.fennovo.goteam.client.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.NoConnectionDialog;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.client.models.backend.ranking_list.TeamRanking;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.NetworkError;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.themes.ThemeMix;
import fi.fennovo.goteam.client.utilities.EvenOddColoring;

import java.util.List;

public class FinishedActivityFragment extends BaseFragment {
  /**
   * Delay in milliseconds between countdown ticks of the retry text, so each tick lowers the shown
   * seconds by one.
   */
  private static final int RETRY_TEXT_TIMER_TICK_INTERVAL = 1000;

  private ActivityDescriptor mActivityDescriptor = null;
  private ITheme mTheme;

  private ActionTrack mActionTrack = null;
  private ActivityNetworkEngine mNetworkEngine = null;

  /**
   * Progress applied by the previous onUploadProgress call, kept so that only the step from below
   * 100 to 100 or more triggers a save and a refetch.
   */
  private int mPreviousProgress = 0;

  private ViewGroup mStickyTop = null;
  private ViewHolder mStickyTopContent = null;
  private ViewGroup mStickyBottom = null;
  private ViewHolder mStickyBottomContent = null;
  private View mProgressContainer = null;
  private ProgressBar mProgressBar = null;
  private TextView mFinishedText = null;

  /**
   * Upload progress and error written by the upload callback at any time, and read by
   * onUploadProgress when the fragment is resumed.
   */
  private int mCacheProgress = 0;
  private NetworkError mCacheError = null;
  private Runnable mUploadRetryTextTimer = null;
  /**
   * Cycles 0 to 5 and is turned into the countdown 5 to 0 shown in the failure text.
   */
  private int mUploadRetryTextIndex = 0;

  // Stuff for the ranking list.
  private List<TeamRanking> mRankingList;
  private Adapter mAdapter;
  /**
   * Position of the own team in mRankingList, or -1 while it is unknown; while it is -1 the scroll
   * listener leaves the sticky rows hidden.
   */
  private int mOwnIndex = -1;

  private LayoutInflater mInflater;

  /**
   * Must be called before onCreate when there is no saved state, because onCreate dereferences the
   * descriptor right away.
   */
  public void setActivityDescriptor(ActivityDescriptor _descriptor) {
    mActivityDescriptor = _descriptor;
  }

  @Override
  public void onCreate(Bundle _savedInstance) {
    super.onCreate(_savedInstance);

    // A descriptor saved as JSON in onSaveInstanceState replaces any value given through
    // setActivityDescriptor.
    if (_savedInstance != null && _savedInstance.containsKey("finished_activity_description")) {
      mActivityDescriptor = Helpers.toObject(_savedInstance.getString("finished_activity_description"), ActivityDescriptor.class);
    }

    mTheme = ThemeMix.themeForActivity(
        mActivityDescriptor,
        getServices().getThemeManager(),
        getServices().getMasterManager());

    mActionTrack = new ActionTrack(
        getServices().getLocationManager(),
        getServices().getKeyBackend(),
        getServices().getKeyManager(),
        getServices().getFileManager(),
        getServices().getThemeManager(),
        getServices().getVideoManager(),
        getServices().getMasterManager(),
        getServices().getChatBackend(),
        getHostActivity());

    // The activity is loaded into the track before createUploader starts the result upload on it.
    mActionTrack.loadActivity(mActivityDescriptor);

    createUploader();

    // The engine targets the activity's own server URL and activity id, which getRankingList uses
    // later.
    mNetworkEngine = new ActivityNetworkEngine(getHostActivity().getWorkContext());
    mNetworkEngine.setUrl(mActivityDescriptor.getServer().getUrl());
    mNetworkEngine.setActivityId(mActivityDescriptor.getActivity().getId());
  }

  private void createUploader() {
    // Cache the upload state; it is shown when the fragment is resumed.
    mActionTrack.startActivityResultUpload(new NetworkCallback<Integer>() {
      @Override
      public void call(Integer progress) {
        // The callback may arrive while the fragment is paused, so the state is only cached here
        // and onResume applies it.
        mCacheProgress = progress;
        mCacheError = this.getError();

        // Update immediately if resumed.
        if (isResumed()) {
          onUploadProgress();
        }
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
    mInflater = _inflater;

    // Inflate the layout.
    View root = _inflater.inflate(R.layout.fragment_activity_finished, _container, false);
    assert root != null;

    // Create stuff.
    mStickyTopContent = new ViewHolder(mStickyTop = (ViewGroup) root.findViewById(R.id.view_activity_finished_top_cell));
    // Each sticky container gets a ViewHolder so that fetchRankingList can fill it like a list
    // row.
    mStickyBottomContent = new ViewHolder(mStickyBottom = (ViewGroup) root.findViewById(R.id.view_activity_finished_bottom_cell));
    // Both sticky rows start hidden until the own index is known and the list is scrolled.
    updateStickyVisibility(mStickyTop, false);
    updateStickyVisibility(mStickyBottom, false);
    // The list is created before fetchRankingList because the fetch callback uses mAdapter and the
    // sticky holders.
    createListView(root);
    createUploadControls(root);
    createRefreshButton(root);
    createHeader(root);

    fetchRankingList();

    // Done.
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();

    onUploadProgress();
  }

  @Override
  public void onDestroy() {
    // Stops the upload, saves the track and removes any pending countdown tick, so no posted
    // runnable touches views after destruction.
    mActionTrack.stopActivityResultUpload();
    mActionTrack.save();
    if (mUploadRetryTextTimer != null) {
      this.getHostActivity().getHandler().removeCallbacks(mUploadRetryTextTimer);
    }

    super.onDestroy();
  }

  @Override
  public boolean onBackEvent() {
    // Return to main menu.
    getHostActivity().popFragmentsUntil(MainMenuFragment.class);
    return true;
  }

  private void createListView(View _root) {
    ListView listView = (ListView) _root.findViewById(R.id.view_activity_finished_list);
    // The adapter is created even when the list is hidden, because fetchRankingList still calls
    // it.
    listView.setAdapter(mAdapter = new Adapter());

    // Check listview visibility.
    if (mActivityDescriptor.getActivity().getHideRankingList()) {
      listView.setVisibility(View.INVISIBLE);

      View trophy = _root.findViewById(R.id.view_activity_finished_trophy);
      trophy.setVisibility(View.VISIBLE);

      // We are ready.
      return;
    }

    // Add listener.
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView _view, int _scrollState) {
      }

      // Shows the top sticky row when the own row is at or above the first visible row, and the
      // bottom one when it is at or below the last visible row. Example: first visible 10 and 5
      // visible rows, so the top row shows for own index 10 or less and the bottom row for 14 or
      // more. Nothing changes with fewer than 3 visible rows or when every row fits on screen.
      @Override
      public void onScroll(AbsListView _view, int _firstVisibleItem, int _visibleItemCount, int _totalItemCount) {
        // Do our own magic.
        if (mOwnIndex != -1) {
          // Check that we have visible items and have we fetched the own index?
          if (_visibleItemCount >= 3 && _visibleItemCount < _totalItemCount) {
            // We can handle this.
            // Top.
            updateStickyVisibility(mStickyTop, mOwnIndex < (_firstVisibleItem + 1));

            // Bottom.
            updateStickyVisibility(mStickyBottom, mOwnIndex >= (_firstVisibleItem + _visibleItemCount - 1));
          }
        }
      }
    });
  }

  /**
   * Changes visibility only when it differs from the target; INVISIBLE keeps the row's space in
   * the layout.
   */
  private static void updateStickyVisibility(View _view, boolean _target) {
    if ((_view.getVisibility() == View.VISIBLE) != _target) {
      _view.setVisibility(_target ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void createUploadControls(View _root) {
    mProgressContainer = _root.findViewById(R.id.view_activity_finished_upload_container);
    mProgressBar = (ProgressBar) _root.findViewById(R.id.view_activity_finished_upload_progress);
    mFinishedText = (TextView) _root.findViewById(R.id.view_activity_finished_upload_finished);
    // Starts with an empty progress bar and no error, whatever the upload has already cached;
    // onResume applies the real state.
    updateUploadViews(0, null);
  }

  private void createHeader(View _root) {
    // Title.
    TextView titleText = (TextView) _root.findViewById(R.id.component_header_text);
    // The title uses the upper-cased string of the main menu's finished tab.
    titleText.setText(getString(R.string.main_menu_tab_finished).toUpperCase());

    // Background.
    View header = _root.findViewById(R.id.component_header);
    setBackgroundColorForView(header, mTheme.getMainColor());

    // Close button.
    View closeBtn = _root.findViewById(R.id.component_header_close_button);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View _view) {
        // Return to main menu.
        getHostActivity().popFragmentsUntil(MainMenuFragment.class);
      }
    });
  }

  private void createRefreshButton(View _root) {
    View button = _root.findViewById(R.id.view_activity_finished_refresh);
    if (mActivityDescriptor.getActivity().getHideRankingList()) {
      // Hide button.
      button.setVisibility(View.GONE);
    } else {
      // Listener.
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View _view) {
          // Refreshing simply runs the same fetch as the first load.
          fetchRankingList();
        }
      });
    }
  }

  @Override
  protected void updateTexts(View _root) {
    // Set activity name.
    updateText(_root, R.id.view_activity_finished_name, mActivityDescriptor.getName());

    // Set progress text.
    updateText(_root, R.id.view_activity_finished_upload_text, R.string.finished_activity_progress);
  }

  @Override
  public void onSaveInstanceState(Bundle _toSave) {
    super.onSaveInstanceState(_toSave);

    if (mActivityDescriptor != null) {
      // The descriptor is stored as JSON under the key that onCreate reads back.
      _toSave.putString("finished_activity_description", Helpers.toJSON(mActivityDescriptor));
    }
  }

  private void fetchRankingList() {
    // A result that arrives while the fragment is not resumed is dropped with no retry; the next
    // refresh or upload completion fetches again.
    mNetworkEngine.getRankingList(new NetworkCallback<List<TeamRanking>>() {
      @Override
      public void call(List<TeamRanking> _rankingList) {
        // Check that we are still visible.
        if (!isResumed()) {
          // We are not anymore visible.
          return;
        }

        // Check for error.
        if (hasError()) {
          // Let's show no connection dialog.
          getHostActivity().pushDialog(NoConnectionDialog.dialog(null, mTheme.getMainColor()));
        } else {
          // The new list replaces the old one; the adapter reads it through getCount and getView.
          mRankingList = _rankingList;

          // Set the sticky top and bottom data from the own team's entry.
          View topChild = mStickyTop.getChildAt(0);
          View bottomChild = mStickyBottom.getChildAt(0);
          // Scans the whole list, so if the team id matches more than one entry, the last one sets
          // mOwnIndex and the sticky rows. With a null team id nothing matches.
          for (int i = 0; i < _rankingList.size(); i++) {
            TeamRanking info = _rankingList.get(i);
            // The team id may be null.
            if (mActionTrack.getTeamId() != null && info.getId().equals(mActionTrack.getTeamId())) {
              mOwnIndex = i;
              // Both sticky rows get the entry's position, so their rank number and background
              // color match its list row.
              mAdapter.setValuesTo(topChild, mStickyTopContent, i, info, true);
              mAdapter.setValuesTo(bottomChild, mStickyBottomContent, i, info, true);
            }
          }

          // Notify adapater.
          mAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  /**
   * Applies the cached upload state. Example: previous 80 and cached 100 saves the track and
   * refetches; a later call with 100 again finds previous 100 and does neither.
   */
  private void onUploadProgress() {
    int progress = mCacheProgress;
    NetworkError error = mCacheError;

    // Process immediately?
    if (mPreviousProgress < 100 && progress >= 100) {
      mActionTrack.save();
      // Progress from under to over 100.
      fetchRankingList();
    }

    // Update views.
    updateUploadViews(progress, error);

    // Store current progress as previous one.
    mPreviousProgress = progress;
  }

  /**
   * An error wins over any progress value; otherwise 100 or more shows the success text and
   * anything lower shows the bar.
   */
  private void updateUploadViews(int _progress, NetworkError _error) {
    // Check for error.
    if (_error != null) {
      // Hide progress.
      mProgressContainer.setVisibility(View.GONE);

      // Change result text into x with icon.
      mFinishedText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resultsfail, 0, 0, 0);
      mFinishedText.setVisibility(View.VISIBLE);

      // Start error timer.
      if (mUploadRetryTextTimer == null) {
        // The countdown is started only once while errors keep arriving, so repeated errors do not
        // stack runnables.
        startUploadRetryTextTimer();
      }
    } else {
      // Remove error.
      if (mUploadRetryTextTimer != null) {
        getHostActivity().getHandler().removeCallbacks(mUploadRetryTextTimer);
        // Clearing the field lets a later error start a new countdown.
        mUploadRetryTextTimer = null;
      }

      // Check for >= 100%.
      if (_progress >= 100) {
        // Hide progress.
        mProgressContainer.setVisibility(View.GONE);

        // Show finished text and green checkbox.
        mFinishedText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_v, 0, 0, 0);
        mFinishedText.setText(R.string.finished_activity_upload_success);
        mFinishedText.setVisibility(View.VISIBLE);
      } else {
        // Show progress bar.
        mProgressContainer.setVisibility(View.VISIBLE);
        mFinishedText.setVisibility(View.GONE);

        // Set progress.
        mProgressBar.setProgress(_progress);
      }
    }
  }

  /**
   * Each tick writes the seconds into the failure text and reposts itself. The first text appears
   * one interval after the start, and once the fragment is no longer resumed the runnable stops
   * reposting.
   */
  private void startUploadRetryTextTimer() {
    mUploadRetryTextTimer = new Runnable() {
      @Override
      public void run() {
        if (isResumed()) {
          // Index 0 gives 5 seconds and index 5 gives 0, after which the modulo wraps the index
          // back to 0.
          int seconds = 5 - mUploadRetryTextIndex;
          mFinishedText.setText(getString(R.string.finished_activity_upload_failed, seconds));

          // Tick.
          mUploadRetryTextIndex = (mUploadRetryTextIndex + 1) % 6;
          getHostActivity().getHandler().postDelayed(mUploadRetryTextTimer, RETRY_TEXT_TIMER_TICK_INTERVAL);
        }
      }
    };
    getHostActivity().getHandler().postDelayed(mUploadRetryTextTimer, RETRY_TEXT_TIMER_TICK_INTERVAL);
  }

  /**
   * Renders mRankingList in list order, so position plus one is the shown rank, and the own team's
   * row is set in bold.
   */
  class Adapter extends BaseAdapter {
    private Typeface mNormal = null;
    private Typeface mBold = null;
    private EvenOddColoring mColorSetter = new EvenOddColoring(getResources());

    @Override
    public int getCount() {
      // Reports zero rows until the first successful fetch has assigned mRankingList.
      return mRankingList != null ? mRankingList.size() : 0;
    }

    @Override
    public Object getItem(int _position) {
      return mRankingList.get(_position);
    }

    @Override
    public long getItemId(int _position) {
      return _position;
    }

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
      View container;
      ViewHolder holder;

      // Check for a reusable view.
      if (_convertView == null) {
        // We have to calculate the views.
        container = mInflater.inflate(R.layout.component_ranking_item, _parent, false);
        assert container != null;
        holder = new ViewHolder(container);
        container.setTag(holder);
      } else {
        container = _convertView;
        holder = (ViewHolder) container.getTag();
      }

      // The actual element for the current position and phones ranking.
      TeamRanking info = mRankingList.get(_position);
      // Compared by position, so the bold row follows mOwnIndex from the latest fetch.
      boolean isMe = (_position == mOwnIndex);

      // Set views.
      setValuesTo(container, holder, _position, info, isMe);

      // Return the container.
      return container;
    }

    /**
     * Shared by list rows and the two sticky rows, so both look alike for the same position. The
     * typefaces are created on the first call and reused by later ones.
     */
    public void setValuesTo(View _container, ViewHolder _holder, int _position, TeamRanking _info, boolean _isMe) {
      // Create typefaces (only the first time).
      if (mNormal == null) {
        _holder.ranking.getTypeface();
        mNormal = Helpers.getTAZTypeface(Typeface.NORMAL);
        mBold = Helpers.getTAZTypeface(Typeface.BOLD);
      }

      // Set background color.
      mColorSetter.applyColor(_position, _container);

      // Set regular values.
      _holder.ranking.setText(Integer.toString(_position + 1) + ".");
      _holder.ranking.setTypeface(_isMe ? mBold : mNormal);
      _holder.teamName.setText(_info.getName());
      _holder.teamName.setTypeface(_isMe ? mBold : mNormal);
      _holder.score.setText(String.valueOf(_info.getPoints()));
      _holder.score.setTypeface(_isMe ? mBold : mNormal);
    }
  }

  /**
   * Holds the rank, name and points TextViews of one ranking row, looked up by id in either an
   * inflated row or a sticky container.
   */
  static class ViewHolder {
    TextView ranking;
    TextView teamName;
    TextView score;

    public ViewHolder(View _parent) {
      ranking = (TextView) _parent.findViewById(R.id.component_ranking_rank);
      teamName = (TextView) _parent.findViewById(R.id.component_ranking_name);
      score = (TextView) _parent.findViewById(R.id.component_ranking_points);
    }
  }
}

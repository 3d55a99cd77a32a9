/*
 * Plays an audio element through a MediaPlayer, with play/pause and stop buttons and a loading
 * spinner. create builds a new player, either from a URL or from a local path that the host's data
 * provider gives, and prepares it asynchronously. The state is set to Playing before preparing, so
 * onPrepared starts playback only if the user has not paused or stopped in the meantime. stop
 * releases and drops the player; it runs on completion, on a setup failure and from onPause.
 * setState keeps the play/pause icon in step with the state.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;

/**
 * View implementation for TaskElementType.Audio. 
 * 
 * @see TaskElementType
 */
public class AudioTaskElementView extends AbstractTaskElementView {

	private MediaPlayer mMediaPlayer;
	private ImageButton mStopButton;
	private ImageButton mPlayPauseButton;
	private AudioTaskElementState mState;
	private ProgressBar mProgress;
	/**
	 * True once the current player has finished preparing; until then play and pause only record
	 * the state and leave the player alone.
	 */
	private boolean mPrepared;

	enum AudioTaskElementState {
		Playing, Paused, Stopped
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		View root = inflater.inflate(R.layout.element_audio, container, false);
		mStopButton = (ImageButton) root.findViewById(R.id.button_audio_stop);
		mPlayPauseButton = (ImageButton) root.findViewById(R.id.button_audio_play_pause);
		mProgress = (ProgressBar) root.findViewById(R.id.audio_control_progress);
		
		setupViews();
		// Sets the play icon before any player exists.
		setState(AudioTaskElementState.Stopped);
		
		// Depending on the host's setting, loading may start as soon as the view is built.
		if(mHostController.getPlayAudioAutomatically()) {
			create();
		}

		return createView(root);
	}

	private void setupViews() {
		mStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});

		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stopped element has no player, so a fresh one is created; a paused one resumes
				// its existing player.
				switch (getState()) {
				case Playing:
					pause();
					break;
				case Paused:
					play();
					break;
				case Stopped:
					create();
					break;
				default:
					break;
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		// Releases the player when the host pauses, so the element comes back in the Stopped
		// state.
		stop();
		super.onPause();
	}

	private boolean create() {
		boolean started = false;
		MultimediaTaskElementData data = ((MultimediaTaskElementData) mElement.dataObject());

		if (data != null) {
			// Set before preparing so onPrepared starts playback. A pause during loading changes
			// the state, and onPrepared then only hides the spinner.
			setState(AudioTaskElementState.Playing);
			try {
				mMediaPlayer = new MediaPlayer();
				// Reset for each new player, so play and pause wait until this one is prepared.
				mPrepared = false;

				// Play through the music stream
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				// If the provided data is a url, stream it
				if (data.isUrl()) {
					String url = data.getIdentifier();
					Log.d("GoTeam", "Creating remote sound for: " + data.getIdentifier());
					mMediaPlayer.setDataSource(url);
					// else use the local audio file
				} else {
					String url = mHostController.getHostFragment().getDataProvider().getAudioPath(data.getId());
					Log.d("GoTeam", "Creating local sound for: " + data.getId());
					mMediaPlayer.setDataSource(mHostController.getActivity().getApplicationContext(), Uri.parse(url));
				}

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stop();
					}
				});
				
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mProgress.setVisibility(View.GONE);
						mPrepared = true;
						if (AudioTaskElementState.Playing.equals(getState())) {
							play();
						}
					}
				});
				
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false makes MediaPlayer go on to call the completion listener,
						// which stops and releases the player.
						mProgress.setVisibility(View.GONE);
						mHostController.getHostFragment().showDialog(new SimpleDialog.Builder()
								.text(R.string.view_task_audio_error)
								.build());
						return false;
					}
				});
				
				mProgress.setVisibility(View.VISIBLE);
				mMediaPlayer.prepareAsync();

				started = true;
			} catch (Exception e) {
				// Any failure while setting up, such as a bad data source, releases the player and
				// returns to Stopped, and started stays false.
				Log.d("GoTeam", "Failed to load audio resource", e);
				stop();
			}
		}

		return started;
	}

	private void play() {
		setState(AudioTaskElementState.Playing);
		if (mPrepared) {
			mMediaPlayer.start();
		}
	}

	private void pause() {
		setState(AudioTaskElementState.Paused);
		if (mPrepared) {
			mMediaPlayer.pause();
		}
	}

	private void stop() {
		setState(AudioTaskElementState.Stopped);
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			// Cleared so that later stop calls skip the release.
			mMediaPlayer = null;
		}
	}

	private AudioTaskElementState getState() {
		return mState;
	}

	private void setState(AudioTaskElementState state) {
		mState = state;
		if (AudioTaskElementState.Playing.equals(state)) {
			mPlayPauseButton.setImageDrawable(mHostController.getResources().getDrawable(R.drawable.pause));
		} else {
			mPlayPauseButton.setImageDrawable(mHostController.getResources().getDrawable(R.drawable.play));
		}
	}
}

/*
 * Finds data files of an activity that have identical content and makes their chunks share one id.
 * resolve gathers chunks from checkpoint pictures, icons and hint pictures, and from non-URL
 * multimedia answers in checkpoint and on-demand tasks, keyed by id. It then executes the
 * AsyncTask. In the background each stored file is MD5-hashed; a file whose hash was already seen
 * under another id has its chunk repointed and its file deleted. Progress reaches the callback as
 * (100, percent), and done() runs on the UI thread afterwards.
 */
package fi.fennovo.goteam.client.utilities;

import android.os.AsyncTask;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.DataChunk;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TaskElementData;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

import java.util.HashMap;
import java.util.Map;

public abstract class DuplicateFileResolver extends AsyncTask<Void, Integer, Void> {
	private final Activity mActivity;
	private final IFileManager mFileManager;
	private final CallbackBlock.P2<Integer, Integer> mProgressCallback;
	
	/**
	 * Keyed by chunk id, so each id is hashed only once even when several places reference it.
	 */
	private final Map<Long, DataChunk> mFiles = new HashMap<Long, DataChunk>();
	/**
	 * First chunk id seen for each MD5 hash; it is filled during doInBackground.
	 */
	private final Map<String, Long> mIdByHash = new HashMap<String, Long>();
	
	public DuplicateFileResolver(Activity activity, IFileManager fileManager, CallbackBlock.P2<Integer, Integer> progressCallback) {
		mFileManager = fileManager;
		mActivity = activity;
		mProgressCallback = progressCallback;
	}
	
	public void resolve() {
		mFiles.clear();
		mIdByHash.clear();
		
		for (Checkpoint cp : mActivity.getTemplate().getCheckPoints()) {
			addFile(cp.getDescriptionPicture());
			addFile(cp.getIcon());
			addFile(cp.getHintPicture());
			
			if (cp.getTask() != null) {
				addFiles(cp.getTask());
			}
		}
		
		for (Task task : mActivity.getTemplate().getOnDemandTasks()) {
			addFiles(task);
		}
		
		// AsyncTask allows execute only once per instance, so resolve can run only once per
		// resolver. The maps are filled before the background work reads them.
		execute();
	}
	
	private void addFile(DataChunk chunk) {
		if (chunk != null) {
			if (chunk.getId() != null) {
				mFiles.put(chunk.getId(), chunk);
			}
		}
	}
	
	private void addFiles(Task task) {
		for (TaskElement taskObject : task.getElements()) {
			TaskElementData userAnswer = taskObject.dataObject();
			TaskElementData correctAnswer = taskObject.correctAnswerObject();
			
			if (userAnswer != null && userAnswer instanceof MultimediaTaskElementData) {
				addMultimediaFile((MultimediaTaskElementData) userAnswer, taskObject.getData());
			}

			if (correctAnswer != null && correctAnswer instanceof MultimediaTaskElementData) {
				addMultimediaFile((MultimediaTaskElementData) correctAnswer, taskObject.getCorrectAnswer());
			}
		}
	}

    private void addMultimediaFile(MultimediaTaskElementData userAnswer, DataChunk dataChunk) {
        if (userAnswer.isUrl() == false) {
            addFile(dataChunk);
        }
    }
	
	@Override
	protected Void doInBackground(Void... params) {
		publishProgress(0);
		int i = 0;
		
		for (Map.Entry<Long, DataChunk> entry : mFiles.entrySet()) {
			FileHandle file = mFileManager.dataFileForActivity(entry.getKey(), mActivity.getId());
			if (file != null && file.exists()) {
				String md5Hash = MD5.calculateMD5(file.getFile());
				// A matching hash under a different id means duplicate content. For example, if
				// ids 7 and 9 hash equally and 7 is met first in map order, chunk 9 gets id 7 and
				// raw data "7", and file 9 is deleted.
				if (mIdByHash.containsKey(md5Hash) && !mIdByHash.get(md5Hash).equals(entry.getKey())) {
					Log.d("GoTeam", "found duplicate file");
					entry.getValue().setId(mIdByHash.get(md5Hash));
					entry.getValue().setRawData(Long.toString(mIdByHash.get(md5Hash)));
					
					file.getFile().delete();
				} else {
					mIdByHash.put(md5Hash, entry.getKey());
				}
			}

			i += 1;
			// For example, three files give 33, 66 and 100 after the initial 0.
			publishProgress((int) (100.0f * i / mFiles.size()));
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread; the callback receives the total of 100 and then the current
		// percentage.
		mProgressCallback.call(100, values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		done();
	}
	
	public abstract void done();
}

package fi.fennovo.goteam.client.views.task_elements.check;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TaskElementData;
import fi.fennovo.goteam.client.views.task_elements.AbstractTaskElementView;

/**
 * The view used in the Answer-view.
 * Shows both the team photo and the correct answer photo.
 */
public class CheckPhotoAnswerElementView extends AbstractTaskElementView
{
	/** ImageView for the uploaded image */
	private ImageView mTeamAnswerImage = null;
	
	/** ImageView for the correct answer photo */
	private ImageView mCorrectAnswerImage = null;
	
	/** Bitmaps currently shown, recycled when replaced or destroyed */
	private Bitmap mTeamBitmap = null, mCorrectBitmap = null;
	
	/*
	 * Creates the layout and fills the ImageView with photos.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container){
		
		final View root = inflater.inflate(R.layout.check_element_photo, container, false);
		
		assert(root != null);
		
		mTeamAnswerImage = (ImageView) root.findViewById(R.id.task_element_photo_team_answer);
		mCorrectAnswerImage = (ImageView) root.findViewById(R.id.task_element_photo_correct_answer);
			
		update();
		
		return createView(root);
	}
	
	/*
	 * Updates the displayed answer data. (non-Javadoc)
	 * @see fi.fennovo.goteam.client.views.task_elements.AbstractTaskElementView#setAnswer(fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer)
	 */
	@Override
	public void setAnswer(final TaskElementAnswer answer){
		super.setAnswer(answer);
		
		update();
	}
	
	/**
	 * Updates the bitmaps.
	 */
	private void update(){
		if(mElement != null && mCorrectAnswerImage != null && mTeamAnswerImage != null){
			// Earlier bitmaps are detached and recycled before new ones are loaded, so repeated
			// setAnswer() calls don't keep old images in memory.
			mCorrectAnswerImage.setImageBitmap(null);
			mTeamAnswerImage.setImageBitmap(null);
			clearBitmaps();
			
			//set the correct answer photo (if exists)
			if(mElement.correctAnswerObject() != null){
				mCorrectBitmap = setImage(mElement.correctAnswerObject(), mCorrectAnswerImage);
				mCorrectAnswerImage.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the space in the layout, so the other photo stays in place.
				mCorrectAnswerImage.setVisibility(View.INVISIBLE);
			}
			
			//set the team answer photo (if exists)
			if(mAnswer != null && mAnswer.getAnswerObject() != null){
				mTeamBitmap = setImage(mAnswer.getAnswerObject(), mTeamAnswerImage);
				mTeamAnswerImage.setVisibility(View.VISIBLE);
			} else {
				mTeamAnswerImage.setVisibility(View.INVISIBLE);
			}	
		}
		
	}
	
	/**
	 * Gets the image from the data provider and sets it to the target ImageView.
	 * @param element element data object containing the image identifier
	 * @param target target ImageView
	 * @return the loaded bitmap, to be recycled later, or null if none was found
	 */
	private Bitmap setImage(final TaskElementData element, final ImageView target){
		// The assert runs only when assertions are enabled. Otherwise a wrong type fails at the
		// cast with a ClassCastException.
		assert(element != null && element instanceof MultimediaTaskElementData);
		final MultimediaTaskElementData multimedia = (MultimediaTaskElementData) element;
		
		Bitmap bitmap = null;
		
		// With no identifier there is nothing to load; the target ImageView is left unchanged and
		// nothing needs recycling.
		if(multimedia.getIdentifier() == null){
			return null;	
		}
		
		//get the bitmap from the data provider
		bitmap = mHostController.getHostFragment().getDataProvider().getImage(multimedia.getIdentifier());
		
		// When the data provider has no image, the ImageView keeps its current content and null is
		// returned.
		if(bitmap == null){
			return null;
		}
		
		//set the image to the ImageView
		target.setImageBitmap(bitmap);
		
		//return the bitmap so it can be recycled when no longer needed
		return bitmap;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Releases the bitmaps when the view is destroyed. Because the fields are nulled, a second
		// clear does nothing.
		clearBitmaps();
	}
	
	/**
	 * Recycle bitmaps
	 */
	private void clearBitmaps(){
		//help the GC by manually recycling the bitmaps
		//make sure bitmaps are not recycled elsewhere!
		if(mTeamBitmap != null) {
			mTeamBitmap.recycle();
			// Nulling the field after recycling prevents a second recycle on the next update() or
			// onDestroy().
			mTeamBitmap = null;
		}
		
		if(mCorrectBitmap != null){
			mCorrectBitmap.recycle();
			mCorrectBitmap = null;
		}
	}
}

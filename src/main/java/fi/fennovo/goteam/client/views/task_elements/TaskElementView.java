/*
 * Contract a task element view fulfils for its host fragment. The view receives the host, its task
 * element and its index, then builds and relabels its view. It follows the host's resume, pause
 * and destroy calls, and reads or restores its answer as a TaskElementAnswer.
 */
package fi.fennovo.goteam.client.views.task_elements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.fennovo.goteam.client.fragments.activity.ActivityViewFragment;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;

public interface TaskElementView {
    public void setHostController(ActivityViewFragment controller);
    public void setTaskElement(TaskElement element);
    public TaskElement getTaskElement();
    public void setElementIndex(int index);
    public int getElementIndex();

    public View createView(LayoutInflater inflater, ViewGroup root);
    public void updateTexts(View root);

    public void onResume();
    public void onPause();
    public void onDestroy();

    public TaskElementAnswer getAnswer();
    public void setAnswer(TaskElementAnswer answer);
}

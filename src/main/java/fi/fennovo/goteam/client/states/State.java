/*
 * Keeps the common lifecycle of an application state: a model of type T built by reflection from a
 * model class, an active flag set by entering and cleared by exiting, the data handed over on a
 * state change, and collaborators injected through setters. A fresh entry replaces the model with
 * a new instance, while a resumed entry keeps the current model, for example one restored through
 * setModel. Subclasses supply a persistence id.
 */
package fi.fennovo.goteam.client.states;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.location.ILocationManager;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.ActivityTemplate;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.network.ActivityBackend;
import fi.fennovo.goteam.client.persistence.IBinaryDataProvider;
import fi.fennovo.goteam.client.protocols.PlayTimer;
import fi.fennovo.goteam.client.protocols.StateChanger;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.sound.ISoundPlayer;

import java.util.Map;

public abstract class State<T>
{
  /**
   * Null when the no-argument constructor was used; in that case entering never replaces the
   * model.
   */
  private final Class<? extends T> mModelClass;
  
  private boolean mIsActive = false;
  
  protected Map<String, Object> mStateChangeData;
  
  protected T mModel = null;
  protected ActivityData mActivityData = null;
  protected Activity mActivity = null;
  protected ActivityBackend mBackend = null;
  protected StateChanger mStateChanger = null;
  protected ViewManager mViewManager = null;
  protected IBinaryDataProvider mDataProvider = null;
  protected ILocationManager mLocationManager = null;
  protected ISoundPlayer mSoundPlayer = null;
  protected PlayTimer mPlayTimer = null;
  protected IKeyManager mKeyManager = null;
  
  /**
   * The model stays null here until setModel is called, because there is no class to instantiate.
   */
  protected State(){
	  this.mModelClass = null;
  }
  
  protected State(Class<? extends T> modelClass)
  {
    this.mModelClass = modelClass;
    
    try 
    {
      // newInstance needs an accessible no-argument constructor, and any failure is rethrown
      // wrapped in a RuntimeException, so the state cannot be built without a model.
      mModel = this.mModelClass.newInstance();
    } 
    catch (Exception e) 
    {
      throw new RuntimeException(e);
    }
  }
  
  public boolean isActive()
  {
    return mIsActive;
  }
  
  public ActivityTemplate getActivityTemplate()
  {
    // Returns null instead of throwing when no activity has been set yet.
    return (mActivity != null) ? mActivity.getTemplate() : null;
  }
  
  public void enterWithResumingFlag(boolean resuming, Map<String, Object> data)
  {
    Log.d("GoTeam", "Entering state: " + this.getClass().getSimpleName() + " resume: " + resuming);
    mIsActive = true;
    
    // The change data is stored on both fresh and resumed entries.
    mStateChangeData = data;
    
    // Only a fresh entry discards the model, so a resumed state keeps its progress.
    if (resuming == false)
    {
      if(mModelClass != null)
      {
        try 
        {
          mModel = this.mModelClass.newInstance();
        } 
        catch (Exception e) 
        {
          throw new RuntimeException(e);
        }
      }
    }
  }
  
  public void exit()
  {
    Log.d("GoTeam", "Exiting state " + this.getClass().getSimpleName());
    // Only the flag is cleared; the model and collaborators stay in place for a later resume.
    mIsActive = false;
  }
  
  public T getModel()
  {
    return mModel;
  }
  
  public Map<String, Object> getStateChangeData()
  {
    return mStateChangeData;
  }
  
  public void setModel(T m)
  {
    mModel = m;
  }
  
  public void setStateChangeData(Map<String, Object> o)
  {
    mStateChangeData = o;
  }
  
  /**
   * These setters only store references and none are checked for null, so each collaborator must
   * be set before subclass code that uses it runs.
   */
  public void setActivityData(ActivityData m)
  {
    mActivityData = m;
  }
  
  public void setActivity(Activity a)
  {
    mActivity = a;
  }
  
  public void setStateChanger(StateChanger s)
  {
    mStateChanger = s;
  }
  
  public void setViewManager(ViewManager v)
  {
    mViewManager = v;
  }
  
  public void setLocationManager(ILocationManager v)
  {
    mLocationManager = v;
  }
  
  public void setBackend(ActivityBackend b)
  {
    mBackend = b;
  }
  
  public void setDataProvider(IBinaryDataProvider b)
  {
    mDataProvider = b;
  }
  
  public void setSoundPlayer(ISoundPlayer s)
  {
    mSoundPlayer = s;
  }
  
  public void setPlayTimer(PlayTimer s) 
  {
    mPlayTimer = s;
  }
  
  public void setKeyManager(IKeyManager k)
  {
    mKeyManager = k;
  }
  
  public abstract String getPersistenceId();
}

/*
 * Builds the views for states in which a team moves through an activity, choosing between a guide
 * view and a map view and letting subclasses fill each view model before it is shown. These states
 * opt into handling of leaving the activity zone.
 */
package fi.fennovo.goteam.client.states;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.runtime.view.GuideViewModel;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager.ViewId;

public abstract class TravellingState<T> extends ActivityState<T>
{
  protected TravellingState() { }
  
  protected TravellingState(Class<? extends T> modelClass)
  {
    super(modelClass);
  }
  
  @Override
  protected boolean shouldHandleOutOfActivityZone()
  {
    return true;
  }
  
  protected final void showMapOrGuideView()
  {
    // The map appears only when the guide is not already on screen and canUseMap allows it;
    // otherwise the guide is shown or kept.
    if( (mViewManager.isCurrentView(ViewId.GUIDE_VIEW) == true) || (canUseMap() == false) )
    {
      showGuideView();
    }
    else
    {
      showMapView();
    }
  }
  
  protected final void showGuideView()
  {
    Log.d("GoTeam", "Showing guide view");
    
    GuideViewModel model = new GuideViewModel();

    // The map button is shown on the guide view and hidden on the map view.
    mViewManager.showMapButton(true);
    // Hooks run before showView, so subclass changes are already in the model that gets shown.
    guideViewChangeHook(model);
    mViewManager.showView(ViewId.GUIDE_VIEW, model);
  }

  protected final void showMapView()
  {
    Log.d("GoTeam", "Showing map view");
    
    MapViewModel model = new MapViewModel();

    mViewManager.showMapButton(false);
    model.setBackend(mBackend);
    mapViewChangeHook(model);
    mViewManager.showView(ViewId.MAP_VIEW, model);
  }
  
  /* Override in subclass: */

  protected void guideViewChangeHook(GuideViewModel model)
  {
    
  }
  
  protected void mapViewChangeHook(MapViewModel model)
  {
    
  }
}

/*
 * Picks the team's next target checkpoint and then changes to TravellingToCheckpointState. It
 * keeps the routable connections leaving the previous checkpoint, or the template's starting
 * connections at the start, and chooses among them by routing type: the team picks in a view,
 * answer correctness or priority decides, or the choice is made offline or by the backend. Without
 * a usable connection the team leaves its graph for another graph's start checkpoint, picked on
 * the map or automatically, and with none left it routes to the finish area. Event handlers feed
 * view picks and reloads back in, while mDisableReload holds reloads off.
 */
package fi.fennovo.goteam.client.states;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.CheckPointSelectedFromMapEvent;
import fi.fennovo.goteam.client.events.ConnectionSelectedEvent;
import fi.fennovo.goteam.client.events.ConnectionSelectedInViewEvent;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.KeysChangedEvent;
import fi.fennovo.goteam.client.events.PointsChangedEvent;
import fi.fennovo.goteam.client.events.TeamReachedFinishWithoutFinishArea;
import fi.fennovo.goteam.client.models.backend.activity.ActivityTemplate;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;
import fi.fennovo.goteam.client.models.backend.route_calculation.RouteCalculationInfo;
import fi.fennovo.goteam.client.models.runtime.view.ConnectionSelectionViewModel;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager.ViewId;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectingNextTargetState extends ActivityState<Object>
{
    // ---- Keys ------------------------------------------------------------------------------------------------------------

    public static final String ANSWER_CORRECTNESS = "answercorrectness";


    // ---- Private Members --------------------------------------------------------------------------------------------------

    private ViewId mViewOpenedByThisState = null;
    /**
     * True from a final selection, or from the start of a backend call until its callback runs or
     * selection restarts. While it is set, reloads are ignored, GPS arrival is off and
     * shouldHandleOutOfActivityZone returns false. mViewOpenedByThisState records which selection
     * view this state opened, so reloads only restart selection for views it owns.
     */
    private boolean mDisableReload = false;


    // ---- StateMachineNode:overrides --------------------------------------------------------------------------------------

    @Override
    public void enterWithResumingFlag(boolean resuming, Map<String, Object> changeData)
    {
        super.enterWithResumingFlag(resuming, changeData);

        Helpers.registerEvents(this, true);

        startSelect();
    }

    @Override
    public String getPersistenceId()
    {
        return "selectingNextTargetState";
    }


    // ---- State:overrides --------------------------------------------------------------------------------------------------

    @Override
    public boolean canUseCompass()
    {
        return false;
    }

    @Override
    public boolean canArriveToGPSCheckpoints()
    {
        // No arrival counts while the connection selection view opened here is showing, or while
        // mDisableReload is set.
        return canUseMap() && (mViewOpenedByThisState != ViewId.CONNECTION_SELECTION_VIEW) && !mDisableReload;
    }

    @Override
    protected boolean shouldHandleOutOfActivityZone()
    {
        return !mDisableReload;
    }


    // ---- Private methods --------------------------------------------------------------------------------------------------

    private void startSelect()
    {
        // Both fields are reset, so each selection pass, including a reload, starts with no view
        // owned and reloads allowed.
        mViewOpenedByThisState = ViewId.NONE;
        mDisableReload = false;

        // A null previous checkpoint means nothing has been visited yet, so the template's
        // starting connections and routing settings are used.
        if (mActivityData.getPreviousCheckpoint() == null)
        {
            selectFirstTarget();
        }
        else
        {
            selectNextTarget();
        }
    }

    private void selectFirstTarget()
    {
        selectNextTarget(getActivityTemplate().getStartingConnections(), getActivityTemplate().getStartRoutingType(), getActivityTemplate().getStartRoutingInstructions());
    }

    private void selectNextTarget()
    {
        selectNextTarget(mActivityData.getPreviousCheckpoint().getStartingConnections(),
                mActivityData.getPreviousCheckpoint().getRoutingType(),
                mActivityData.getPreviousCheckpoint().getRoutingInstructions());
    }

    /**
     * Select next target from given connections set. Will go to next start graph
     * point if given list is empty (no connections) or if team has been thrown out
     * of graph earlier.
     *
     * @param connections         Connections set
     * @param selectionRoutingType Routing type to use for connection selection
     * @param routingInstructions Possible instructions for team when selecting
     *                            next checkpoint via view
     */
    private void selectNextTarget(List<Connection> connections, String selectionRoutingType, String routingInstructions)
    {
        // An earlier throw out of the graph overrides any connections, so the team keeps moving
        // between graph start checkpoints.
        if (connections.size() > 0 && !mActivityData.getThrownOutOfGraph())
        {
            selectNextConnection(connections, selectionRoutingType, routingInstructions);
        }
        else
        {
            selectNextGraphStartingCheckpoint();
        }
    }

    private void selectNextConnection(List<Connection> connections, String selectionRoutingType, String routingInstructions)
    {
        // Only the routable subset can be chosen; the view still gets the full list, with the
        // subset marked as selectable.
        List<Connection> selectableConnections = mOfflineRouter.routableConnections(connections);

        Log.d("GoTeam", "Selecting from " + connections.size() + " connections. " + selectableConnections.size() +
                                     " are selectable");

        if (selectableConnections.size() == 0)
        {
            throwTeamOutOfGraph();

            selectNextGraphStartingCheckpoint();
        }
        else if (ActivityTemplate.RoutingType.TEAM.eq(selectionRoutingType))
        {
            selectNextConnectionUsingView(connections, selectableConnections, routingInstructions);
        }
        else if (ActivityTemplate.RoutingType.ANSWER.eq(selectionRoutingType))
        {
            selectNextConnectionByAnswer(selectableConnections);
        }
        else if (ActivityTemplate.RoutingType.PRIORITIZED.eq(selectionRoutingType))
        {
            selectNextConnectionByPriority(selectableConnections);
        }
        else
        {
            selectNextConnectionAutomatically(selectableConnections);
        }
    }

    /**
     * Marks checkpoints in team's current graph as visited
     */
    private void throwTeamOutOfGraph()
    {
        Log.d("GoTeam", "No connections to select. Throwing team out of graph.");

        // Every checkpoint in the previous checkpoint's graph is marked visited. The flag then
        // makes later calls to selectNextTarget skip connections and go to graph start
        // checkpoints.
        mOfflineRouter.markCheckpointsAsVisited(mOfflineRouter.checkpointsInSameGraph(mActivityData.getPreviousCheckpoint()));
        mActivityData.setThrownOutOfGraph(true);
    }

    private void selectNextConnectionUsingView(List<Connection> connections, List<Connection> selectableConnections,
                                               String routingInstructions)
    {
        Log.d("GoTeam", "Selecting next connection using view");

        // The on-demand task and QR buttons are hidden while the team chooses a connection.
        mViewManager.setOnDemandTaskButtonHidden(true);
        mViewManager.setQRCodeButtonHidden(true);

        ConnectionSelectionViewModel model = new ConnectionSelectionViewModel();
        model.setConnections(connections);
        model.setSelectableConnections(new HashSet<>(selectableConnections));
        model.setInstructions(routingInstructions);

        mViewOpenedByThisState = ViewId.CONNECTION_SELECTION_VIEW;
        mViewManager.showView(ViewId.CONNECTION_SELECTION_VIEW, model);
    }

    private void selectNextConnectionAutomatically(List<Connection> selectableConnections)
    {
        Log.d("GoTeam", "Selecting next connection automatically");

        if (getActivityTemplate().getOffline() || selectableConnections.size() == 1)
        {
            // If there is only one possible selection, ActivityBackend is not needed
            selectNextConnectionOffline(selectableConnections);
        }
        else
        {
            selectNextConnectionBackend(selectableConnections);
        }
    }

    private void selectNextConnectionByAnswer(List<Connection> selectableConnections)
    {
        // Correctness comes from the state change data; a stored 0.75 is logged as 75.0%.
        Log.d("GoTeam", "Selecting next connection by answer correctness (" + getAnswerCorrectness() * 100.0 + "%)");

        Connection selectedConnection = mOfflineRouter.selectConnectionByAnswerCorrectness(selectableConnections,
                getAnswerCorrectness());

        // A null choice is handled like having no routable connection: the team leaves its graph.
        if (selectedConnection == null)
        {
            throwTeamOutOfGraph();

            selectNextGraphStartingCheckpoint();
        }
        else
        {
            selectConnection(selectedConnection);
        }
    }

    private void selectNextConnectionByPriority(List<Connection> selectableConnections)
    {
        Log.d("GoTeam", "Selecting next connection by priority");

        Connection selectedConnection = mOfflineRouter.selectConnectionByPriority(selectableConnections);

        if (selectedConnection == null)
        {
            throwTeamOutOfGraph();

            selectNextGraphStartingCheckpoint();
        }
        else
        {
            selectConnection(selectedConnection);
        }
    }

    private void selectNextConnectionOffline(List<Connection> selectableConnections)
    {
        Log.d("GoTeam", "Selecting next connection offline");

        Connection selectedConnection = mOfflineRouter.selectConnection(selectableConnections);
        selectConnection(selectedConnection);
    }

    private void selectNextConnectionBackend(final List<Connection> selectableConnections)
    {
        Log.d("GoTeam", "Selecting next connection using backend");

        RouteCalculationInfo routeInfo = RouteCalculationInfo.routeCalculationInfoWithConnections(selectableConnections,
                mActivityData.getCoordinate());

        mViewManager.showLoadingDialog();

        // Reloads are held off during the request, so an event cannot restart selection and start
        // a second backend call while this one is pending.
        mDisableReload = true;
        mBackend.getNextCheckpoint(routeInfo, new NetworkCallback<Long>()
        {
            @Override
            public void call(Long nextCheckpointId)
            {
                mViewManager.hideLoadingDialog();
                mDisableReload = false;

                // On success the returned id must match the end of one of the connections sent; an
                // id outside them, or null, fails the assertion. On error the same connections are
                // chosen offline.
                if (!hasError())
                {
                    Connection selectedConnection = null;

                    for (Connection connection : selectableConnections)
                    {
                        if (connection.getEndId().equals(nextCheckpointId))
                        {
                            selectedConnection = connection;
                            break;
                        }
                    }

                    if (selectedConnection == null)
                    {
                        throw new AssertionError("SelectedConnection should not be null");
                    }

                    selectConnection(selectedConnection);
                }
                else
                {
                    Log.w("GoTeam", "ActivityBackend routing failed, falling back to offline routing");

                    selectNextConnectionOffline(selectableConnections);
                }
            }
        });
    }

    private void selectConnection(Connection connection)
    {
        // Set before the state change, so no reload can restart selection once a connection is
        // chosen.
        mDisableReload = true;

        // The target is resolved from the connection's end id in the template.
        mActivityData.setTargetCheckpoint(getActivityTemplate().checkpointById(connection.getEndId()));

        // An optional connection leaves the current graph. Its checkpoints are marked visited and
        // the thrown-out flag is set, so the next selection goes to another graph's start
        // checkpoint.
        if (connection.getIsConnectionOptional())
        {
            mOfflineRouter.markCheckpointsAsVisited(mOfflineRouter.checkpointsInSameGraph(mActivityData.getPreviousCheckpoint()));
            mActivityData.setThrownOutOfGraph(true);
        }

        mActivityData.setCurrentConnection(connection);
        logSelectedCheckpoint(mActivityData.getTargetCheckpoint());

        // Listeners get the chosen connection before the state changes to travelling.
        EventBus.getDefault().post(new ConnectionSelectedEvent(connection));

        mStateChanger.changeState(TravellingToCheckpointState.class, null);
    }

    private void selectNextGraphStartingCheckpoint()
    {
        List<Checkpoint> startingCheckpoints = mOfflineRouter.routableGraphStartingCheckpoints();

        // With no routable graph start checkpoint left, routing ends at the finish area.
        if (startingCheckpoints.isEmpty())
        {
            routeToFinishArea();
        }
        else if (canUseMap())
        {
            // When the map is usable, the team picks the start checkpoint there and the pick
            // arrives as CheckPointSelectedFromMapEvent.
            selectGraphStartingCheckpointUsingMap(startingCheckpoints);
        }
        else
        {
            selectGraphStartingCheckpointAutomatically(startingCheckpoints);
        }
    }

    private void routeToFinishArea()
    {
        Log.d("GoTeam", "Selecting finish area as target");

        // With a finish area, a non-cancellable dialog is shown and closing it moves to
        // TravellingToFinishAreaState. Without one, TeamReachedFinishWithoutFinishArea is posted
        // and no state change is made here.
        if (getActivityTemplate().getFinishArea() != null)
        {
            BaseDialog dialog = new SimpleDialog.Builder().text(R.string.state_snts_last_checkpoint)
                                                          .cancellable(false)
                                                          .build();

            dialog.addCloseCallback(new CallbackBlock<BaseDialog>()
            {
                @Override
                public void call(BaseDialog param)
                {
                    mStateChanger.changeState(TravellingToFinishAreaState.class, null);
                }
            });

            mViewManager.showDialog(dialog, 4000);
        }
        else
        {
            EventBus.getDefault().post(new TeamReachedFinishWithoutFinishArea());
        }
    }

    private void selectGraphStartingCheckpointUsingMap(List<Checkpoint> checkpoints)
    {
        MapViewModel model = new MapViewModel();
        model.setCheckpoints(checkpoints);
        // The map model gets the backend and the start checkpoints the team may pick from.
        model.setBackend(mBackend);

        mViewOpenedByThisState = ViewId.MAP_VIEW;
        mViewManager.showView(ViewId.MAP_VIEW, model);
    }

    private void selectGraphStartingCheckpointAutomatically(List<Checkpoint> checkpoints)
    {
        Log.d("GoTeam", "Selecting graph starting checkpoint automatically");

        // As with connections, offline activities or a single candidate skip the backend.
        if (getActivityTemplate().getOffline() || checkpoints.size() == 1)
        {
            selectGraphStartingCheckpointUsingOffline(checkpoints);
        }
        else
        {
            selectGraphStartingCheckpointUsingBackend(checkpoints);
        }
    }

    /**
     * Select one of given checkpoints as next target
     *
     * @param checkpoints Checkpoints
     */
    private void selectGraphStartingCheckpointUsingOffline(List<Checkpoint> checkpoints)
    {
        Log.d("GoTeam", "Selecting next target offline");

        // The offline router chooses from the candidates using the team's current coordinate.
        Checkpoint nextCheckpoint = mOfflineRouter.selectCheckPoint(checkpoints, mActivityData.getCoordinate());

        selectCheckpointAsTarget(nextCheckpoint);
    }

    /**
     * Select one of given checkpoints as next target
     *
     * @param checkpoints Checkpoints
     */
    private void selectGraphStartingCheckpointUsingBackend(final List<Checkpoint> checkpoints)
    {
        RouteCalculationInfo routeInfo = RouteCalculationInfo.routeCalculationInfoWithCheckpoints(checkpoints,
                mActivityData.getCoordinate());

        mViewManager.showLoadingDialog();

        // Reloads are held off while the request is pending, as in the connection case.
        mDisableReload = true;
        mBackend.getNextCheckpoint(routeInfo, new NetworkCallback<Long>()
        {
            @Override
            public void call(Long nextCheckpointId)
            {
                mViewManager.hideLoadingDialog();
                mDisableReload = false;

                // On error the same checkpoints are routed offline. On success the id is looked up
                // in the template, and a null id fails the assertion.
                if (hasError())
                {
                    Log.e("GoTeam", "ActivityBackend routing failed. Falling back to offline routing.");

                    selectGraphStartingCheckpointUsingOffline(checkpoints);
                }
                else
                {
                    if (nextCheckpointId == null)
                    {
                        throw new AssertionError("NextCheckpointId should not be null");
                    }

                    selectCheckpointAsTarget(getActivityTemplate().checkpointById(nextCheckpointId));
                }
            }
        });
    }

    private void selectCheckpointAsTarget(Checkpoint checkpoint)
    {
        // The current connection is cleared because a graph start checkpoint is targeted without
        // one.
        mActivityData.setCurrentConnection(null);

        mActivityData.setTargetCheckpoint(checkpoint);

        logSelectedCheckpoint(checkpoint);

        mStateChanger.changeState(TravellingToCheckpointState.class, null);
    }


    // ---- Events from UI ----------------------------------------------------------------------------------------------------

    public void onEvent(ConnectionSelectedInViewEvent event)
    {
        Log.d("GoTeam", "Team selected connection");
        // The chosen connection goes through the same selectConnection path as automatic choices.
        selectConnection(event.getObject());
    }

    public void onEvent(CheckPointSelectedFromMapEvent event)
    {
        Log.d("GoTeam", "New checkpoint selected from map");
        selectCheckpointAsTarget(event.getObject());
    }


    // ---- Event for keeping the checkpoint map up to date -------------------------------------------------------------------

    public void onEvent(PointsChangedEvent event)
    {
        // Point changes re-run selection when a selection view opened by this state is showing.
        reloadIfNeeded();
    }

    @Override
    public void onEvent(KeysChangedEvent event)
    {
        // The base handler runs first, then the same reload as for point changes.
        super.onEvent(event);
        reloadIfNeeded();
    }

    /**
     * Check this when visibility range option is set to true
     *
     * @param event Coordinate Updated event
     */
    public void onEvent(CoordinateUpdatedEvent event)
    {
        // The visibility range flag is cleared before reloading, so the map is rebuilt once per
        // set flag and not on every coordinate update.
        if (mActivityData.getAccessibleCheckpointsWithVisibilityRange() && mViewOpenedByThisState == ViewId.MAP_VIEW)
        {
            mActivityData.setAccessibleCheckpointsWithVisibilityRange(false);
            reloadIfNeeded();
        }
    }

    private void reloadIfNeeded()
    {
        // QR button visibility is updated even when the reload itself is skipped.
        updateQrCodeButtonVisibility();

        if (mDisableReload)
        {
            return;
        }

        // Only a map or connection view opened by this state is rebuilt; after an automatic choice
        // there is nothing to reload.
        if (mViewOpenedByThisState == ViewId.MAP_VIEW || mViewOpenedByThisState == ViewId.CONNECTION_SELECTION_VIEW)
        {
            startSelect();
        }
    }


    // ---- Other private methods ----------------------------------------------------------------------------------------------

    private void logSelectedCheckpoint(Checkpoint cp)
    {
        Log.d("GoTeam", String.format("Selected checkpoint \"%s\" as target. qr:%d floating:%d invisible:%d",
                cp.getName(), cp.isQRCheckpoint() ? 1 : 0, cp.isFloatingCheckpoint() ? 1 : 0,
                cp.isInvisibleCheckpoint() ? 1 : 0));
    }

    private double getAnswerCorrectness()
    {
        // Missing change data or a missing key gives 0.0; otherwise the stored value is cast to
        // Double.
        return (mStateChangeData == null || mStateChangeData.get(ANSWER_CORRECTNESS) == null)
                ? 0.0 : (Double) mStateChangeData.get(ANSWER_CORRECTNESS);
    }
}

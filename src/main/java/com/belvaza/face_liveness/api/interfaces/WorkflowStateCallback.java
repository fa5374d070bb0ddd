package com.belvaza.face_liveness.api.interfaces;

public interface WorkflowStateCallback {

    /**
     * Workflow stage passed to workflowStateCallback together with an event command string.
     */
    enum WorkflowState {
        PREPARING,
        DEVICE_IN_POSITION,
        HOLD_STEADY,
        CAPTURING,
        EVENT,
        SHOW_UI,
        HIDE_UI,
        POST_PROCESSING,
        COMPLETE,
        WORKFLOW_COMPLETE,
        TIMEDOUT,
        ABORT,
        SENSOR_ERROR
    }

    /**
     * Callback with the current workflow state subscribed by the host to this callback
     * @param state current workflow state
     * @param event_command string command indicating the current event
     */
    void workflowStateCallback(WorkflowState state, String event_command);
}

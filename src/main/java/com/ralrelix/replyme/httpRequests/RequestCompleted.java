package com.ralrelix.replyme.httpRequests;

import org.json.JSONObject;

/*
    This interfaces receives the respond when on internet request.

    @onDataRequestComplete returns a server respond as JSONObject
    @internetConnectionProblem returns an error message on the problem
 */
public interface RequestCompleted {

    /**
     * results is null when the request or the JSON parsing failed.
     */
    void onDataRequestComplete(JSONObject results);
    void internetConnectionProblem(String errorMessage);
}

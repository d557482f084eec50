/*
 * An HTTP response extended with the activities parsed from its body, plus checks that classify
 * the status code for success, retry and conflict.
 */
package io.edo.api.edo.support;

import io.edo.db.EActivity;
import io.edo.utils.HttpRequests;
import io.edo.utils.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EResponse extends HttpRequests.Response {

    public EResponse(int errorCode) {
        this.code = errorCode;
    }

    public EResponse(int errorCode, EActivity activity) {
        this.code = errorCode;
        setActivity(activity);
    }

    public EResponse(HttpRequests.Response httpResponse) {
        this.code = httpResponse.code;
        this.headers = httpResponse.headers;
        this.content = httpResponse.content;
    }

    public EResponse(EActivity activity) {
        setActivity(activity);
    }

    public EResponse() {
    }

    public EResponse(List<EActivity> activityList) {
        this.activities = activityList;
    }


    /**
     * Starts empty. setActivity replaces it with a fixed-size, single-element list.
     */
    public List<EActivity> activities = new ArrayList<EActivity>();



    public void setActivity(EActivity activity) {
        activities = Arrays.asList(new EActivity[] {activity});
    }

    @Override
    public boolean isOK() {
        return (this.code == 200);
    }

    /**
     * Uses the same rule as ERequest: codes above 500 except 5000.
     */
    public boolean hasRetryError() {
        return ERequest.isRetryError(this.code);
    }

    public boolean hasConflictError() {
        return (this.code == 409);
    }

    public int activitiesCount() {
        return Lists.size(activities);
    }

    /**
     * Gives the reason of the first activity with an error, or null when there is none.
     */
    public String getReason() {

        if(Lists.size(activities) > 0) {

            for (EActivity activity : activities) {
                if(activity.getError() != null) {
                    return activity.getError().reason;
                }
            }
        }

        return null;
    }

}

/*
 * Builds a new in-memory EResource of kind "edo#channel" holding a queue size and three timing
 * values, without saving it to the database.
 */
package io.edo.db.support;

import io.edo.db.EResource;

public class EChannelInfos
{
    public static EResource create(int queueSize, Long openTime, Long firstHBTime, Long activityProcessTime)
    {
        EResource res = new EResource();
        {
            res.setKind("edo#channel");
            res.queueSize = queueSize;
            res.openTime = openTime;
            res.firstHBTime = firstHBTime;
            res.activityProcessTime = activityProcessTime;
        }

        return res;
    }
}

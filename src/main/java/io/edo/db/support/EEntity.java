package io.edo.db.support;

import com.google.gson.JsonElement;

public interface EEntity
{
    // Return the invoker as a plain EEntity.
    EEntity getEEntity();
    /**
     * Matched against the "_id" field when checking managed lists.
     */
    String getId();
    String getKind();
    String toJson();
    JsonElement toJSONObject();
}

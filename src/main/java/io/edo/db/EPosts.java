/*
 * Builds a post resource of kind "edo#post" with author, text, attachments, one position and the
 * current time; nothing is written to a Realm here.
 */
package io.edo.db;

import java.util.List;

public class EPosts {
    public static EResource create(EPosition position, String userId, String text, List<EResource> attachments){
        EResource post = new EResource();
        post.setKind("edo#post");
        post.setCreatedBy(userId);
        post.setText(text);
        post.setAttachments(attachments);
        post.addPosition(position);
        post.setcDate(System.currentTimeMillis());
        post.setmDate(System.currentTimeMillis());
        return post;
    }
}

/*
 * Creates a reference resource of kind "edo#ref" wrapping one content resource at the given
 * position.
 */
package io.edo.db;

import java.util.ArrayList;
import java.util.List;

public class EReferences {
    public static EResource create(EPosition position, EResource content){
        EResource ref = new EResource();
        ref.setKind("edo#ref");
        List<EResource> contents = new ArrayList<EResource>();
        // Realm-managed content is detached with copyFromRealm, so the reference holds a
        // standalone copy; unmanaged content is used as is.
        if(content.isManaged()==false)
            contents.add(content);
        else
            contents.add(content.getRealm().copyFromRealm(content));
        ref.setContents(contents);
        ref.addPosition(position);
        ref.setcDate(System.currentTimeMillis());
        ref.setmDate(System.currentTimeMillis());
        
        return ref;
    }
}

/*
 * Builds a project resource of kind "edo#project" at the given position, optionally holding one
 * content resource.
 */
package io.edo.db;

public class EProjects {
    public static EResource create(EPosition position, String name, EResource content){
        EResource project = new EResource();
        project.setName(name);
        project.setKind("edo#project");
        if(content!=null){
            // The content gets a position derived from the project with location "content" before
            // being added as its content.
            EPosition pos = project.toPosition("content");
            content.addPosition(pos);
            project.addContent(content);
        }
        project.addPosition(position);
        project.setcDate(System.currentTimeMillis());
        project.setmDate(System.currentTimeMillis());
        
        return project;
    }
}

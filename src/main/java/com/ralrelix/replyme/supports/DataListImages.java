/*
 * Holds a bare pair of strings, each with a getter and setter that store and return it unchanged,
 * with no check on null or format.
 */
package com.ralrelix.replyme.supports;

/**
 * One extra profile picture: the server id (null for a picture picked but not yet uploaded) and
 * the URL or file:// path it is shown from.
 */
public class DataListImages {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

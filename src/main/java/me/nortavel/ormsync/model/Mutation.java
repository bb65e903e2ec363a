package me.nortavel.ormsync.model;

/**
 * A change to a synced table: the table, the HTTP method and the object as JSON.
 */
public class Mutation extends OrmObject {

    private String mTable;
    private String mMethod;
    private String mData;
}

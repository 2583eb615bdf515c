/*
 * Declares the contract for a store of LocationModel records that accepts TSLocation or JSON
 * input, hands records back singly or in lists and reports most outcomes as booleans.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

import java.util.List;

public interface LocationDAO {
    List<LocationModel> all();
    /**
     * The limit is a boxed Integer, so a caller may pass null.
     */
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    boolean unlock(LocationModel model);
    boolean unlock(List<LocationModel> models);
    boolean unlock();
    boolean persist(TSLocation location);
    boolean persist(JSONObject json);
    void prune(int age);
    boolean destroy(LocationModel model);
    void destroyAll(List<LocationModel> models);
    boolean clear();
    int count();
    void close();
}

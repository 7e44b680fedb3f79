/*
 * Wraps the list of TopCategory items the response carries under data.
 */
package ua.lormelor.common.models;

import java.util.List;

public class TopCategoriesResponse {
    private List<TopCategory> data;

    public List<TopCategory> getData() {
        return data;
    }
}

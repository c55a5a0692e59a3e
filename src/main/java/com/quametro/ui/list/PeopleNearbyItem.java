/*
 * Holds one nearby person for display; natural order is ascending distance.
 */
package com.quametro.ui.list;

import com.quametro.connect.WeLikeUser;

public class PeopleNearbyItem implements Comparable<PeopleNearbyItem> {

    public String name;

    public String avatar;

    public String phone;

    public double within;

    public double distance;

    public String whatsup;

    public WeLikeUser user;

    /**
     * Double.compare gives NaN and -0.0 a fixed order, so sorting stays consistent.
     */
    @Override
    public int compareTo(PeopleNearbyItem o) {
        return Double.compare(distance, o.distance);
    }

}

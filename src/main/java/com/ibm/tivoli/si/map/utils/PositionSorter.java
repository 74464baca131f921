/*
 * Collects points, each given as latitude, longitude and an integer id, sorts them by Position's
 * ordering, and returns the ids in that order. Callers add every point, call sort, then read
 * getUidArray; reading before sort gives insertion order.
 */
package com.ibm.tivoli.si.map.utils;

import java.util.ArrayList;
import java.util.Collections;

public class PositionSorter {

    private ArrayList<Position> positionList = new ArrayList<Position>();

    public void add(double y, double x, int i) {
        positionList.add(new Position(y, x, i));
    }

    public int getSize() {
        return positionList.size();
    }

    public void sort() {
        Collections.sort(positionList);
    }

    public int[] getUidArray(){
        int[] result = new int[positionList.size()];

        for (int i = 0; i < positionList.size(); i++) {
            result[i] = positionList.get(i).uid;
        }

        return result;
    }

    private class Position implements Comparable<Position> {
        public double latitudey;
        public double longitudex;
        public int uid;

        public Position(double y, double x, int i) {
            this.latitudey = y;
            this.longitudex = x;
            this.uid = i;
        }

        @Override
        public int compareTo(Position o) {
            // The arguments are swapped (other before this), so the order is descending: with
            // latitudes 10 and 5, compare(5, 10) is negative for the 10 point, which puts it
            // first. Equal latitudes fall back to longitude, also in descending order.
            int lati = Double.compare(o.latitudey,this.latitudey);
            int longi = Double.compare(o.longitudex, this.longitudex);

            if(lati < 0) return -1;
            else if(lati == 0){
                if(longi == 0) return 0;
                else if (longi < 0) return -1;
                else if (longi > 0) return 1;
            }else if (lati > 0){
                // A lower latitude sorts after, whatever the longitude.
                return 1;
            }

            return 0;
        }


    }
}

/*
 * Stand-in for Google Play services vision's Tracker (play-services-vision), which no registry
 * here serves. Only the member the app calls.
 */
package com.google.android.gms.vision;

public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }
}

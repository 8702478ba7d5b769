/*
 * Stand-in for Google Play services vision's FocusingProcessor (play-services-vision), which no
 * registry here serves. Only the members the app calls: it follows one item, chosen by
 * selectFocus, and tells the tracker when a new one is taken; a frame without that item ends the
 * focus.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class FocusingProcessor<T> implements Detector.Processor<T> {

    private final Detector<T> detector;
    private final Tracker<T> tracker;
    private boolean focused;
    private int focusId;

    public FocusingProcessor(Detector<T> detector, Tracker<T> tracker) {
        this.detector = detector;
        this.tracker = tracker;
    }

    public abstract int selectFocus(Detector.Detections<T> detections);

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        if (focused && items.get(focusId) != null)
            return;
        focused = false;
        if (items.size() == 0)
            return;
        focusId = selectFocus(detections);
        T item = items.get(focusId);
        if (item == null)
            return;
        focused = true;
        detector.setFocus(focusId);
        tracker.onNewItem(focusId, item);
    }

    @Override
    public void release() {
        focused = false;
    }
}

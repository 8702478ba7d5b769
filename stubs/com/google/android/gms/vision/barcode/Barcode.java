/*
 * Stand-in for Google Play services vision's Barcode (play-services-vision), which no registry
 * here serves. Only the fields the app reads: the format flag and the decoded text.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public int format;
    public String rawValue;
}

/*
 * Stand-in for the Play services exception of the same name: Play services don't exist here (and
 * the served versions are androidx-based).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}

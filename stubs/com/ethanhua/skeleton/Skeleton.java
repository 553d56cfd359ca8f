/*
 * Stand-in for the Skeleton placeholder library (com.ethanhua.skeleton), which no package registry
 * reachable here serves. Own code written from the calls in AdvertisingFragment.
 */
package com.ethanhua.skeleton;

import android.support.v7.widget.RecyclerView;

/**
 * Entry point: Skeleton.bind(recyclerView).adapter(realAdapter).load(rowLayout).show().
 */
public class Skeleton {
    public static RecyclerViewSkeletonScreen.Builder bind(RecyclerView recyclerView) {
        return new RecyclerViewSkeletonScreen.Builder(recyclerView);
    }
}

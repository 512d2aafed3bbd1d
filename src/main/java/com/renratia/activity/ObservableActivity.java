/*
 * Lets a helper register the single ActivityObserver that receives this activity's results.
 */
package com.renratia.activity;

/**
 * An activity that hands its activity results to one observer, such as the photo picker waiting
 * for the gallery's answer.
 */
public interface ObservableActivity {
    void setActivityObserver(ActivityObserver observer);
}

/*
 * A feature names itself through getFeatureName, for example "Cloud Services".
 */
package com.priterex.android.essentialkit.common.interfaces;

public interface IFeature {
    String getFeatureName();
}

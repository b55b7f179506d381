/*
 * Callback that receives the integer index of a selected effect.
 */
package com.km.photolayers.cutpaste;

public interface EffectSelectListener {
    public void onEffectSelect(int index);
}

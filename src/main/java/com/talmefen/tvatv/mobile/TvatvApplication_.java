/*
 * Sets locationHelper before running the parent onCreate, so the field is ready from startup
 * onward.
 */
package com.talmefen.tvatv.mobile;

public final class TvatvApplication_
    extends TvatvApplication
{


    public TvatvApplication_() {
    
    }

    private void init_() {
      locationHelper = LocationHelper_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

}

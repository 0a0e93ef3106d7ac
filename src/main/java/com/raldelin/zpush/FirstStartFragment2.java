package com.raldelin.zpush;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Second page of the first-start flow: static content inflated from firststart_fragment2.
 */
public class FirstStartFragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }
        
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container. Attaching it here as well would fail.
        return inflater.inflate(R.layout.firststart_fragment2, container, false);
    }

}

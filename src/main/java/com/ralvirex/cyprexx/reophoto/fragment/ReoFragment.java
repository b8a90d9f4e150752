/*
 * Base page that reaches the shared application object through its host screen, which must be a
 * WidgetActivity.
 */
package com.ralvirex.cyprexx.reophoto.fragment;

import android.support.v4.app.Fragment;

import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.viewcontroller.WidgetActivity;

public class ReoFragment extends Fragment {

    public TMApplication getApp() {
        return getWidgetActivity().getApp();
    }

    public WidgetActivity getWidgetActivity() {
        // The cast throws if the host is another activity type, and this returns null once the
        // fragment is detached.
        return (WidgetActivity) getActivity();
    }

}

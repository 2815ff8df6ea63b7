/*
 * Fragment base whose host activity is handed back cast to ImageLoader.
 */
package com.pelmelin.support.fragment;

import android.support.v4.app.Fragment;

import com.pelmelin.support.callback.ImageLoader;

public class SupportFragment extends Fragment {

    public ImageLoader getHostActivity() {
        return (ImageLoader) getActivity();
    }
}

package com.telvelia.yunpan.ui;

import android.support.v4.app.Fragment;

/**
 * A tab page of a screen with bottom navigation.
 */
public abstract class BaseNavFragment extends Fragment {

    /**
     * @return true when the page handled "back" itself
     */
    public abstract boolean onBackPressed();

    public abstract void onNetworkChanged(boolean isConnected, boolean isWifi);
}

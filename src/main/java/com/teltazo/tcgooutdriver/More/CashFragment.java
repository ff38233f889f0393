/*
 * Tab page that only inflates the fragment_cash layout and keeps its root view; the view is not
 * attached to the container, because the fragment manager adds the returned view itself.
 */
package com.teltazo.tcgooutdriver.More;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltazo.tcgooutdriver.R;

public class CashFragment extends Fragment{
    private View rootView ;
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_cash,container,false);

        return rootView ;
    }
}

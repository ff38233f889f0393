/*
 * Second tab page: inflates fragment_cashhistory without attaching it, since the fragment manager
 * adds the returned view, then looks up its list view, which is kept in a field but is given no
 * adapter or rows here.
 */
package com.teltazo.tcgooutdriver.More;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltazo.tcgooutdriver.R;

public class CashHistoryFragment extends Fragment{
    private View rootView ;
    private ListView listView ;
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container ,Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_cashhistory,container ,false );
        listView = (ListView)rootView.findViewById(R.id.listview);
        return rootView ;
    }
}

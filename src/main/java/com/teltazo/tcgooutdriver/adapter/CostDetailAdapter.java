/*
 * Shows one row per CostDetail, with a name and a value text and a dotted divider. The list comes
 * only from the constructor and is read directly by getView. Each row's views are looked up once,
 * kept in a holder set as the row's tag, and reused when the list view recycles the row.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.bean.CostDetail;

import java.util.List;

/**
 * 费用明细适配器
 */
public class CostDetailAdapter extends BaseAdapter
{
    private List<CostDetail> costs;
    private Context context;


    public CostDetailAdapter(List<CostDetail> costs, Context context)
    {
        this.costs = costs;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        // A null list gives a count of 0, which keeps getView, which reads costs unchecked, from
        // being called.
        return costs != null ? costs.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return costs != null ? costs.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        CostDetailViewHolder viewHolder;
        // Only new rows are inflated and set up, so the software layer type below is applied once
        // per row and stays on it through later reuse.
        if (view == null)
        {
            viewHolder = new CostDetailViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_costdetail, null);
            viewHolder.costNames = (TextView) view.findViewById(R.id.costNames);
            viewHolder.costValues = (TextView) view.findViewById(R.id.costValues);
            viewHolder.dotLine = (LinearLayout) view.findViewById(R.id.dotline);

            //解决画出虚线问题
            viewHolder.dotLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (CostDetailViewHolder) view.getTag();
        }

        // 装载数据
        CostDetail detail = costs.get(i);
        viewHolder.costNames.setText(detail.name);
        viewHolder.costValues.setText(detail.value);

        return view;
    }

    class CostDetailViewHolder
    {
        private TextView costNames;
        private TextView costValues;
        private LinearLayout dotLine;
    }
}

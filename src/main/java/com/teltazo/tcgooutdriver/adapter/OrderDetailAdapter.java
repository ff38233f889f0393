/*
 * Shows the lines of an order's detail, one row per OrderDetail with its name and total. setOrders
 * stores the list that the count, item and view methods read by position. getView inflates a row
 * and caches its two text views in a tagged holder only when no recycled view is given.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.bean.OrderDetail;

import java.util.List;

public class OrderDetailAdapter extends BaseAdapter
{
    private Context context;
    private List<OrderDetail> orders;

    public OrderDetailAdapter(Context context)
    {
        this.context = context;
    }

    public void setOrders(List<OrderDetail> orders)
    {
        this.orders = orders;
    }

    @Override
    public int getCount()
    {
        // A null list gives 0 rows, so getView never runs its unchecked orders.get before
        // setOrders is called.
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return orders != null ? orders.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        OrderDetailViewHolder viewHolder;

        if (view == null)
        {
            viewHolder = new OrderDetailViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_completeorderdetail, null);
            viewHolder.name = (TextView) view.findViewById(R.id.orderName);
            viewHolder.total = (TextView) view.findViewById(R.id.total);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (OrderDetailViewHolder) view.getTag();
        }

        // 绑定数据
        OrderDetail od = orders.get(i);
        viewHolder.name.setText(od.name);
        // Both values are written on every bind, so a recycled row shows only the current line.
        viewHolder.total.setText(od.total);

        return view;
    }

    class OrderDetailViewHolder
    {
        private TextView name, total;
    }
}

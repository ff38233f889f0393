/*
 * Feeds a list view with completed-order rows, one per DriverOrder in the list given to setOrders.
 * getView builds or reuses a row, fills date, both addresses and price, and shows or hides the
 * status view according to statusMode.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.bean.DriverOrder;

import java.util.List;

public class CompleteOrderAdapter extends BaseAdapter
{
    private Context context;
    // 0：隐藏状态栏   1：显示状态栏
    private int statusMode;
    private List<DriverOrder> orders;

    public CompleteOrderAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, not a copy, so the list view shows later changes only after
     * the adapter reports its data changed.
     */
    public void setOrders(List<DriverOrder> orders)
    {
        this.orders = orders;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so the list view asks for no rows and getView, which reads
        // orders without a null check, is not reached.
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
        CompleteOrderViewHolder viewHolder = null;
        if (view == null)
        {
            viewHolder = new CompleteOrderViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_completeorder, null);
            viewHolder.date = (TextView) view.findViewById(R.id.date);
            viewHolder.startAddr = (TextView) view.findViewById(R.id.startAddr);
            viewHolder.endAddr = (TextView) view.findViewById(R.id.endAddr);
            viewHolder.price = (TextView) view.findViewById(R.id.price);
            viewHolder.status = (TextView) view.findViewById(R.id.status);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (CompleteOrderViewHolder) view.getTag();
        }

        // 绑定数据
        DriverOrder order = orders.get(i);
        viewHolder.date.setText(order.date);
        viewHolder.startAddr.setText(order.startAddr);
        viewHolder.endAddr.setText(order.endAddr);

        if (statusMode == 0)
        {
            viewHolder.status.setVisibility(View.GONE);
        }
        else if (statusMode == 1)
        {
            viewHolder.status.setVisibility(View.VISIBLE);
        }

        // An empty price and the literal text "null" both show as "0"; for example "null" gives
        // "0" while "35.5" is shown unchanged.
        if(TextUtils.isEmpty(order.price) || order.price.equals("null"))
        {
            viewHolder.price.setText("0");
        }
        else
        {
            viewHolder.price.setText(order.price);
        }

        return view;
    }

    class CompleteOrderViewHolder
    {
        private TextView date, startAddr, endAddr, price, status;
    }
}

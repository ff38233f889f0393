/*
 * Fills a list view with cost entries, one row per CostDetailItem from the list given to setCosts.
 * Each row shows the cost name, the first ten characters of its date, the amount with a "￥" prefix
 * and the remaining balance. Rows are reused through a holder kept in the view's tag.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.bean.CostDetailItem;

import java.util.List;

/**
 * 消息界面费用明细适配器
 */
public class MsgCostDetailAdapter extends BaseAdapter
{
    private Context context;
    private List<CostDetailItem> costs;

    public MsgCostDetailAdapter(Context context)
    {
        this.context = context;
    }

    public void setCosts(List<CostDetailItem> costs)
    {
        this.costs = costs;
    }

    @Override
    public int getCount()
    {
        // A null list yields 0 rows, so getView, which reads costs unchecked, is not called before
        // setCosts.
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
        MsgCostViewHolder costViewHolder = null;
        if (view == null)
        {
            costViewHolder = new MsgCostViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_msgcostdetail, null);
            costViewHolder.costName = (TextView) view.findViewById(R.id.CostName);
            costViewHolder.costDate = (TextView) view.findViewById(R.id.CostDate);
            costViewHolder.costMoney = (TextView) view.findViewById(R.id.CostMoney);
            costViewHolder.costBalance = (TextView) view.findViewById(R.id.CostBalance);

            view.setTag(costViewHolder);
        }
        else
        {
            costViewHolder = (MsgCostViewHolder) view.getTag();
        }

        // 绑定数据
        CostDetailItem costItem = costs.get(i);
        costViewHolder.costName.setText(costItem.costName);
        // Keeps only the first ten characters, such as the "yyyy-MM-dd" part of "yyyy-MM-dd
        // HH:mm:ss". A null costDate or one shorter than ten characters throws here.
        costViewHolder.costDate.setText(costItem.costDate.substring(0, 10));
        // String concatenation turns a money of 20 into "￥20" and a null value into "￥null"; the
        // balance line works the same way.
        costViewHolder.costMoney.setText("￥" + costItem.money);
        costViewHolder.costBalance.setText("余额：" + costItem.balance);

        return view;
    }

    class MsgCostViewHolder
    {
        private TextView costName, costDate, costMoney, costBalance;
    }
}

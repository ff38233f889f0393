/*
 * Lists Message2 entries as rows holding a heading, a total, green and red figures and a date.
 * getView inflates a row only when no recycled view is offered, keeps its five text views in a
 * holder stored as the tag, and binds the message at the given position. The messages field has no
 * setter here, so the count is 0 while it is null.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.bean.Message2;

import java.util.List;

public class MessageAdapter extends BaseAdapter
{
    private Context context;
    private List<Message2> messages;


    public MessageAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getCount()
    {
        // While messages is null the count is 0 and the list view requests no rows, so getView's
        // unchecked messages.get is not reached.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return messages != null ? messages.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        MessageViewHolder viewHolder = null;
        // Recycled rows return their holder through the tag, so the five findViewById lookups run
        // once per row.
        if (view == null)
        {
            viewHolder = new MessageViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_message, null);
            viewHolder.head = (TextView) view.findViewById(R.id.tv_head);
            viewHolder.total = (TextView) view.findViewById(R.id.total);
            viewHolder.green = (TextView) view.findViewById(R.id.green);
            viewHolder.red = (TextView) view.findViewById(R.id.red);
            viewHolder.date = (TextView) view.findViewById(R.id.date);

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (MessageViewHolder) view.getTag();
        }

        // 绑定数据
        Message2 message = messages.get(i);
        viewHolder.head.setText(message.getHead());
        viewHolder.total.setText(message.getTotal());
        viewHolder.green.setText(message.getGreen());
        viewHolder.red.setText(message.getRed());
        viewHolder.date.setText(message.getDate());

        return view;
    }

    class MessageViewHolder
    {
        private TextView head, total, green, red, date;
    }
}

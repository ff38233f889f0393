/*
 * Displays customer evaluations, one row per EvaluateItem, each with a star rating, a text comment
 * and a date. setEvaluations stores the list that getCount, getItem and getView read. getView
 * creates a row and its holder only when no recycled view is given and otherwise takes the holder
 * from the view's tag before binding the item at that position.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.bean.EvaluateItem;

import java.util.List;

public class EvaluateAdapter extends BaseAdapter
{
    private Context context;
    private List<EvaluateItem> evaluations;

    public EvaluateAdapter(Context context)
    {
        this.context = context;
    }

    public void setEvaluations(List<EvaluateItem> evaluations)
    {
        this.evaluations = evaluations;
    }

    @Override
    public int getCount()
    {
        // A null list means 0 rows, which keeps getView from reading evaluations before it is set.
        return evaluations != null ? evaluations.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return evaluations != null ? evaluations.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        EvaluateViewHolder evaluateViewHolder = null;
        if (view == null)
        {
            evaluateViewHolder = new EvaluateViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_evaluiate, null);
            evaluateViewHolder.ratingBar = (RatingBar) view.findViewById(R.id.item_evaluate);
            evaluateViewHolder.explain = (TextView) view.findViewById(R.id.explain);
            evaluateViewHolder.date = (TextView) view.findViewById(R.id.date);

            view.setTag(evaluateViewHolder);
        }
        else
        {
            evaluateViewHolder = (EvaluateViewHolder) view.getTag();
        }

        EvaluateItem item = evaluations.get(i);
        // The rating is set on every bind, so a recycled row never keeps the stars of the
        // evaluation it showed before.
        evaluateViewHolder.ratingBar.setRating(item.getRating());
        evaluateViewHolder.explain.setText(item.getContent());
        evaluateViewHolder.date.setText(item.getDate());
        return view;
    }

    class EvaluateViewHolder
    {
        private RatingBar ratingBar;
        private TextView explain, date;
    }
}

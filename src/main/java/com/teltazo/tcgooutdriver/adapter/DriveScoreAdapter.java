/*
 * Lists DriveScore entries as rows of date, explanation and score text. getView inflates a row
 * only when the list view offers none to reuse, keeps its three text views in a holder stored as
 * the tag, and binds the entry at the given position. No setter for scores appears here, so the
 * count stays 0 while the field is null.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.bean.DriveScore;

import java.util.List;

public class DriveScoreAdapter extends BaseAdapter
{
    private Context context;
    private List<DriveScore> scores;

    public DriveScoreAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getCount()
    {
        // While scores is null the count is 0 and getView, which calls scores.get without a check,
        // is never asked for a row.
        return scores != null ? scores.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return scores != null ? scores.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        DriveScoreViewHolder driveScoreViewHolder = null;
        // A recycled row carries its holder in its tag, which avoids repeating the findViewById
        // lookups.
        if (view == null)
        {
            driveScoreViewHolder = new DriveScoreViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_drivescore, null);
            driveScoreViewHolder.date = (TextView) view.findViewById(R.id.date);
            driveScoreViewHolder.exp = (TextView) view.findViewById(R.id.exp);
            driveScoreViewHolder.score = (TextView) view.findViewById(R.id.score);

            view.setTag(driveScoreViewHolder);
        }
        else
        {
            driveScoreViewHolder = (DriveScoreViewHolder) view.getTag();
        }

        DriveScore driveScore = scores.get(i);
        driveScoreViewHolder.date.setText(driveScore.getDate());
        driveScoreViewHolder.exp.setText(driveScore.getExp());
        driveScoreViewHolder.score.setText(driveScore.getScore());

        return view;
    }

    class DriveScoreViewHolder
    {
        private TextView date, exp, score;
    }
}

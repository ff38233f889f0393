/*
 * Shows nearby drivers as rows with avatar, state icon, name, rating, distance and a summary of
 * order count and driving years. The list set through setDrivers is read by position in getView,
 * which reuses rows through a tagged holder and loads each avatar with Picasso from
 * ApiConfig.baseUrl joined to the driver's logo path. Every field of a recycled row is rewritten
 * on each bind, so no value from the row's previous driver is left behind.
 */
package com.teltazo.tcgooutdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.teltazo.tcgooutdriver.Base.ApiConfig;
import com.teltazo.tcgooutdriver.CustomView.RoundImageView;
import com.teltazo.tcgooutdriver.R;
import com.teltazo.tcgooutdriver.bean.Driver;

import java.util.List;

public class DriverListAdapter extends BaseAdapter
{
    private Context context;
    private List<Driver> drivers;

    public DriverListAdapter(Context context)
    {
        this.context = context;
    }

    public void setDrivers(List<Driver> drivers)
    {
        this.drivers = drivers;
    }

    @Override
    public int getCount()
    {
        // A null driver list yields 0 rows, so getView's unchecked drivers.get is not reached.
        return drivers != null ? drivers.size() : 0;
    }

    @Override
    public Object getItem(int i)
    {
        return drivers != null ? drivers.get(i) : null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        DriverViewHolder viewHolder = null;
        if (view == null)
        {
            viewHolder = new DriverViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_driverlist, null);
            viewHolder.logo = (RoundImageView) view.findViewById(R.id.driverLogo);
            viewHolder.stateImage = (ImageView) view.findViewById(R.id.img_driverstate);
            viewHolder.driverName = (TextView) view.findViewById(R.id.DriverName);
            viewHolder.rating = (RatingBar) view.findViewById(R.id.rating);
            viewHolder.miles = (TextView) view.findViewById(R.id.miles);
            viewHolder.info = (TextView) view.findViewById(R.id.info);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (DriverViewHolder) view.getTag();
        }

        Driver driver = drivers.get(i);
        viewHolder.rating.setRating(driver.rating);
        viewHolder.driverName.setText(driver.driverName);
        // Builds text such as "距离：2.5公里" from miles 2.5, and "代驾：12次 驾龄：5年" from 12 orders and 5
        // driving years.
        viewHolder.miles.setText("距离：" + driver.miles + "公里");
        viewHolder.info.setText("代驾：" + driver.orderCount + "次 驾龄：" + driver.drivingYears + "年");

        // Only states 1 and 3 choose an icon. Any other state shows none, as a new row does.
        if (driver.state == 1)
        {
            viewHolder.stateImage.setBackgroundResource(R.mipmap.xian);
        }
        else if (driver.state == 3)
        {
            viewHolder.stateImage.setBackgroundResource(R.mipmap.mang);
        }
        else
        {
            viewHolder.stateImage.setBackgroundResource(0);
        }

        // 装载头像图片
        Picasso.with(context)
                .load(ApiConfig.baseUrl + driver.logo)
                .placeholder(R.mipmap.touxiang)
                .error(R.mipmap.touxiang)
                .into(viewHolder.logo);

        return view;
    }

    class DriverViewHolder
    {
        private RatingBar rating;
        private RoundImageView logo;
        private TextView driverName, miles, info;
        private ImageView stateImage;
    }
}

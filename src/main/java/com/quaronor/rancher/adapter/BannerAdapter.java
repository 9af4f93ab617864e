/*
 * Supplies carousel slides from a list of Banners, each slide an image loaded from its picture
 * URL.
 */
package com.quaronor.rancher.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaronor.rancher.R;
import com.quaronor.rancher.bean.Banners;
import com.bumptech.glide.Glide;

import java.util.List;

import carousel.CarouselAdapter;

public class BannerAdapter implements CarouselAdapter {

    private List<Banners> banners;

    public BannerAdapter(List<Banners> banners) {
        this.banners = banners;

    }

    @Override
    public int getCount() {
        // A null list yields no slides, while an empty list yields one placeholder slide: [] gives
        // 1, and three banners give 3.
        if (banners == null ) {
            return 0;
        }
        if (banners.size() == 0){
            return 1;
        }
        return banners.size();
    }

    @Override
    public View createView(ViewGroup parent, int position) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_carousel_image, parent, false);
        // Matches getCount's count of 1 for an empty list: the single slide shows the launcher
        // icon instead of a network image.
        if (banners.size() == 0){
            ((ImageView)view.findViewById(R.id.img_photo)).setImageResource(R.mipmap.ic_launcher);
        } else {
            Banners item = banners.get(position);
            ImageView img = view.findViewById(R.id.img_photo);
            // default_f shows until Glide finishes loading the picture.
            Glide.with(parent.getContext()).load(item.getPictureUrl())
                    .placeholder(R.mipmap.default_f)
                    .into(img);
        }

        return view;
    }
}

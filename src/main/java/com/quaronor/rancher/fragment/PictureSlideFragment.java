package com.quaronor.rancher.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaronor.rancher.R;
import com.bumptech.glide.Glide;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureSlideFragment extends Fragment {
    private PhotoViewAttacher viewAttacher;
    private ImageView imageView;
    private String url;

    /**
     * The url goes into the Bundle under "url", the same key onCreate reads back.
     */
    public static PictureSlideFragment newInstance(String url) {
        PictureSlideFragment pictureSlideFragment = new PictureSlideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        pictureSlideFragment.setArguments(bundle);
        return pictureSlideFragment;
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_picture_slide1, container, false);
        imageView = v.findViewById(R.id.iv_main_pic);
        // Created before loading starts so the load callback below can call update on it.
        viewAttacher = new PhotoViewAttacher(imageView);
        // refresh the zoom attacher once the image has been loaded
        Glide.with(getActivity()).load(url).dontAnimate().into(new GlideDrawableImageViewTarget(imageView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                // The super call comes first, so the attacher update follows whatever the base
                // target applies.
                super.onResourceReady(resource, transition);
                viewAttacher.update();
            }
        });
        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null from getArguments() leaves url as an empty string. onCreateView reads url, so this must run
        // before it.
        url = (getArguments() != null) ? getArguments().getString("url") : "";
    }
}

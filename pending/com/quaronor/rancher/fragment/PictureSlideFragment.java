package com.quaronor.rancher.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaronor.rancher.R;
import com.bumptech.glide.Glide;

import unnamed.AdImage;
import unnamed.ImageTarget;
import uk.co.senab.photoview.PhotoViewAttacher;
import unnamed.ResourceTransition;

public class PictureSlideFragment extends Fragment {
    private PhotoViewAttacher viewAttacher;
    private ImageView imageView;
    private String url;

    /**
     * The url goes into the Bundle under "url", the same key f reads back.
     */
    public static PictureSlideFragment newInstance(String url) {
        PictureSlideFragment pictureSlideFragment = new PictureSlideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        pictureSlideFragment.b(bundle);
        return pictureSlideFragment;
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup singlePicFragment, Bundle instanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_picture_slide1, singlePicFragment, false);
        imageView = v.findViewById(R.id.iv_main_pic);
        // Created before loading starts so the load callback below can call update on it.
        viewAttacher = new PhotoViewAttacher(imageView);
        // refresh the zoom attacher once the image has been loaded
        Glide.with(i()).a(url).c().a(new ImageTarget(imageView) {
            @Override
            public void onResourceReady(AdImage resource, ResourceTransition<? super AdImage> transition) {
                // The super call comes first, so the attacher update follows whatever the base
                // target applies.
                super.onResourceReady(resource, transition);
                viewAttacher.update();
            }
        });
        return v;
    }


    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // A null from e() leaves url as an empty string. onCreateView reads url, so this must run
        // before it.
        url = (e() != null) ? e().getString("url") : "";
    }
}

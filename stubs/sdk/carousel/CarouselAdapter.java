// Stand-in for an unidentified banner (carousel) library's adapter (not served here): how many
// pages a CarouselView has and the view of each page.
package carousel;

import android.view.View;
import android.view.ViewGroup;

public interface CarouselAdapter {
    int getCount();

    View createView(ViewGroup parent, int position);
}

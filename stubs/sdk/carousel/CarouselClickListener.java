// Stand-in for an unidentified banner (carousel) library's click listener (not served here): a
// tap on a CarouselView's page, with the page's view and its position among the adapter's pages.
package carousel;

import android.view.View;

public interface CarouselClickListener {
    void onItemClick(View view, int position);
}

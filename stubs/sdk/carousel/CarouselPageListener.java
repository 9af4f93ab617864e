// Stand-in for an unidentified banner (carousel) library's page listener (not served here): a
// CarouselView's page changes, with positions counted among the adapter's pages.
package carousel;

public interface CarouselPageListener {
    void onPageSelected(int position);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageScrollStateChanged(int state);
}

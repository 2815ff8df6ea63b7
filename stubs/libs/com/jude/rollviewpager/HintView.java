// Stand-in for rollviewpager's HintView: the page indicator RollPagerView shows over its pages.
package com.jude.rollviewpager;

public interface HintView {
    void initView(int length, int gravity);

    void setCurrent(int current);
}

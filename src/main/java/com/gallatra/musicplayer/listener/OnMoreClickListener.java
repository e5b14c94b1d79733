package com.gallatra.musicplayer.listener;

/** A tap on the "more" button of the row at the given adapter position. */
public interface OnMoreClickListener {
    void onMoreClick(int position);
}

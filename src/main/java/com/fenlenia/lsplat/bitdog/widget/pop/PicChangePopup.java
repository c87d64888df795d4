package com.fenlenia.lsplat.bitdog.widget.pop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenlenia.lsplat.bitdog.R;

/**
 * Offers the two sources of a new avatar: the album and the camera.
 */
public class PicChangePopup extends PopupWindow {
    private final Context mContext;

    public PicChangePopup(Context context) {
        mContext = context;
    }

    public PopupWindow createPopup() {
        setContentView(LayoutInflater.from(mContext).inflate(R.layout.pop_pic_change, null));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        return this;
    }

    public PicChangePopup albumClick(View.OnClickListener listener) {
        getContentView().findViewById(R.id.album_rel).setOnClickListener(listener);
        return this;
    }

    public PicChangePopup photoClick(View.OnClickListener listener) {
        getContentView().findViewById(R.id.photo_rel).setOnClickListener(listener);
        return this;
    }

    /**
     * The popup offers no face-photo source; album and camera stand for both.
     */
    public PicChangePopup isAiface(boolean aiface) {
        return this;
    }
}

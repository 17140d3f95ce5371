package com.torrerio.tocmobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
    static AttributeSet _attrs;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _attrs = attrs;
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        // Sets a size first so a measured dimension exists even if the adjustment below throws.
        setMeasuredDimension(width, height);

        float ratio = (float) 1344 / 750; // 按固定长宽比设置视频的长宽
        float tempHeight = height / ratio;
        try {
            // Grows one side to keep height:width at 1344:750 plus 5 px; e.g. 1080x1920 gives
            // tempHeight 1071 < 1080, so height becomes 1935+5 = 1940.
            if (Math.round(tempHeight) < width) {

                height = (Math.round(width * ratio) + 5);

            } else {
                width = (Math.round(tempHeight) + 5);
            }
            setMeasuredDimension(width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

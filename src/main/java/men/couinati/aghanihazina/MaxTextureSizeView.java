package men.couinati.aghanihazina;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Measures the largest bitmap size on its first draw, stores it in TextureSizeHelper, then takes
 * itself out of its parent. It draws nothing.
 */
class MaxTextureSizeView extends View {
    MaxTextureSizeView(final Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        TextureSizeHelper.maxWidth = canvas.getMaximumBitmapWidth();
        TextureSizeHelper.maxHeight = canvas.getMaximumBitmapHeight();
        // A view can't leave its parent while the parent draws, so it leaves right after.
        post(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(MaxTextureSizeView.this);
                }
            }
        });
    }
}

/*
 * Button that applies the medium-weight asset typeface in each of its three constructors, so it
 * gets the same font whether it is inflated from XML or built in code.
 */
package co.belretor.m2m.utils.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class ButtonMedium extends AppCompatButton {
    public ButtonMedium(Context context) {
        super(context);
        setCustomFont(context);
    }

    public ButtonMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    public ButtonMedium(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context);
    }

    /**
     * Public, so code can reapply the medium font after some other setTypeface call has replaced
     * it.
     */
    public void setCustomFont(Context ctx) {
        setTypeface(Font.GetFont(ctx.getAssets(), Font.TYPE_FONT.MEDIUM));
    }
}

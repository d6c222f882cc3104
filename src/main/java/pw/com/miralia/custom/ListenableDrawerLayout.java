package pw.com.miralia.custom;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The home screen's drawer layout; HomeActivity listens to it through its drawer toggle.
 */
public class ListenableDrawerLayout extends DrawerLayout {

    public ListenableDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

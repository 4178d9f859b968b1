// Stand-in for the Android support library's ViewCompat, which no reachable registry serves:
// only the member that GraphView calls, handed on to the platform's View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}

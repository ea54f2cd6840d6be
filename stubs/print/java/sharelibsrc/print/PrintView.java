// Stands in for the sharelibsrc print icon views (not served): with the icon font gone, a plain
// text view showing the icon's string, a short word.
package sharelibsrc.print;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class PrintView extends TextView {

    public PrintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconText(int stringRes) {
        setText(stringRes);
    }

    public void setIconColor(int colorRes) {
        setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }
}

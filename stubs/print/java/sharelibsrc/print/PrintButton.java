// Stands in for the sharelibsrc print icon views (not served): the button form of PrintView, a
// plain text view showing the icon's string, a short word.
package sharelibsrc.print;

import android.content.Context;
import android.util.AttributeSet;

public class PrintButton extends PrintView {

    public PrintButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

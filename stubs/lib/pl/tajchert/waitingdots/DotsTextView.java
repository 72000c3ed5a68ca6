package pl.tajchert.waitingdots;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the waiting-dots library's view under the name the app imports: the served
 * waitingdots 0.1.0 AAR holds the same view as pl.tajchert.sample.DotsTextView, which does the work.
 */
public class DotsTextView extends pl.tajchert.sample.DotsTextView {

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

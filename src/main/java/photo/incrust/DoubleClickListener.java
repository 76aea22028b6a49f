package photo.incrust;

import android.view.View;

/**
 * Le DoubleClickListener permet de définir des actions a faire différentes selon
 * une modes opératoires différent.<br/>
 * Il est clair que cela ne savres que si nous avons deux comportements ou actions
 * à faire lors d'un simple et d'un double clik. <br/>
 * Utilisation :
 * <pre>
 *  vw.setOnClickListener( new DoubleClickListener(){
 *          {@literal @}Override
 *          public void onSingleClick(View v) {
 *              // execution du code
 *          }
 *          {@literal @}Override
 *          public void onDoubleClick(View v) {
 *              // execution du code
 *          }
 *  });
 * </pre>
 *
 */
public abstract class DoubleClickListener implements View.OnClickListener {

    /**
     * Starts at 0, so the first click is always treated as single.
     */
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        // a second click within 300 ms counts as a double click
        if ((clickTime - lastClickTime) < 300)
            onDoubleClick(v);
        else
            onSingleClick(v);
        // Updated after every click, doubles included, so a third quick click counts as another
        // double. The first click of any pair has already fired onSingleClick.
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);
}

/*
 * Backs a list view of Timeline entries. Each row shows the entry's label with its size in
 * parentheses, plus two buttons. The buttons pass that row's Timeline to the registered
 * CallActionListener, one as a call and the other as a delete.
 */
package photo.incrust;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.telephony.Timeline;

import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.List;

public class CallListAdapter extends BaseAdapter {

    private final Activity activity;
    private ArrayList<Timeline> items = new ArrayList<>();
    private CallActionListener listener;

    public CallListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears and then copies, so later changes to the caller's list are not seen here.
     */
    public void setItems(List<Timeline> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setListener(CallActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Its text and both click listeners are replaced below, so
        // no earlier row's Timeline stays attached.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.appel_absence_item, parent, false);
        Timeline item = (Timeline) getItem(position);
        ((TextView) convertView.findViewById(R.id.appel_absence_txtview_appelant)).setText(item.getLabel() + " (" + item.size() + ")");
        ((ImageButton) convertView.findViewById(R.id.appel_absence_btn_appel)).setOnClickListener(new CallButtonListener(item, true));
        ((ImageButton) convertView.findViewById(R.id.appel_absence_btn_del)).setOnClickListener(new CallButtonListener(item, false));
        return convertView;
    }

    private class CallButtonListener implements View.OnClickListener {
        private Timeline item;
        private boolean isCall;

        public CallButtonListener(Timeline item, boolean appel) {
            this.item = item;
            this.isCall = appel;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while no listener is set. The listener field is read at click
            // time, so setListener also affects rows already on screen.
            if (listener != null)
                if (isCall)
                    listener.onCall(item);
                else
                    listener.onDelete(item);
        }
    }

    public interface CallActionListener {
        void onDelete(Timeline t);

        void onCall(Timeline t);
    }
}

/*
 * Shows identifiant names in a list and wires a delete button into each row. A click reports the
 * row position to the registered OnDeleteListener, then sends a back key press to the root view of
 * the list.
 */
package bravatro;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import controlsEvvolia.KImageView;

import fr.evvolia.king.R;

import java.util.List;

public class IdentifiantAdapter extends ArrayAdapter<String> {
    private OnDeleteListener listener;

    public IdentifiantAdapter(Context ctx, int resource, int textViewResourceId, List<String> objects) {
        super(ctx, resource, textViewResourceId, objects);
    }

    public void setDeleteListener(OnDeleteListener deleteListener) {
        this.listener = deleteListener;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // The click listener is set on every call because rows are reused, and each listener keeps
        // the position it was bound with. Rows whose layout has no delete button are left alone.
        View view = super.getView(position, v, parent);

        KImageView delButton = (KImageView) view.findViewById(R.id.regpat_identifiant_delbtn);
        if (delButton != null) {
            delButton.setOnClickListener(new DeleteClickListener(this, parent, position));
        }

        return view;
    }

    public interface OnDeleteListener {
        void onItemDelete(IdentifiantAdapter adapter, int position);
    }

    class DeleteClickListener implements View.OnClickListener {
        private View parent;
        private int position;
        private IdentifiantAdapter adapter;

        public DeleteClickListener(IdentifiantAdapter adapter, ViewGroup parent, int position) {
            this.adapter = adapter;
            this.parent = parent;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // With no listener set, the click still sends the back key.
            if (listener != null) {
                listener.onItemDelete(adapter, position);
            }

            View rootView = parent.getRootView();

            // A down event followed by an up event makes one full back press.
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }
}

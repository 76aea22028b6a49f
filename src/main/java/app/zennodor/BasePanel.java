/*
 * Base for screen panels: the constructor inflates the given layout into rootView with no parent,
 * and subclasses call emit to hand events to the single registered ActionListener. The empty
 * onShow, onHide, onSave and onRestore hooks let subclasses react to lifecycle steps.
 */
package app.zennodor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePanel {
    protected Context context;
    protected View rootView;
    private ActionListener listener;

    public BasePanel(Context context, int layoutId){
        this.context=context;
        LayoutInflater inflater= LayoutInflater.from(context);
        rootView=inflater.inflate(layoutId,null);
    }

    public View getRootView() {
        return rootView;
    }



    public void setListener(ActionListener actionListener){

        this.listener=actionListener;
    }

    /**
     * Arguments are read as name, value pairs, e.g. emit("X", "a", 1, "b", 2) sends {a=1, b=2}; an
     * odd trailing argument is dropped, and nothing is sent while no listener is set.
     */
    protected void emit(String action, Object... params){
        if (listener != null) {
            Map<String, Object> map = new HashMap<String, Object>(params.length / 2);
            for (int i = 1; i < params.length; i+=2) {
                map.put(params[i-1].toString(), params[i]);
            }
            listener.onAction(this, action, map);
        }
    }
    public void onShow() {

    }
    public void onRestore(Bundle savedInstanceState) {

    }

    public void onHide() {

    }

    public void onSave(Bundle state) {

    }
}

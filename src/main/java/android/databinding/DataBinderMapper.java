/*
 * Finds the generated binding for a layout by asking a lazily built list of mappers, the app's
 * mapper first and then its dependencies, and returning the first non-null binding. Layout tags
 * and BR ids are answered by this class alone, without asking the list.
 */
package android.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the data binding build generates for library 1.3.1: DataBindingUtil creates one with
 * new DataBinderMapper() and asks it for bindings. It asks the app's mapper
 * (fr.evvolia.king.DataBinderMapperImpl) and that mapper's dependencies, which override
 * getDataBinder.
 */
public class DataBinderMapper {

    /** The app's minSdkVersion, which ViewDataBinding reads. */
    public static final int TARGET_MIN_SDK = 21;

    private List<DataBinderMapper> mappers;

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }

    /**
     * Synchronized so that concurrent first calls build the list only once; every later call
     * returns that same list.
     */
    private synchronized List<DataBinderMapper> mappers() {
        if (mappers == null) {
            mappers = new ArrayList<>();
            DataBinderMapper app = new fr.evvolia.king.DataBinderMapperImpl();
            mappers.add(app);
            mappers.addAll(app.collectDependencies());
        }
        return mappers;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Order matters: the app's mapper wins over a dependency that knows the same layout id,
        // and null means no mapper knew it.
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, view, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, views, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public int getLayoutId(String tag) {
        // Only this one tag is known; any other tag, including null, gives 0.
        if ("layout/activite_configuration_technicien_0".equals(tag)) {
            return fr.evvolia.king.R.layout.activite_configuration_technicien;
        }
        return 0;
    }

    public String convertBrIdToString(int id) {
        // BR id 1 maps to viewModel; every other id gives null.
        return id == 1 ? "viewModel" : null;
    }
}

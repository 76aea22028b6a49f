/*
 * Data-binding mapper that creates ConfigOptionsBinding for the technician configuration layout.
 * Every other layout is left to the library's base mapper, which collectDependencies returns.
 */
package fr.evvolia.king;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import app.technician.binding.ConfigOptionsBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
	private static final SparseIntArray layoutIdMap = new SparseIntArray(1);

	public DataBinderMapperImpl() {
	}

	@Override
	public List<DataBinderMapper> collectDependencies() {
		ArrayList dependencies = new ArrayList(1);
		dependencies.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
		return dependencies;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
		// SparseIntArray.get returns 0 for unknown layouts, so any id not put in the static block
		// yields null. For the known layout, the view's tag must be exactly the "_0" layout tag,
		// or an exception is thrown.
		int internalId = layoutIdMap.get(layoutId);
		if (internalId > 0) {
			Object tag = view.getTag();
			if (tag == null) {
				throw new RuntimeException("view must have a tag");
			} else {
				switch (internalId) {
				case 1:
					if ("layout/activite_configuration_technicien_0".equals(tag)) {
						return new ConfigOptionsBinding(component, view);
					}
					throw new IllegalArgumentException("The tag for activite_configuration_technicien is invalid. Received: " + tag);
				default:
					return null;
				}
			}
		} else {
			return null;
		}
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
		// No layout here binds several root views. This variant therefore only throws when a known
		// layout's first view has no tag, and otherwise returns null.
		if (views != null && views.length != 0 && layoutIdMap.get(layoutId) > 0 && views[0].getTag() == null) {
			throw new RuntimeException("view must have a tag");
		} else {
			return null;
		}
	}

	static {
		layoutIdMap.put(R.layout.activite_configuration_technicien, 1);
	}
}

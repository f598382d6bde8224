/*
 * Builds a view model through a BaseViewModel.Factory and hands it the application and a
 * SavedStateHandle. AbstractSavedStateViewModelFactory ties that handle to the owner's saved-state
 * registry and default Bundle.
 */
package com.ralvevo.naroureader.viewmodel;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.util.Supplier;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.utils.CommonUtil;

public class StatefulViewModelFactory<VM extends ViewModel> extends AbstractSavedStateViewModelFactory {
    protected final Supplier<NarouReaderApp> application;
    private final BaseViewModel.Factory<VM> factory;

    StatefulViewModelFactory(FragmentActivity activity, Bundle bundle, BaseViewModel.Factory<VM> factory) {
        super(activity, bundle);
        // The application is resolved lazily, when create runs, not when the factory is built.
        this.application = () -> ((NarouReaderApp)activity.getApplicationContext());
        this.factory = factory;
    }
    StatefulViewModelFactory(Fragment fragment, Bundle bundle, BaseViewModel.Factory<VM> factory) {
        super(fragment, bundle);
        // requireContext throws IllegalStateException if the fragment is not attached when a model
        // is created.
        this.application = () -> ((NarouReaderApp) fragment.requireContext().getApplicationContext());
        this.factory = factory;
    }

    @NonNull
    @Override
    protected <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass, @NonNull SavedStateHandle handle) {
        // key and modelClass are not used. Whatever the wrapped factory returns is handed back as
        // T. A class that does not match only fails where the caller uses the result.
        return CommonUtil.uncheckedCast(create(application.get(), handle));
    }
    private VM create(NarouReaderApp application, SavedStateHandle handle) {
        return CommonUtil.uncheckedCast(factory.create(application, handle));
    }
}

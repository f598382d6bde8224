/*
 * Gives activities and fragments view models backed by a SavedStateHandle. A model can be
 * requested by Class through the private ViewModelFactory, which knows a fixed list of classes. It
 * can also be requested through a BaseViewModel.Factory wrapped in StatefulViewModelFactory. An
 * activity's default arguments come from its intent extras, and the Fragment factory overload uses
 * getArguments. Every public overload ends in the private get, which reads from the owner's
 * ViewModelStore and registers any BaseViewModel as an observer of the owner's lifecycle.
 */
package com.ralvevo.naroureader.viewmodel;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.savedstate.SavedStateRegistryOwner;

import com.ralvevo.naroureader.utils.CommonUtil;

public class StatefulViewModelProvider {
    public static <T extends ViewModel> T get(Fragment owner, Class<T> VMClass, Bundle defaultArgs) {
        return get(owner, VMClass, new ViewModelFactory(owner, defaultArgs));
    }
    public static <T extends ViewModel> T get(FragmentActivity owner, Class<T> VMClass) {
        // Either the intent or its extras may be null. A null Bundle is passed on as no default
        // arguments.
        Intent i = owner.getIntent();
        return get(owner, VMClass, i != null ? i.getExtras() : null);
    }
    public static <T extends ViewModel> T get(FragmentActivity owner, Class<T> VMClass, Bundle defaultArgs) {
        return get(owner, VMClass, new ViewModelFactory(owner, defaultArgs));
    }

    @SuppressWarnings("unused")
    public static <T extends ViewModel> T get(FragmentActivity owner       , BaseViewModel.Factory<T> VMFactory) {
        Intent i = owner.getIntent();
        return get(owner, VMFactory, i != null ? i.getExtras() : null);
    }
    @SuppressWarnings("unused")
    public static <T extends ViewModel> T get(Fragment owner               , BaseViewModel.Factory<T> VMFactory) {
        return get(owner, VMFactory, owner.getArguments());
    }
    public static <T extends ViewModel> T get(FragmentActivity owner, BaseViewModel.Factory<T> VMFactory, Bundle defaultArg) {
        // VMFactory.modelClass is the lookup key in the ViewModelStore. It must name the type that
        // the factory creates, or the cast fails where the result is used.
        return get(owner, VMFactory.modelClass, new StatefulViewModelFactory<>(owner, defaultArg, VMFactory));
    }
    public static <T extends ViewModel> T get(Fragment owner, BaseViewModel.Factory<T> VMFactory, Bundle defaultArg) {
        return get(owner, VMFactory.modelClass, new StatefulViewModelFactory<>(owner, defaultArg, VMFactory));
    }

    /**
     * O must be both a store owner and a lifecycle owner. Fragment and FragmentActivity are both.
     */
    private static <T extends ViewModel, O extends ViewModelStoreOwner & LifecycleOwner> T get(O owner, Class<T> VMClass, ViewModelProvider.Factory factory) {
        // When the store already holds a model for this class, that instance is returned and the
        // factory is not called. State therefore survives configuration changes.
        T model = new ViewModelProvider(owner, factory).get(VMClass);
        if (model instanceof BaseViewModel) {
            // Runs on every lookup, including for a model that was already created.
            // LifecycleRegistry ignores an observer that is already added.
            owner.getLifecycle().addObserver((BaseViewModel) model);
        }
        return model;
    }
    /**
     * Builds models by class and passes only the SavedStateHandle, not the application.
     */
    private static class ViewModelFactory extends AbstractSavedStateViewModelFactory {
        private ViewModelFactory(SavedStateRegistryOwner owner, Bundle defaultArgs) {
            super(owner, defaultArgs);
        }

        @NonNull
        @Override
        protected <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass, @NonNull SavedStateHandle handle) {
            BaseViewModel ret;

            // Each test asks whether the requested class is the candidate or one of its
            // supertypes, and the first match wins. For example, asking for BaseViewModel.class
            // would match the first branch and yield a BookmarkListViewModel.
            if (modelClass.isAssignableFrom(BookmarkListViewModel.class)) {
                ret = new BookmarkListViewModel(handle);
            } else if (modelClass.isAssignableFrom(ExcludedListViewModel.class)) {
                ret = new ExcludedListViewModel(handle);
            } else if (modelClass.isAssignableFrom(FavoriteWriterListViewModel.class)) {
                ret = new FavoriteWriterListViewModel(handle);
            } else if (modelClass.isAssignableFrom(FilterEditViewModel.class)) {
                ret = new FilterEditViewModel(handle);
            } else if (modelClass.isAssignableFrom(FilterListParentViewModel.class)) {
                ret = new FilterListParentViewModel(handle);
            } else if (modelClass.isAssignableFrom(FilterListViewModel.class)) {
                ret = new FilterListViewModel(handle);
            } else if (modelClass.isAssignableFrom(NovelListParentViewModel.class)) {
                ret = new NovelListParentViewModel(handle);
            } else if (modelClass.isAssignableFrom(NovelInfoViewModel.class)) {
                ret = new NovelInfoViewModel(handle);
            } else if (modelClass.isAssignableFrom(SelectFilterConditionViewModel.class)) {
                ret = new SelectFilterConditionViewModel(handle);
            } else if (modelClass.isAssignableFrom(SelectKeywordViewModel.class)) {
                ret = new SelectKeywordViewModel(handle);
            } else if (modelClass.isAssignableFrom(SelectTagDialogViewModel.class)) {
                ret = new SelectTagDialogViewModel(handle);
            } else if (modelClass.isAssignableFrom(TagListParentViewModel.class)) {
                ret = new TagListParentViewModel(handle);
            } else if (modelClass.isAssignableFrom(TagListViewModel.class)) {
                ret = new TagListViewModel(handle);
            } else if (modelClass.isAssignableFrom(TagNovelsViewModel.class)) {
                ret = new TagNovelsViewModel(handle);
            } else if (modelClass.isAssignableFrom(TagSearchViewModel.class)) {
                ret = new TagSearchViewModel(handle);
            } else if (modelClass.isAssignableFrom(TreeListActivityViewModel.class)) {
                ret = new TreeListActivityViewModel(handle);
            } else if (modelClass.isAssignableFrom(WriterListViewModel.class)) {
                ret = new WriterListViewModel(handle);
            } else {
                // Any class not listed above fails here. A new view model needs its own branch or
                // must go through the BaseViewModel.Factory overloads.
                throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
            }
            return CommonUtil.uncheckedCast(ret);
        }
    }
}

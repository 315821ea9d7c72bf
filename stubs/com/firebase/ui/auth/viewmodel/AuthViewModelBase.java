// Stand-in for com.firebase.ui.auth.viewmodel.AuthViewModelBase (firebase-ui-auth, not usable
// without firebase-auth): a view model of the sign-in UI whose operation ends in a Resource, kept
// in a LiveData.
package com.firebase.ui.auth.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.firebase.ui.auth.data.model.Resource;

public abstract class AuthViewModelBase<T> extends AndroidViewModel {

    private final MutableLiveData<Resource<T>> operation = new MutableLiveData<>();

    protected AuthViewModelBase(Application application) {
        super(application);
    }

    protected void setResult(Resource<T> output) {
        operation.setValue(output);
    }
}

/*
 * Holds the VMState given to a tree-list screen and the one it hands back. args is filled from
 * saved state under KEY_STATE_HOLDER, the key VMState.toBundle writes, and result is set through
 * setResult.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

public class TreeListActivityViewModel extends BaseViewModel {
  public final MutableLiveData<VMState> args = new MutableLiveData<>();
  public final MutableLiveData<VMState> result = new MutableLiveData<>();

  public TreeListActivityViewModel(@NonNull SavedStateHandle savedState) {
    super(savedState);
    VMState state = stateHandle.get("KEY_STATE_HOLDER");
    // With no saved value, args stays unset.
    if (state != null) {
      args.setValue(state);
    }
  }

  public void setResult(VMState value) {
    result.setValue(value);
  }
}

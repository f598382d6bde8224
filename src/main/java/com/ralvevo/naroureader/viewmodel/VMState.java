/*
 * Screen state is carried through a Bundle under the single key KEY_STATE_HOLDER. toBundle writes
 * it, fromBundle reads it back through SerializeUtil, and isValidBundle checks the stored type.
 */
package com.ralvevo.naroureader.viewmodel;

import android.os.Bundle;

import com.ralvevo.naroureader.utils.SerializeUtil;

import java.io.Serializable;

public interface VMState extends Serializable {
  default Bundle toBundle() {
    Bundle bundle = new Bundle(1);
    bundle.putSerializable("KEY_STATE_HOLDER", this);
    return bundle;
  }

  static VMState fromBundle(Bundle bundle) {
    return (VMState) SerializeUtil.get(bundle, "KEY_STATE_HOLDER");
  }

  static boolean isValidBundle(Bundle bundle, Class<? extends VMState> clazz) {
    if (bundle == null) {
      return false;
    }
    Serializable vs = bundle.getSerializable("KEY_STATE_HOLDER");
    if (vs == null) {
      return false;
    }
    // Requires the exact class, so a subclass of clazz does not match.
    return clazz.equals(vs.getClass());
  }
}

/*
 * Base for child activities hosted inside an AppSectionsAct. On each resume, a child registers
 * itself as that parent's action strategy and rebuilds the parent's options menu. getParent() must
 * therefore be an AppSectionsAct.
 */
package com.bradatix.showup.sections;

import android.os.Bundle;

import com.bradatix.showup.AppSectionsAct;

import roboguice.activity.RoboActivity;

public abstract class AbstractSectionsChildAct extends RoboActivity implements AppSectionsAct.ActionStrategy {

  AppSectionsAct mSherlockTabAct = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mSherlockTabAct = (AppSectionsAct) this.getParent();
  }

  @Override
  public void onResume() {
    super.onResume();
    mSherlockTabAct.setActionStrategy(this);
    mSherlockTabAct.invalidateOptionsMenu();
  }

}

/*
 * Host operations available to a fragment: work context, handler and context access, pushing and
 * popping fragments and dialogs, and a localization change notice.
 */
package fi.fennovo.goteam.client.fragments;

import android.content.Context;
import android.os.Handler;

import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.brivevo.androidutilslib.context.WorkContext;

public interface FragmentInteraction {
  WorkContext getWorkContext();
  Handler getHandler();
  Context getContext();
  <T extends BaseFragment> T pushFragment(Class<T> _class);
  void popFragment(IBaseFragment _fragment);
  void popFragmentsUntil(Class<? extends IBaseFragment> _class);
  <T extends BaseDialog> T pushDialog(T _dialog);
  void onLocalizationChanged();
}

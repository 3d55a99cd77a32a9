/*
 * Basic fragment contract: back handling, host access and services access.
 */
package fi.fennovo.goteam.client.fragments;

import fi.fennovo.goteam.client.initialization.IServices;

public interface IBaseFragment {
  boolean onBackEvent();
  FragmentInteraction getHostActivity();
  IServices getServices();
}

/*
 * Contract for switching to a State subclass given by class, with a map of named parameters,
 * through change, push and pop.
 */
package fi.fennovo.goteam.client.protocols;

import fi.fennovo.goteam.client.states.State;

import java.util.Map;

public interface StateChanger
{
    void changeState(Class<? extends State> fragmentClass, Map<String, Object> params);
    void popState();
    void pushState(Class<? extends State> fragmentClass, Map<String, Object> params);
}

/*
 * Lets a component expose the WorkContext its network tasks should be started under.
 */
package fi.brivevo.androidutilslib.context;

public interface WorkContextProvider {
    WorkContext getWorkContext();
}

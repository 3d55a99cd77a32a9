/*
 * Holds the supervisor password for the supervisor view.
 */
package fi.fennovo.goteam.client.models.runtime.view;

public class SupervisorViewModel extends ViewModel {

    /**
     * The supervisor's password; null accepts any input.
     */
    private String password = null;

    public SupervisorViewModel() {}

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }
}

/*
 * Read accessors for an item's id, name, description, passcode and incognito flag.
 */
package fi.fennovo.goteam.client.protocols;

public interface Descriptive
{
    long getId();

    String getName();

    String getDescription();

    String getPasscode();

    boolean getIncognito();
}
